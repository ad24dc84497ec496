/*
 * Serializable record of a user name and report strings, each defaulting to empty.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.Serializable

@Serializable
data class Artist(
    val userName: String = "",
    val reports: List<String> = emptyList()
){}
