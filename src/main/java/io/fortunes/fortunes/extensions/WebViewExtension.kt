/*
 * Extends WebView with helpers that drive the loaded page through JavaScript taken from string
 * resources, mostly filled in with String.format and run by evaluateJavascript without reading a
 * result. setupFortunes turns on scripting, DOM storage, databases and third-party cookies for the
 * view. getNavigation reads the page's navigation JSON, appends notification and dark-mode
 * switches to the left menu, passes the result to the handler and then injects the subscription
 * script. Toggling a switch calls setNotificationEnabled or setDarkmodeEnabled, and
 * registerPushNotificationToken forwards the Firebase messaging token to the page.
 */
package io.fortunes.fortunes.extensions

import android.content.res.ColorStateList
import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import io.fortunes.fortunes.Prefs
import io.fortunes.fortunes.R
import io.fortunes.fortunes.models.NavigationItem
import io.fortunes.fortunes.models.Navigations
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

fun WebView.setupFortunes() {
    this.settings.javaScriptEnabled = true
    this.settings.domStorageEnabled = true
    this.settings.databaseEnabled = true

    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
}

fun WebView.getNavigation(handler: (Navigations) -> Unit) {

    // evaluateJavascript hands this callback the script's result as a JSON-encoded string, which
    // is decoded straight into Navigations.
    this.evaluateJavascript(context.getString(R.string.js_get_navigation)) { navigation ->

        try {
            // A decode failure lands in the catch below, so the handler is never called and no
            // switches are added.
            val navigations = Json.decodeFromString<Navigations>(navigation)

            val notificationSwitch = SwitchCompat(context)
            // Row order matters because ColorStateList picks the first matching row: a checked
            // switch gets drawerSwitchTintColor and an unchecked enabled one gets light gray.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                ContextCompat.getColor(this.context, R.color.drawerSwitchTintColor),
                Color.LTGRAY
            )
            notificationSwitch.thumbTintList = ColorStateList(states, colors)
            // Unlike the dark-mode switch, this switch's starting checked state is not read from
            // Prefs and stays unchecked here.
            notificationSwitch.onCheckedChange { compoundButton, isEnabled ->
               setNotificationEnabled(isEnabled)
            }
            navigations.leftNav.add(
                NavigationItem(
                    label = context.getString(R.string.left_menu_notification_text),
                    actionView = notificationSwitch
                )
            )
            val darkmodeSwitch = SwitchCompat(context)
            darkmodeSwitch.thumbTintList = ColorStateList(states, colors)
            // Setting isChecked before the listener is attached keeps this starting value from
            // calling setDarkmodeEnabled.
            darkmodeSwitch.isChecked = Prefs(context).isDarkStyle
            darkmodeSwitch.onCheckedChange { compoundButton, isEnabled ->
                setDarkmodeEnabled(isEnabled)
            }
            navigations.leftNav.add(
                NavigationItem(
                    label = context.getString(R.string.left_menu_darkmode_switch_text),
                    actionView = darkmodeSwitch
                )
            )

            // The handler runs inside the evaluateJavascript callback, before the subscription
            // script is injected.
            handler.invoke(navigations)

            getSubscriptions()

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}

fun WebView.redirect(screen: String) {
    val action = context.getString(R.string.js_set_screen)
    val script = String.format(action, screen)
    this.inject(script)
}

fun WebView.getSubscriptions() {
    val action = context.getString(R.string.js_get_notification_enabled)
    // The placeholder receives the text onSubscriptionStateChanged, a name inserted into the
    // script, not a Kotlin function.
    val script = String.format(action, "onSubscriptionStateChanged")
    this.inject(script)
}

fun WebView.setDarkmodeEnabled(enabled: Boolean) {
    // The preference is saved before the mode changes, so the next getNavigation shows the switch
    // in its new state; setDefaultNightMode applies app-wide.
    Prefs(context).isDarkStyle = enabled

    if (enabled) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    } else {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}

fun WebView.setNotificationEnabled(enabled: Boolean) {
    if (enabled)
    {
        val action = context.getString(R.string.js_enable_notification)
        // Both branches pass the same callback name, and only the script resource differs.
        val script = String.format(action, "onGetNotificationCallback")
        this.inject(script)
    }
    else {
        val action = context.getString(R.string.js_disable_notification)
        val script = String.format(action, "onGetNotificationCallback")
        this.inject(script)
    }
}

fun WebView.registerPushNotificationToken() {
    try {
        // The token arrives asynchronously, and on failure the listener returns without injecting
        // anything. The try only covers starting the request, not the listener body.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }

            val token = task.result

            this.setPushNotificationToken(token)
        })
    }
    catch (exception: Exception) {
        exception.printStackTrace()
    }
}

fun WebView.setPushNotificationToken(token: String) {
    val action = context.getString(R.string.js_register_push_notification)
    // The format takes two arguments in order: the token, then console.log as the callback name.
    val script = String.format(action, token, "console.log")
    this.inject(script)
}

fun WebView.navigateBack() {
    this.inject(context.getString(R.string.js_navigate_back))
}

fun WebView.logout() {
    this.inject(context.getString(R.string.js_logout))
}

fun WebView.refresh() {
    this.inject(context.getString(R.string.js_refresh))
}

fun WebView.inject(script: String) {
    // With a null callback, the script's result is discarded.
    this.evaluateJavascript(script, null)
}

fun WebView.inject(script:String, callback: (value: String) -> Unit) {
    // The callback gets the result as a JSON-encoded string, such as "null" when the script
    // returns nothing.
    this.evaluateJavascript(script) {
        callback(it)
    }
}
