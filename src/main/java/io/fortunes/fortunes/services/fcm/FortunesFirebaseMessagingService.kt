package io.fortunes.fortunes.services.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.fortunes.fortunes.R
import io.fortunes.fortunes.models.FcmNavigation
import io.fortunes.fortunes.views.activities.MainActivity

import kotlinx.serialization.json.Json

class FortunesFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Intent extra keys shared with MainActivity; the receiving side must read the same strings.
     */
    companion object {
        const val INTENT_EXT_URL = "url"
        const val INTENT_EXT_UUID = "referring_report_uuid"
        const val INTENT_EXT_SCREEN = "intent_ext_screen"
        const val INTENT_NEW_TOKEN = "new_token"
    }

    /**
     * Forwards a refreshed FCM token in-process via a local broadcast with action "action_name";
     * receivers must register for that exact action.
     */
    override fun onNewToken(token: String) {
        val intent = Intent("action_name")
        intent.putExtra(INTENT_NEW_TOKEN, token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // This branch is empty, so a non-empty data payload has no effect by itself.
        if(message.data.isNotEmpty()) {
        }
        // Check if message data contains a notification payload.
        message.data["notification"]?.let {
            try {
                val navigation = Json.decodeFromString(FcmNavigation.serializer(), it)
                sendNotification(navigation)
            } catch (e: IllegalArgumentException) {
                // A payload that is not a notification's JSON posts nothing.
                e.printStackTrace()
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun sendNotification(notification: FcmNavigation) {
        // Any failure while building or posting is printed and swallowed, so a bad payload never
        // crashes the service.
        try {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // The screen goes under the "url" extra that MainActivity opens, and only when
            // non-empty, so MainActivity sees no extra rather than a blank one.
            if(!notification.screen.isNullOrEmpty()) intent.putExtra(INTENT_EXT_URL, notification.screen)

            // Request code 0 means every notification shares one PendingIntent slot, updated with
            // this notification's extras; on S and above the intent is mutable, below it is
            // one-shot and immutable.
            val pendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val channelId = getString(R.string.notification_channel_id)
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(notification.getIcon(this))
                    .setLargeIcon(notification.getLargeIcon(this))
                    .setContentTitle(notification.getTitle(this))
                    .setContentText(notification.body).setNumber(notification.badge)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            val notificationManager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            // NotificationChannel exists only from API 26; creating an existing channel again
            // leaves its settings unchanged.
            val channel = NotificationChannel(
                channelId,
                getString(R.string.notification_channel_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
            // Fixed id 0 makes each new notification replace the previous one instead of stacking.
            notificationManager.notify(0, notificationBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
