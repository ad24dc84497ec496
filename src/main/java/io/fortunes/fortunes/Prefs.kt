package io.fortunes.fortunes

import android.content.Context
import android.content.SharedPreferences

/**
 * Fortunes SharedPreferences
 */
class Prefs(context: Context) {

    /**
     * Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)

    /**
     * Reads false until first set. apply() writes asynchronously.
     */
    var isDarkStyle: Boolean
        get() = prefs.getBoolean(THEME_STYLE, false)
        set(value) = prefs.edit().putBoolean(THEME_STYLE, value).apply()

    companion object {
        const val PREFS_FILENAME = "io.fortunes.fortunes.prefs"
        const val THEME_STYLE = "style"
    }
}
