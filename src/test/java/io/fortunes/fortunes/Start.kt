package io.fortunes.fortunes

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric, the host: `mvn -q test -Dtest=Start [-Durl=/webapp/android/feed]`.
 * Prints the URL the WebView loaded and which of splash, error screen and page shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // An unset or empty -Durl starts at the home page.
        val url = System.getProperty("url")
        val activity = if (url.isNullOrEmpty()) launch() else launch("url" to url)
        val content = activity.binding.appBarMain.contentMain
        val showing = when {
            // The splash is reported first, even when the error group is also visible under it.
            activity.binding.appBarMain.splashScreen.splashscreen.visibility == View.VISIBLE -> "splash"
            content.errorGroup.visibility == View.VISIBLE -> "error screen"
            else -> "page"
        }
        // Prints null when nothing was loaded, as when offline.
        println("Loaded: ${shadowOf(content.webview).lastLoadedUrl}")
        println("Showing: $showing")
    }
}
