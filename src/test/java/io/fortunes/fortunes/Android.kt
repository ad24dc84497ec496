package io.fortunes.fortunes

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import io.fortunes.fortunes.views.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Android does before the first activity: the manifest's content providers run, highest initOrder first. */
fun runContentProviders() {
    FirebaseApp.clearInstancesForTest()
    val context = RuntimeEnvironment.getApplication()
    val providers = context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
    for (info in providers.sortedByDescending { it.initOrder }) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
}

/** Starts the app as the launcher does, with the given extras on the launch intent. */
fun launch(vararg extras: Pair<String, String>): MainActivity {
    runContentProviders()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.webview: WebView get() = binding.appBarMain.contentMain.webview
