/*
 * Hosts a WebView page and lets it drive native actions: Facebook and Google sign-in, a
 * notification switch, logout, a store rating link and analytics events. Login outcomes go back to
 * the page by injecting calls to JavaScript functions whose names the caller passes in. onCreate
 * must run before the other methods because it sets the lateinit fields they use. Facebook results
 * arrive through onActivityResult and the callback manager, while Google results arrive through an
 * RxActivityResult subscription. Every method that reports back looks up R.id.webview, so a
 * subclass layout needs that view.
 */
package io.fortunes.fortunes.views.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.petarmarijanovic.rxactivityresult.RxActivityResult

import io.fortunes.fortunes.R
import io.fortunes.fortunes.extensions.inject
import io.fortunes.fortunes.extensions.logout
import io.fortunes.fortunes.extensions.setNotificationEnabled
import io.fortunes.fortunes.models.FbConfig
import io.fortunes.fortunes.models.GoogleConfig

open class BaseActivity : AppCompatActivity() {

    /**
     * Receives Facebook login results that onActivityResult forwards to it.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var rxActivityResult: RxActivityResult
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        rxActivityResult = RxActivityResult(this)

    }

    fun fbLogin(config:FbConfig, onSuccessFunc: String, onErrorFunc: String) {
        // Clears any existing Facebook session before a new login starts.
        LoginManager.getInstance().logOut()
        // An empty appId leaves the SDK's configured application id unchanged.
        if (config.appId.isNotEmpty()) {
            FacebookSdk.setApplicationId(config.appId)
        }

        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Injects the token and the comma-joined permissions, for example
                    // onOk('abc','email,public_profile').
                    findViewById<WebView>(R.id.webview)
                        .inject("$onSuccessFunc('${loginResult.accessToken.token}','${loginResult.recentlyGrantedPermissions.joinToString(
                            ","
                        )}')")
                }

                override fun onCancel() {
                    findViewById<WebView>(R.id.webview)
                        .inject("$onErrorFunc('Login process is canceled!')")
                }

                override fun onError(exception: FacebookException) {
                    // Backslashes are escaped before quotes so the message fits a single-quoted
                    // JavaScript string; reversing the order would double the backslashes added
                    // for quotes, so it's would become it\\'s instead of it\'s.
                    val errorMessage = (exception.message ?: "An unknown exception occurred!")
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                    findViewById<WebView>(R.id.webview)
                        .inject("$onErrorFunc('$errorMessage')")
                }
            })

        // config.toList() supplies the permissions requested in the login dialog.
        LoginManager.getInstance().logIn(this, config.toList())
    }

    fun googleLogin(config:GoogleConfig, onSuccessFunc: String, onErrorFunc: String) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(config.getScopes().first(), *config.getScopes())
            .requestServerAuthCode(config.appId,true)
            .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signs out the cached account so the sign-in intent does not reuse it.
        googleSignInClient.signOut()

        rxActivityResult.start(googleSignInClient.signInIntent).subscribe(
            {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(it.data)
                    // getResult throws ApiException on failure, and the catch block passes its
                    // numeric status code to onErrorFunc.
                    val account = task.getResult(ApiException::class.java)

                    // Sends an object literal, for example onOk({code:'xyz'}).
                    val method = "$onSuccessFunc({code:'${account!!.serverAuthCode}'})"
                    findViewById<WebView>(R.id.webview)
                        .inject(method)
                }
                catch (e: ApiException) {
                    findViewById<WebView>(R.id.webview)
                        .inject("$onErrorFunc(${e.statusCode})")                }
            },
            {
                // Errors in the result stream itself report the code -1.
                findViewById<WebView>(R.id.webview)
                    .inject("$onErrorFunc(-1)")
                it.printStackTrace()
                }
        )
    }

    /**
     * Changes only the switch when its state differs from enabled, and notifies the WebView
     * directly only when the switch already matches. Any missing view, menu item or cast failure
     * is caught and printed.
     */
    fun setNotificationEnabled(enabled: Boolean) {
        try {
            // The menu item id is the hashCode of the notification label string, so the item must
            // have been added with that id.
            val enableSwitch = findViewById<NavigationView>(R.id.nav_view_left)
                .menu
                .findItem(getString(R.string.left_menu_notification_text).hashCode())
                .actionView
                        as SwitchCompat
            if(enableSwitch.isChecked != enabled) {
                enableSwitch.isChecked = enabled
            }
            else {
                findViewById<WebView>(R.id.webview)
                    .setNotificationEnabled(enabled)
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
        }
    }

    fun logout() {
        try {
            findViewById<WebView>(R.id.webview).logout()
            LoginManager.getInstance().logOut()
        }
        catch (e:Exception) {
            e.printStackTrace()
        }
    }

    fun openAppRating() {
        // Tries the market: scheme first, then the web store link, then shows a toast if no app
        // can handle either.
        val uri: Uri = Uri.parse("market://details?id=io.fortunes.fortunes")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // Opens the store as a separate document task that is not kept in history.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        if (goToMarket.resolveActivity(packageManager) != null) {
            ContextCompat.startActivity(this, goToMarket, null)
        } else {
            val googlePlayStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=io.fortunes.fortunes"))
            if (googlePlayStoreIntent.resolveActivity(packageManager) != null) {
                ContextCompat.startActivity(this, googlePlayStoreIntent, null)
            }
            else {
                Toast.makeText(
                    this,
                    "No play store or browser app",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding to the callback manager is what fires the Facebook callbacks registered in
        // fbLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * label becomes the event name, and category and value are sent as item category and value
     * parameters; failures are printed, not thrown.
     */
    fun logAnalyticsEvent(label: String, category: String, value: String){
        try {
            var bundle = Bundle()
            with (bundle) {
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                putString(FirebaseAnalytics.Param.VALUE, value)
            }
            firebaseAnalytics.logEvent(label, bundle)
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
    }

}
