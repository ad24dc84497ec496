package com.quarino.base64image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64

object Base64Image {
    /**
     * Decodes Base64 image data on a worker thread, like Encoder, and posts the bitmap to the main
     * thread; null when the text is not Base64 or not an image.
     */
    fun decode(data: String, callback: (Bitmap?) -> Unit) {
        Thread {
            val bitmap = try {
                // Base64.decode throws IllegalArgumentException on bad characters or padding.
                // decodeByteArray returns null for bytes that are no image, so both cases end as
                // null.
                val bytes = Base64.decode(data, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (exception: IllegalArgumentException) {
                null
            }
            // The callback runs on the main thread even when the bitmap is null, so callers may
            // touch views in it.
            Handler(Looper.getMainLooper()).post { callback(bitmap) }
        }.start()
    }
}
