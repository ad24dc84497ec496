/*
 * Serializable config holding comma-separated permission strings and an app id, which toList
 * flattens into one trimmed list, read permissions first.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.Serializable

@Serializable
data class FbConfig(
    var readPermissions: String="",
    var publishPermissions: String="",
    var appId: String = ""
){
    fun toList(): List<String> {
       var list = arrayListOf<String>()
        try {
            // Empty input still splits to one empty entry, so default values give two empty
            // strings.
            list.addAll(readPermissions.split(",").map { it.trim() })
            list.addAll(publishPermissions.split(",").map { it.trim() })
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}
