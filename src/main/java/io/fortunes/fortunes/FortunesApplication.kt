/*
 * Sets up the Datadog SDK once at process start, before any activity is created. It enables
 * traces, RUM, crash reports and logs on the EU1 site, tags data with the build type and starts
 * with tracking consent already granted. It then registers a global RUM monitor so RUM calls
 * elsewhere have a monitor to report to.
 */
package io.fortunes.fortunes

import android.app.Application
import android.util.Log
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.GlobalRum
import com.datadog.android.rum.RumMonitor
import com.datadog.android.rum.tracking.ActivityViewTrackingStrategy

/**
 * The Application's state is a global object.
 *
 * It initializes Datadog monitoring on startup.
 */
class FortunesApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Setup Datadog Sdk

        // TODO: Please, fill values related to the configuration
        val clientToken = "YOUR_DATADOG_CLIENT_TOKEN"
        // environment and variant both take the build type, for example "debug" or "release".
        val environment = BuildConfig.BUILD_TYPE
        val variant = BuildConfig.BUILD_TYPE
        val applicationId = "YOUR_DATADOG_APPLICATION_ID"

        val configuration = Configuration.Builder(
            tracesEnabled = true,
            rumEnabled = true,
            crashReportsEnabled = true,
            logsEnabled = true
        )
            .useSite(DatadogSite.EU1)
            .trackInteractions()
            .trackLongTasks(250L)
            .useViewTrackingStrategy(ActivityViewTrackingStrategy(true))
            .trackBackgroundRumEvents(true)
            .build()
        val credentials = Credentials(
            clientToken = clientToken,
            envName = environment,
            variant = variant,
            rumApplicationId = applicationId
        )
        // GRANTED means data is collected and sent from the start, without waiting for a consent
        // change.
        Datadog.initialize(this, credentials, configuration, TrackingConsent.GRANTED)

        Datadog.setVerbosity(Log.VERBOSE)

        // registerIfAbsent keeps any monitor that is already registered and does not replace it.
        GlobalRum.registerIfAbsent(
            RumMonitor.Builder().build()
        )
    }
}
