/*
 * Serializable record of an artist name, user name and screen, each defaulting to an empty string.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.Serializable

@Serializable
data class NavigationContext(
    var artistName: String = "", var userName: String = "", var screen : String = ""
)
