package io.fortunes.fortunes.views.activities

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

import io.fortunes.fortunes.extensions.inject

import org.json.JSONObject

/**
 * Listener callback for the facebook login on the webview.
 *
 * @property onSuccessFunc: String - function to call on success complete in the webview
 * @property activity: MainActivity - main activity to retrieve webview from the binder
 * @property onErrorFunc: String - function to call on error occur in the webview
 */
class FbLoginCallback(
    private val onSuccessFunc: String,
    private val activity: MainActivity,
    private val onErrorFunc: String
) : FacebookCallback<LoginResult> {

    /**
     * Calls the web page function as onSuccessFunc('token','perm1,perm2'); the values are wrapped
     * in single quotes without escaping.
     */
    override fun onSuccess(loginResult: LoginResult) {
        /**
         * Compose js callback function
         */
        val onSuccessFunction = "$onSuccessFunc('${loginResult.accessToken.token}','${loginResult.recentlyGrantedPermissions.joinToString(",")}')"
        activity.binding.appBarMain.contentMain.webview.inject(onSuccessFunction)
    }

    /**
     * Cancellation is reported through the error function with a fixed message.
     */
    override fun onCancel() {
        activity.binding.appBarMain.contentMain.webview.inject("$onErrorFunc('Login process is canceled!')")
    }

    override fun onError(error: FacebookException) {
        // The message is quoted as a JS string literal so quotes in it can't break the script
        activity.binding.appBarMain.contentMain.webview.inject("$onErrorFunc(${JSONObject.quote(error.message ?: "An unknown exception occurred!")})")
    }
}
