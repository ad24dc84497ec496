package io.fortunes.fortunes.views.activities

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.petarmarijanovic.rxactivityresult.ActivityResult

import io.fortunes.fortunes.extensions.inject

/**
 * Handle GoogleSignin result and retrieve auth token & send to the webview callback functions
 *
 * @property onSuccessFunc: String - callback function to call when the process completed successfully
 * @property activity: MainActivity - gives access to the webview inside the MainActivity
 * @property onErrorFunc: String - callback function to call when an error occurs
 */
class GoogleLoginResultHandler(
    private val onSuccessFunc: String,
    private val activity: MainActivity,
    private val onErrorFunc: String
) : (ActivityResult) -> Unit {

    /**
     * Runs with the sign-in activity result and reports back to the web page through one of the
     * two named JS functions.
     */
    override fun invoke(result: ActivityResult) {
        /**
         * Use google account api to extract serverAuthCode from Google
         * and pass it to the callback in the webview
         */
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // Throws ApiException when sign-in failed, which is caught below and sent to the error
            // function.
            val account = task.getResult(ApiException::class.java)

            /**
             * AccountId, name, surname etc. is not important this stage.
             * We only need serverAuthCode
             */
            val onSuccessFunction = "$onSuccessFunc({code:'${account!!.serverAuthCode}'})"
            // The page receives an object literal such as {code:'abc'}.
            activity.binding.appBarMain.contentMain.webview.inject(onSuccessFunction)

        } catch (e: ApiException) {
            /**
             * Google authentication error
             */
            activity.binding.appBarMain.contentMain.webview.inject("$onErrorFunc(${e.statusCode})")
        }
    }
}
