package io.fortunes.fortunes.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.fortunes.fortunes.R
import kotlinx.serialization.Serializable

/**
 * The `notification` payload of a push message. Icons are drawable names, as in NavigationItem;
 * a missing or unknown one falls back to the app's notification icon (small) or none (large).
 */
@Serializable
data class FcmNavigation(
    var title: String? = null,
    var body: String? = null,
    var screen: String? = null,
    var badge: Int = 0,
    var icon: String? = null,
    var largeIcon: String? = null
) {
    /**
     * getIdentifier returns 0 when no drawable has that name, and 0 turns into the fallback icon.
     */
    fun getIcon(context: Context): Int =
        drawableId(context, icon).takeIf { it != 0 } ?: R.drawable.ic_notification

    /**
     * decodeResource can still give null, for example for a vector drawable, so an existing name
     * does not guarantee a large icon.
     */
    fun getLargeIcon(context: Context): Bitmap? =
        drawableId(context, largeIcon).takeIf { it != 0 }?.let { BitmapFactory.decodeResource(context.resources, it) }

    fun getTitle(context: Context): String = title ?: context.getString(R.string.app_name)

    /**
     * A null or empty name yields 0 without a resource lookup.
     */
    private fun drawableId(context: Context, name: String?): Int =
        if (name.isNullOrEmpty()) 0 else context.resources.getIdentifier(name, "drawable", context.packageName)
}
