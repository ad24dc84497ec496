/*
 * Holds serializable Google sign-in settings and turns the space-separated requiredScopes string
 * into an array of Play Services Scope objects.
 */
package io.fortunes.fortunes.models

import com.google.android.gms.common.api.Scope
import kotlinx.serialization.Serializable

@Serializable
data class GoogleConfig(
    var requiredScopes: String = "",
    var accessType: String = "",
    var consent: String = "",
    var responseType: String = "",
    var appId: String = ""
) {
    fun getScopes(): Array<Scope> {
        val scopes: MutableList<Scope> = mutableListOf()

        // If building any Scope throws, map aborts before addAll, so the method returns an empty
        // array rather than a partial one.
        try {
            val scopesStrings = requiredScopes.split(" ")
            val new = scopesStrings.map { Scope(it.trim()) }
            scopes.addAll(new)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return scopes.toTypedArray()
    }
}
