/*
 * Exposes methods that page JavaScript can call on a WebView. Most methods decode a JSON string
 * argument into a model with kotlinx.serialization and hand it to MainActivity, along with the
 * onSuccess/onFailure strings unchanged. Others trigger an activity or WebView action directly.
 * Decoding failures are caught and printed, so a malformed payload does not throw back into the
 * page; openPurchaseScreen also turns notifications off on failure. WebView runs these methods on
 * its own background thread rather than the main thread, which is why onSubscriptionStateChanged
 * posts its work to the WebView.
 */
package io.fortunes.fortunes.interactors

import android.webkit.JavascriptInterface

import io.fortunes.fortunes.extensions.getSubscriptions
import io.fortunes.fortunes.extensions.registerPushNotificationToken
import io.fortunes.fortunes.extensions.share
import io.fortunes.fortunes.models.Artist
import io.fortunes.fortunes.models.FbConfig
import io.fortunes.fortunes.models.GoogleConfig
import io.fortunes.fortunes.models.LinkItem
import io.fortunes.fortunes.models.ShareItem
import io.fortunes.fortunes.views.activities.MainActivity

import kotlinx.serialization.json.Json

import org.jetbrains.anko.browse

class JavaScriptBridge(private val activity: MainActivity) {

    companion object {
        const val name = "fortunesCallbacks"
    }

    @JavascriptInterface
    fun onFacebookLogin(config: String, onSuccess: String, onFailure: String) {
        try {
            val fbConfig = Json.decodeFromString(FbConfig.serializer(), config)

            activity.fbLogin(fbConfig, onSuccess, onFailure)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @JavascriptInterface
    fun openPurchaseScreen(config: String, onSuccess: String, onFailure: String) {
        try {
            println("data = $config")
            val artist = Json.decodeFromString(Artist.serializer(), config)
            activity.openSubscriptionView(artist, onSuccess, onFailure)
        } catch (e: Exception) {
            e.printStackTrace()
            // This runs for any failure, including one thrown inside openSubscriptionView. Unlike
            // onSubscriptionStateChanged, it is called directly on the bridge thread without
            // posting.
            activity.setNotificationEnabled(false)
        }
    }

    @JavascriptInterface
    fun onGoogleLogin(config: String, onSuccess: String, onFailure: String) {
        try {
            val googleConfig = Json.decodeFromString(GoogleConfig.serializer(), config)
            activity.googleLogin(googleConfig, onSuccess, onFailure)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun onTracking(label: String, category: String, data: String) {
        activity.logAnalyticsEvent(label, category, data)
    }

    @JavascriptInterface
    fun onLogin() {
        val webview = activity.binding.appBarMain.contentMain.webview
        // Login first registers the push notification token, then refreshes the navigation items.
        webview.registerPushNotificationToken()
        activity.retrieveNavigationItems()

    }

    @JavascriptInterface
    fun onNavigationChange() {
        activity.retrieveNavigationItems()

    }

    @JavascriptInterface
    fun onExternalLink(data: String) {
        // Empty strings are skipped before decoding. Links containing "/webapp/android" are not
        // sent to an external browser.
        if (data.isNotEmpty()) {
            try {
                val linkItem = Json.decodeFromString(LinkItem.serializer(),data)
                if (linkItem.link.contains("/webapp/android").not()){
                    activity.browse(linkItem.link)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun onSubscriptionStateChanged(data: String) {
        try {
            // toBoolean() is true only for "true", ignoring case, so any other text disables
            // notifications. The try covers only the post call, because the lambda runs later on
            // the UI thread.
            activity.binding.appBarMain.contentMain.webview.post {
                activity.setNotificationEnabled(data.toBoolean())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.binding.appBarMain.contentMain.webview.post {
                activity.setNotificationEnabled(false)
            }
        }

    }

    @JavascriptInterface
    fun onGetNotificationCallback(data: String) {
        try {
            // Subscriptions are fetched whenever data is anything other than "true", ignoring
            // case.
            if (data.toBoolean().not()){
                val webview = activity.binding.appBarMain.contentMain.webview
                webview.getSubscriptions()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }

    }


    @JavascriptInterface
    fun onShare(type: String, data: String) {
        try {
            val shareItem = Json.decodeFromString(ShareItem.serializer(), data)
            // type is passed through unchanged, and the activity serves as both receiver and
            // context.
            activity.share(type, shareItem, activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun openAppRating() {
        activity.openAppRating()
    }
}
