/*
 * Opens the subscriptions page from MainActivity as a no-argument action, showing a short toast
 * instead when no app can handle it.
 */
package io.fortunes.fortunes.views.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Helper function to redirect user to subscriptions page on play store:
 *
 * https://play.google.com/store/account/subscriptions
 */
class OpenSubscriptionsAction(private val activity: MainActivity) : () -> Unit {
    private val uri = Uri.parse("https://play.google.com/store/account/subscriptions")

    override fun invoke() {
        try {
            // startActivity throws ActivityNotFoundException when no installed app resolves
            // ACTION_VIEW for this URI.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Cant open the browser", Toast.LENGTH_SHORT).show()
        }
    }
}
