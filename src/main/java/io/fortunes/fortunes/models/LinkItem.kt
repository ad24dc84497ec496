/*
 * Serializable pair of a link and its label, both defaulting to empty.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.Serializable

@Serializable
data class LinkItem(
    var link: String = "", var label: String = ""
)
