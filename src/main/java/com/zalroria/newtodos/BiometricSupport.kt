package com.zalroria.newtodos

import android.content.Context
import androidx.biometric.BiometricManager

object BiometricSupport {
    /** The app lock switch of the settings screen. */
    fun isEnabled(context: Context) =
        context.getSharedPreferences(AppPreferences.FILE, Context.MODE_PRIVATE).getBoolean("biometric_app_lock", false)

    fun isAvailable(context: Context) =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
}
