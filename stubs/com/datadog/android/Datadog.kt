// Stand-in for Datadog's Android SDK v1 (not served): a plain monitoring service that keeps what
// the app configures and sends nothing.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

object Datadog {
    private var credentials: Credentials? = null
    private var verbosity = Int.MAX_VALUE

    fun initialize(
        context: Context,
        credentials: Credentials,
        configuration: Configuration,
        trackingConsent: TrackingConsent
    ) {
        // Ignores configuration and consent, which the SDK applies.
        this.credentials = credentials
    }

    fun isInitialized(): Boolean = credentials != null

    fun setVerbosity(level: Int) {
        verbosity = level
    }
}

enum class DatadogSite { EU1 }
