/*
 * Builds a sign-in and profile screen in code and sends its network calls through OAuthService on
 * one background thread. Signing in uses either a password or an emailed PIN. continueFlow picks
 * the path, sendPin switches the form into its PIN step, and login stores the session and closes
 * the screen. When the user is already signed in, the form is locked and the screen offers
 * password management and sign-out instead. Each request goes through runRequest, and results come
 * back through runOnUiThread, because Android views may only be changed on the main thread.
 */
package com.zalroria.newtodos

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors
import org.json.JSONObject

class AccountActivity : AppCompatActivity() {
    /**
     * A single-thread executor runs requests one at a time, in the order they were submitted. It
     * is shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var service: OAuthService
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var pin: EditText
    private lateinit var status: TextView
    private lateinit var continueButton: MaterialButton
    private lateinit var resendButton: MaterialButton
    /**
     * Set to true only after a PIN has been sent successfully, and never reset. From then on,
     * continue verifies the PIN instead of using the password.
     */
    private var pinStep = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        service = OAuthService(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            applyWindowBackground(this)
        }
        root.addView(Toolbar(this).apply {
            title = getString(if (service.isSignedIn()) R.string.profile else R.string.sign_in)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }, LinearLayout.LayoutParams(-1, dp(56)))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        email = EditText(this).apply { hint = "Email"; setText(service.getEmail()); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        password = EditText(this).apply { hint = getString(R.string.password_optional); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        pin = EditText(this).apply { hint = getString(R.string.pin); inputType = InputType.TYPE_CLASS_NUMBER; visibility = View.GONE }
        status = TextView(this)
        continueButton = MaterialButton(this).apply { text = getString(R.string.continue_label); setOnClickListener { continueFlow() } }
        resendButton = MaterialButton(this).apply { text = getString(R.string.resend_pin); visibility = View.GONE; setOnClickListener { sendPin(true) } }
        content.addView(email)
        content.addView(password)
        content.addView(pin)
        content.addView(continueButton)
        content.addView(resendButton)
        content.addView(status)
        // In this state the pin field and resend button stay GONE as well, so the only actions
        // left are the two buttons added below.
        if (service.isSignedIn()) {
            email.isEnabled = false
            password.visibility = View.GONE
            continueButton.visibility = View.GONE
            status.text = service.getEmail()
            content.addView(MaterialButton(this).apply { text = getString(R.string.manage_password); setOnClickListener { loadPasswordStatus() } })
            content.addView(MaterialButton(this).apply { text = getString(R.string.sign_out); setOnClickListener { service.logout(); finish() } })
        }
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // toolbar.
        root.addView(NestedScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    private fun continueFlow() {
        // Without a password the sign-in falls back to an emailed PIN.
        if (!pinStep && password.text.isNullOrBlank()) {
            sendPin(false)
            return
        }
        val userEmail = email.text.toString().trim()
        // The email check only looks for an '@'. The PIN-sending path runs the same check inside
        // sendPin.
        if (!userEmail.contains('@')) { status.text = getString(R.string.invalid_email); return }
        val userPassword = password.text.toString()
        runRequest {
            // Both calls return a JSONObject. login receives it still on the executor thread.
            val result = if (pinStep) service.verifyPin(userEmail, pin.text.toString().trim())
            else service.passwordLogin(userEmail, userPassword)
            login(result, userEmail, userPassword)
        }
    }

    private fun sendPin(resend: Boolean) {
        val userEmail = email.text.toString().trim()
        if (!userEmail.contains('@')) { status.text = getString(R.string.invalid_email); return }
        runRequest {
            val result = service.sendPin(userEmail)
            runOnUiThread {
                // On failure, the message shown is the "error" field if present, otherwise
                // "message", otherwise the local pin_failed text.
                if (result.optBoolean("success")) {
                    pinStep = true
                    email.isEnabled = false
                    password.visibility = View.GONE
                    pin.visibility = View.VISIBLE
                    resendButton.visibility = View.VISIBLE
                    status.text = getString(if (resend) R.string.pin_resent else R.string.pin_sent)
                } else status.text = result.optString("error", result.optString("message", getString(R.string.pin_failed)))
            }
        }
    }

    /**
     * Runs on the executor thread, so acceptSession is called off the main thread and only UI
     * changes are posted back. Credentials are saved only for a password login with a non-blank
     * password. A PIN login saves nothing.
     */
    private fun login(result: JSONObject, userEmail: String, userPassword: String) {
        if (result.optBoolean("success")) {
            service.acceptSession(result)
            if (!pinStep && userPassword.isNotBlank()) {
                getSharedPreferences(MainActivity.SYNC_PREFS, MODE_PRIVATE).edit()
                    .putString(MainActivity.KEY_PASSWORD, userPassword).putString(MainActivity.KEY_EMAIL, userEmail).apply()
            }
            runOnUiThread { finish() }
        } else runOnUiThread { status.text = result.optString("error", result.optString("message", getString(R.string.login_failed))) }
    }

    /**
     * Disables continue before queuing the action. Any Exception from the action becomes a
     * connection error message. The finally block re-enables the button, and because it is posted
     * after the action's own runOnUiThread calls, the button comes back after the status has been
     * updated.
     */
    private fun runRequest(action: () -> Unit) {
        continueButton.isEnabled = false
        io.execute {
            try {
                action()
            } catch (e: Exception) {
                runOnUiThread { status.text = getString(R.string.connection_error) }
            } finally {
                runOnUiThread { continueButton.isEnabled = true }
            }
        }
    }

    /**
     * A session reply without an "email" field is treated as a failed profile load. Otherwise,
     * hasPassword decides whether the dialog asks for the current password.
     */
    private fun loadPasswordStatus() = runRequest {
        val session = service.checkSession()
        if (!session.has("email")) runOnUiThread { status.text = getString(R.string.profile_load_failed) }
        else runOnUiThread { showPasswordDialog(session.optBoolean("hasPassword")) }
    }

    private fun showPasswordDialog(hasPassword: Boolean) {
        val current = if (hasPassword) EditText(this).apply {
            hint = getString(R.string.current_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else null
        val next = EditText(this).apply {
            hint = getString(R.string.new_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            current?.let { addView(it) }
            addView(next)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(if (hasPassword) R.string.change_password else R.string.create_password))
            .setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val value = next.text.toString().trim()
                // The length is checked after trimming. For example, "abc" (3) is rejected, while
                // "abcd" (4) up to 1024 characters are accepted.
                if (value.length !in 4..1024) {
                    status.text = getString(R.string.invalid_new_password)
                    return@setPositiveButton
                }
                runRequest {
                    val action = if (hasPassword) "changePassword" else "createPassword"
                    // current is null when there is no existing password, so in that case no
                    // current password is sent.
                    val result = service.setPassword(action, value, current?.text?.toString())
                    runOnUiThread {
                        if (result.optBoolean("success")) {
                            // Only the stored password is updated. The stored email is left as it
                            // was.
                            getSharedPreferences(MainActivity.SYNC_PREFS, MODE_PRIVATE).edit().putString(MainActivity.KEY_PASSWORD, value).apply()
                            status.text = getString(R.string.password_saved)
                        } else status.text = result.optString("error", result.optString("message", getString(R.string.password_save_failed)))
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 20dp at density 2.625
     * gives 52.5 + 0.5 = 53.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * shutdown lets queued requests finish but accepts no new ones.
     */
    override fun onDestroy() { io.shutdown(); super.onDestroy() }
}
