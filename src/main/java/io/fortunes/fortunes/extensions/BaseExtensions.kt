/*
 * Context and Bitmap helpers for checking connectivity and sharing content. share() sends a
 * non-empty URL as plain text through a chooser. Otherwise it decodes the item's trimmed Base64
 * data into a bitmap, saves it to the cache with saveToCache, and starts a share intent that
 * points to the file's content URI. That intent is an Instagram story intent when the type is
 * "EVENT_SHARE_STORY" and ACTION_SEND for any other type.
 */
package io.fortunes.fortunes.extensions

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.quarino.base64image.Base64Image
import io.fortunes.fortunes.R
import io.fortunes.fortunes.models.ShareItem
import io.fortunes.fortunes.views.activities.MainActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Determine if user has any sort of network connectivity.
 *
 * @return Boolean -- true if there's network connectivity to some level
 */
fun Context.isNetworkConnected(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // With no active network, activeNetwork is null, no capabilities are found and the result is
    // false.
    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

    // Only cellular, Wi-Fi and Ethernet count, so a network with any other transport returns
    // false. Whether the network actually reaches the internet is not checked.
    if (networkCapabilities != null) {
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
    }

    return false
}

/**
 * The type comparison ignores case, so the default "" and any other value give a plain send.
 * Exceptions thrown inside the try are printed, not rethrown.
 */
fun Context.share(type: String = "", item: ShareItem, activity: MainActivity) {
    try {
        if (item.url.isNotEmpty()) {
            ShareCompat.IntentBuilder(activity)
                    .setType("text/plain")
                    .setChooserTitle("Share URL")
                    .setText(item.url)
                    .startChooser()

        } else {
            Base64Image.decode(item.trimmedData) { bitmap ->

                if (bitmap != null) {
                    val uri = bitmap.saveToCache(this)
                    val intent = when {
                        type.equals("EVENT_SHARE_STORY", true) -> Intent("com.instagram.share.ADD_TO_STORY")
                        else -> Intent(Intent.ACTION_SEND)
                    }
                    intent.putExtra("source_application", getString(R.string.facebook_app_id))
                    // The MIME type comes from the content resolver for the FileProvider URI,
                    // which for share.png is an image type.
                    intent.setDataAndType(uri, this.contentResolver.getType(uri))
                    // The receiving app needs this grant to read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    this.startActivity(intent)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Saves the bitmap as a PNG in the app's cache and gives a content URI for it, readable through
 * the app's FileProvider by the app that receives the share.
 */
fun Bitmap.saveToCache(context: Context): Uri {
    // The name is fixed, so each share overwrites the previous image.
    val file = File(context.cacheDir, "images/share.png")
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a FileProvider declared in the manifest, or getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
