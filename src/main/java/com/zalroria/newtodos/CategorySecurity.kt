/*
 * Stores per-category lock flags in a private preferences file and gates access behind either a
 * biometric prompt or a four-digit PIN. authenticate picks the path: biometrics when
 * BiometricSupport reports them available, otherwise the stored PIN, otherwise a two-dialog PIN
 * creation flow. The PIN is kept as a hex random salt plus a hex SHA-256 of salt followed by PIN
 * bytes, and matches rebuilds that salt to recompute and compare the hash. onSuccess runs only
 * after a successful biometric callback, a matching PIN, or a confirmed new PIN.
 */
package com.zalroria.newtodos

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import java.security.SecureRandom

/** Category-level app lock with biometrics plus a local PIN fallback. */
object CategorySecurity {
    private const val PREFS = "category_security"
    private const val PIN_SALT = "pin_salt"
    private const val PIN_HASH = "pin_hash"
    /**
     * These names drive lockedCategories; a lock set through setLocked for any other name is
     * stored but never listed there.
     */
    val categories = listOf("Loop", "Todo", "Shopping", "Archived")

    fun isLocked(context: Context, category: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("lock_$category", false)

    fun lockedCategories(context: Context) = categories.filter { isLocked(context, it) }

    fun setLocked(context: Context, category: String, locked: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("lock_$category", locked)
            .apply()

    /**
     * Every path shows UI first, so onSuccess is invoked later from a callback, never before this
     * method returns.
     */
    fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit) {
        if (BiometricSupport.isAvailable(activity)) {
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Tapping Cancel reports ERROR_NEGATIVE_BUTTON and closes quietly; any
                        // other error shows its message as a toast.
                        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show()
                    }
                    // A single unrecognised attempt only toasts; the prompt stays open for another
                    // try and onSuccess is not called.
                    override fun onAuthenticationFailed() = Toast.makeText(activity, R.string.biometric_auth_failed, Toast.LENGTH_SHORT).show()
                }
            ).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.biometric_unlock))
                    .setSubtitle(activity.getString(R.string.category_unlock_prompt))
                    .setNegativeButtonText(activity.getString(R.string.cancel))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .build()
            )
        } else if (hasPin(activity)) {
            requestPin(activity, onSuccess)
        } else {
            createPin(activity, onSuccess)
        }
    }

    /**
     * Presence of the hash key alone decides whether a PIN exists; the salt key is not checked.
     */
    private fun hasPin(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(PIN_HASH)

    private fun createPin(activity: FragmentActivity, onSuccess: () -> Unit) {
        val first = pinInput(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_security_pin)
            .setMessage(R.string.security_pin_four_digits)
            .setView(first)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_label) { _, _ ->
                val pin = first.text.toString()
                // Entry must be exactly four digits; "123" or "12a4" ends the flow with a toast
                // and nothing is saved.
                if (!pin.matches(Regex("\\d{4}"))) {
                    Toast.makeText(activity, R.string.security_pin_invalid, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The confirmation dialog is built only after the first entry passes, and its text
                // must equal the first PIN exactly.
                val second = pinInput(activity)
                AlertDialog.Builder(activity)
                    .setTitle(R.string.confirm_security_pin)
                    .setView(second)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save) { _, _ ->
                        if (second.text.toString() != pin) {
                            Toast.makeText(activity, R.string.security_pin_mismatch, Toast.LENGTH_SHORT).show()
                        } else {
                            savePin(activity, pin)
                            onSuccess()
                        }
                    }.show()
            }.show()
    }

    private fun requestPin(activity: FragmentActivity, onSuccess: () -> Unit) {
        val input = pinInput(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.enter_security_pin)
            .setMessage(R.string.security_pin_four_digits)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_label) { _, _ ->
                if (matches(activity, input.text.toString())) onSuccess()
                else Toast.makeText(activity, R.string.security_pin_wrong, Toast.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * The length filter caps entry at four characters; the four-digit check is still repeated in
     * createPin and matches.
     */
    private fun pinInput(activity: FragmentActivity) = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        imeOptions = EditorInfo.IME_ACTION_DONE
        filters = arrayOf(InputFilter.LengthFilter(4))
        setPadding(48, 24, 48, 8)
    }

    private fun savePin(context: Context, pin: String) {
        // A fresh 16-byte salt on each save means saving the same PIN again yields a different
        // hash; the salt is stored as 32 hex characters.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PIN_SALT, salt.joinToString("") { "%02x".format(it) })
            .putString(PIN_HASH, hash(salt, pin))
            .apply()
    }

    private fun matches(context: Context, pin: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Decodes the stored hex salt two characters at a time, so "0aff" becomes bytes 0x0a and
        // 0xff.
        val salt = prefs.getString(PIN_SALT, "")!!.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
        if (!pin.matches(Regex("\\d{4}"))) return false
        val expected = prefs.getString(PIN_HASH, "").orEmpty()
        // Compares the bytes of the two hex strings, each 64 characters for SHA-256, using
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(hash(salt, pin).toByteArray(), expected.toByteArray())
    }

    /**
     * Hashes the salt bytes followed by the PIN's default-charset bytes and returns lowercase hex,
     * two characters per byte.
     */
    private fun hash(salt: ByteArray, pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(salt + pin.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
