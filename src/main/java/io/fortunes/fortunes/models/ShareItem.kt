/*
 * Serializable share payload pairing encoded image data with a URL.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * encodedData maps to the serialized key "gray_flat"; both fields default to empty strings.
 */
@Serializable
data class ShareItem(
    @SerialName("gray_flat")
    var encodedData: String = "",
    var url: String = ""
) {
    // Base64 payload without its "data:image/...;base64," prefix
    val trimmedData get() = encodedData.replace(Regex("^data:image/[a-z]+;base64,"), "")
}
