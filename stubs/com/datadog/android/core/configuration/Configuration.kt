// Stand-in for Datadog's Android SDK v1 (not served): the configuration the app builds.
package com.datadog.android.core.configuration

import com.datadog.android.DatadogSite
import com.datadog.android.rum.tracking.ActivityViewTrackingStrategy

data class Configuration(
    val tracesEnabled: Boolean,
    val rumEnabled: Boolean,
    val crashReportsEnabled: Boolean,
    val logsEnabled: Boolean,
    val site: DatadogSite?,
    val trackInteractions: Boolean,
    val longTaskThresholdMs: Long?,
    val viewTrackingStrategy: ActivityViewTrackingStrategy?,
    val backgroundRumEvents: Boolean
) {
    class Builder(
        private val tracesEnabled: Boolean,
        private val rumEnabled: Boolean,
        private val crashReportsEnabled: Boolean,
        private val logsEnabled: Boolean
    ) {
        private var site: DatadogSite? = null
        private var interactions = false
        private var longTaskThresholdMs: Long? = null
        private var viewTrackingStrategy: ActivityViewTrackingStrategy? = null
        private var backgroundRumEvents = false

        fun useSite(site: DatadogSite) = apply { this.site = site }
        /**
         * This stub only records a flag, unlike Datadog's builder, which also sets up a
         * gesture-based tracking strategy for user actions.
         */
        fun trackInteractions() = apply { interactions = true }
        fun trackLongTasks(thresholdMs: Long) = apply { longTaskThresholdMs = thresholdMs }
        fun useViewTrackingStrategy(strategy: ActivityViewTrackingStrategy) = apply { viewTrackingStrategy = strategy }
        fun trackBackgroundRumEvents(enabled: Boolean) = apply { backgroundRumEvents = enabled }

        fun build() = Configuration(
            tracesEnabled, rumEnabled, crashReportsEnabled, logsEnabled, site, interactions,
            longTaskThresholdMs, viewTrackingStrategy, backgroundRumEvents
        )
    }
}

data class Credentials(
    val clientToken: String,
    val envName: String,
    val variant: String,
    val rumApplicationId: String?
)
