package io.fortunes.fortunes

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import io.fortunes.fortunes.interactors.JavaScriptBridge
import io.fortunes.fortunes.views.activities.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** What Android does before the first activity: the manifest's content providers run, highest initOrder first. */
fun runContentProviders() {
    // This clears the previous test's default app, so the Firebase provider can initialise it
    // again without an "already exists" error.
    FirebaseApp.clearInstancesForTest()
    val context = RuntimeEnvironment.getApplication()
    val providers = context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
    // Providers run highest initOrder first, as Android runs them.
    for (info in providers.sortedByDescending { it.initOrder }) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
}

/**
 * This holds the current test's activity so that finish can tear it down.
 */
var controller: ActivityController<MainActivity>? = null

/** Starts the app as the launcher does, with the given extras on the launch intent. */
fun launch(vararg extras: Pair<String, String>): MainActivity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return launch(intent)
}

fun launch(intent: Intent): MainActivity {
    // Providers run before the activity, as the app process would run them.
    runContentProviders()
    // setup() drives create, start, resume and visible.
    val started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    controller = started
    // This drains work the activity posted while starting.
    idle()
    return started.get()
}

/** Ends the test's activity, so that no later test's AppCompat night mode reaches it. */
fun finish() {
    // Nothing happens if no activity was launched.
    controller?.pause()?.stop()?.destroy()
    controller = null
}

/** Runs the main looper, and as much of its time to come as [ms] says (animations). */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

val MainActivity.webview: WebView get() = binding.appBarMain.contentMain.webview
val MainActivity.page: ShadowWebView get() = shadowOf(webview)
/**
 * The name must match the name under which the activity registers the bridge.
 */
val MainActivity.bridge: JavaScriptBridge get() = page.getJavascriptInterface("fortunesCallbacks") as JavaScriptBridge
val MainActivity.lastScript: String get() = page.lastEvaluatedJavascript

/**
 * Screens include drawer keywords, web URLs and mailto links, so each navigation path appears
 * once.
 */
const val NAVIGATION = """{"bottomNav":[{"icon":"ic_notification","label":"Home","screen":"home"},{"label":"More","screen":"right_drawer"}],
 "leftNav":[{"label":"Settings","screen":"settings","marker":"new"}],
 "rightNav":[{"label":"Menu","screen":"left_drawer"},{"label":"Help","screen":"https://help.example/"}],
 "rightBottomNav":[{"label":"Mail","screen":"mailto:team@melodyhub.example"}],
 "context":{"artistName":"Ann","userName":"Bob","screen":"home"}}"""

/** The page signs in: the app asks for its navigation, and the page answers [json]. */
fun MainActivity.login(json: String = NAVIGATION) {
    bridge.onLogin()
    idle()
    // The page's answer arrives as the value returned by the last script the app evaluated.
    page.lastEvaluatedJavascriptCallback.onReceiveValue(json)
    idle()
}

/**
 * Each call consumes the intent it returns, so the next call sees the following one.
 */
fun MainActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
