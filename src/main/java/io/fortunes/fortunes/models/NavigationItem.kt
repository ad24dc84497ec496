/*
 * Serializable navigation entry; actionView is marked Transient, so only the four strings are
 * serialized.
 */
package io.fortunes.fortunes.models

import android.content.Context
import android.view.View
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class NavigationItem(
    var icon: String = "",
    var label: String = "",
    var screen: String = "",
    var marker: String = "",
    @Transient
    var actionView: View? = null
){
    fun getIcon(context: Context): Int{
        return try{
            // Looks up the icon name among this app's drawables; yields 0 when no drawable matches
            // or when the lookup throws.
            context.resources.getIdentifier(icon, "drawable", context.packageName)
        } catch(ex: Exception){
            ex.printStackTrace()
            0
        }
    }
}
