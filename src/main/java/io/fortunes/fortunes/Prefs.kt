/*
 * Keeps the dark-theme choice in a private SharedPreferences file, read and written through one
 * Boolean property.
 */
package io.fortunes.fortunes

import android.content.Context
import android.content.SharedPreferences

/**
 * Fortunes SharedPreferences
 */
class Prefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Reads false until a value is stored, and apply() writes the change to disk asynchronously.
     */
    var isDarkStyle: Boolean
        get() = prefs.getBoolean(THEME_STYLE, false)
        set(value) = prefs.edit().putBoolean(THEME_STYLE, value).apply()

    companion object {
        const val PREFS_FILENAME = "io.fortunes.fortunes.prefs"
        const val THEME_STYLE = "style"
    }
}
