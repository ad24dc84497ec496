/*
 * Compresses a bitmap to lossless PNG bytes and Base64-encodes them on whichever thread runs this
 * Runnable, reporting progress to a Listener. Encoding gets up to three attempts, each preceded by
 * a half-second sleep, and a failed attempt asks for garbage collection and sleeps again before
 * retrying. onStart and onRetry run on the worker thread. onCompleted is posted to the main looper
 * from the finally block, carrying the string, or null if every attempt failed or the thread was
 * interrupted.
 */
package com.quarino.base64image

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException

class Encoder(
        private val bitmap: Bitmap,
        private val listener: Listener<String?>)
    : Runnable {

    override fun run() {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray = outputStream.toByteArray()

        var result: String? = null

        try {
            listener.onStart()

            // Thread.interrupted() also clears the flag, so an interrupt seen here skips every
            // attempt and leaves result null.
            if (!Thread.interrupted()) {
                // i takes the values 0, 1 and 2, so listeners see onRetry(1) and onRetry(2) only
                // before the second and third attempts.
                for (i in 0 until NUMBER_OF_TRIES) {
                    if (i != 0) {
                        listener.onRetry(i)
                    }

                    try {
                        Thread.sleep(SLEEP_TIME)

                        try {
                            result = Base64.encodeToString(byteArray, Base64.DEFAULT)
                            break
                        } catch (throwable: Throwable) {
                            // Encoding failed, most likely out of memory; free memory and retry
                        }

                        // Reached only after a failed encode, since a success breaks out above.
                        System.gc()

                        if (!Thread.interrupted()) {
                            try {
                                Thread.sleep(SLEEP_TIME)
                            } catch (exception: InterruptedException) {
                                exception.printStackTrace()
                                break
                            }

                        } else {
                            break
                        }
                    } catch (exception: InterruptedException) {
                        exception.printStackTrace()
                        break
                    }

                }
            }
        } finally {
            try {
                outputStream.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

            // The lambda reads result when it runs on the main thread, after this method has
            // finished assigning it.
            Handler(Looper.getMainLooper()).post { listener.onCompleted(result) }
            // Clears any interrupt status left on this thread once the work is done.
            Thread.interrupted()
        }
    }

    companion object {
        private const val NUMBER_OF_TRIES = 3

        private const val SLEEP_TIME = 500L
    }

}
