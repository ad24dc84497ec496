/*
 * Robolectric tests of push messages and page shares. Each test drives
 * FortunesFirebaseMessagingService or the activity's bridge directly, then checks what reached the
 * page, the posted notifications or the started intents. Image shares are decoded off the main
 * thread and handed back to it, so those checks poll the main looper instead of reading once.
 * Every test ends with finish().
 */
package io.fortunes.fortunes

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import com.quarino.base64image.Encoder
import com.quarino.base64image.SimpleListener
import io.fortunes.fortunes.services.fcm.FortunesFirebaseMessagingService
import io.fortunes.fortunes.views.activities.MainActivity
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode runs real image code for Bitmap compress and decode, so the pixel colours
 * checked after a PNG round trip are the ones drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushShareTest {
    @After
    fun close() = finish()

    private fun service() = Robolectric.setupService(FortunesFirebaseMessagingService::class.java)
    /**
     * Every notification currently posted through the app's NotificationManager; calling single()
     * on it also proves exactly one is showing.
     */
    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    private fun png(): ByteArray {
        // A 4 by 3 blue image with one red pixel at (1, 2), saved as lossless PNG, so a decoded
        // share can be matched by size and by both colours.
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE); setPixel(1, 2, Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Waits for the share that the decoding thread hands to the main thread. */
    private fun MainActivity.shared(): Intent? {
        // Polls up to 50 times, 20 ms apart, so about one second. Each round runs queued
        // main-looper work, then peeks without consuming the intent. A null after the last round
        // means no share started.
        repeat(50) {
            idle()
            shadowOf(this).peekNextStartedActivity()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun newTokenReachesThePage() {
        // The first activity is finished before the token arrives, so only the second may get the
        // script; the null check on the first proves it was skipped.
        val gone = launch()
        finish()
        val activity = launch()
        service().onNewToken("token-1")
        idle()
        assertEquals("window.registerPushNotification('token-1', console.log)", activity.lastScript)
        assertNull(gone.page.lastEvaluatedJavascript)
    }

    @Test
    fun pushMessagePostsANotificationThatOpensItsScreen() {
        val payload = """{"title":"New report","body":"Ann wrote","badge":3,"screen":"/webapp/android/report/r1"}"""
        service().onMessageReceived(RemoteMessage.Builder("app").addData("notification", payload).build())
        val notification = notifications().single()
        assertEquals("New report", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ann wrote", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(3, notification.number)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("fortunes_notifications", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://app.melodyhub.example/webapp/android/report/r1?v=3.4.1", launch(tap).page.lastLoadedUrl)
        // A second message with only a screen still leaves a single notification. Its intent keeps
        // the path exactly as given in the url extra, with no host or version.
        service().onMessageReceived(RemoteMessage.Builder("app").addData("notification", """{"screen":"/webapp/android/feed"}""").build())
        assertEquals("/webapp/android/feed", shadowOf(notifications().single().contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun messagesWithoutANotificationOrWithBadJsonPostNothing() {
        // Neither a message without the notification key nor one with broken JSON may throw or
        // post anything.
        service().onMessageReceived(RemoteMessage.Builder("app").addData("other", "1").build())
        service().onMessageReceived(RemoteMessage.Builder("app").addData("notification", "{title").build())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun shareSendsUrlsAsTextAndImagesAsAStream() {
        val activity = launch()
        activity.bridge.onShare("", """{"url":"https://app.melodyhub.example/r/1"}""")
        val chooser = activity.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("https://app.melodyhub.example/r/1", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        // NO_WRAP keeps the base64 on one line so it fits inside the JSON string. The plain share
        // takes a data URL and must send ACTION_SEND; the story share takes bare base64 and must
        // send the Instagram story action.
        val data = Base64.encodeToString(png(), Base64.NO_WRAP)
        for ((type, prefix, action) in listOf(Triple("", "data:image/png;base64,", Intent.ACTION_SEND),
                Triple("EVENT_SHARE_STORY", "", "com.instagram.share.ADD_TO_STORY"))) {
            activity.bridge.onShare(type, """{"gray_flat":"$prefix$data"}""")
            val send = activity.shared()!!
            // Clears the intent that shared() only peeked at, so the next round waits for a new
            // one.
            activity.nextStarted()
            assertEquals(action, send.action)
            assertEquals("image/png", send.type)
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            val image = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            assertEquals(listOf(4, 3, Color.RED, Color.BLUE), listOf(image.width, image.height, image.getPixel(1, 2), image.getPixel(0, 0)))
        }

        // A string that the test expects not to decode as an image must start no share within the
        // polling window.
        activity.bridge.onShare("", """{"gray_flat":"bm90IGFuIGltYWdl"}""")
        assertNull(activity.shared())
    }

    @Test
    fun encoderHandsTheBase64PngToTheMainThread() {
        // Re-encoding the decoded bitmap gives the exact bytes the Encoder should produce, which
        // need not match what png() returned.
        val bitmap = BitmapFactory.decodeByteArray(png(), 0, png().size)
        val expected = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val events = mutableListOf<String?>()
        val thread = Thread(Encoder(bitmap, object : SimpleListener<String?>() {
            override fun onStart() { events += "start" }
            override fun onCompleted(result: String?) {
                // Records the result only when it arrives on the main looper, so a callback run on
                // the worker thread fails the comparison.
                events += if (Looper.myLooper() == Looper.getMainLooper()) result else "off the main thread"
            }
        }))
        thread.start()
        // join() waits for the worker, and idle() then runs what it posted to the main looper.
        // After that the list must hold "start" followed by the Base64.DEFAULT text.
        thread.join()
        idle()
        assertEquals(listOf("start", Base64.encodeToString(expected, Base64.DEFAULT)), events)
    }
}
