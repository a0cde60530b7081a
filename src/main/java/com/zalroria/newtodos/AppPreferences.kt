package com.zalroria.newtodos

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object AppPreferences {
    /** The preferences file that SettingsFragment writes. */
    const val FILE = "lunar_preferences"

    /** The app's own language when one was chosen, else the language of the context. */
    fun isEnglish(context: Context): Boolean {
        val locale = AppCompatDelegate.getApplicationLocales()[0] ?: context.resources.configuration.locales[0]
        return locale?.language != "vi"
    }

    fun nightMode(context: Context): Int =
        if (context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("force_white_theme", false)) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
}
