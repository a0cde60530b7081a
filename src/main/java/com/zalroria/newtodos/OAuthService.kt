package com.zalroria.newtodos

import android.content.Context
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The TaskApp account service. Every call blocks on one HTTPS request and returns the service's
 * JSON answer; the session lives in SharedPreferences.
 */
class OAuthService(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isSignedIn() = !prefs.getString(KEY_TOKEN, null).isNullOrBlank()

    fun getEmail(): String = if (isSignedIn()) prefs.getString(KEY_EMAIL, "").orEmpty() else ""

    fun logout() = prefs.edit().clear().apply()

    fun sendPin(email: String) = call(JSONObject().put("action", "sendPin").put("email", email))

    fun verifyPin(email: String, pin: String) =
        call(JSONObject().put("action", "verifyPin").put("email", email).put("pin", pin))

    fun passwordLogin(email: String, password: String) =
        call(JSONObject().put("action", "passwordLogin").put("email", email).put("password", password))

    /** Keeps the token and e-mail of a successful sign-in answer. */
    fun acceptSession(result: JSONObject) {
        prefs.edit()
            .putString(KEY_TOKEN, result.optString("token"))
            .putString(KEY_EMAIL, result.optString("email"))
            .apply()
    }

    fun checkSession() = call(JSONObject().put("action", "checkSession").put("token", token()))

    /** action is "createPassword" or "changePassword"; the latter needs the current password. */
    fun setPassword(action: String, password: String, currentPassword: String?) = call(
        JSONObject().put("action", action).put("token", token()).put("password", password)
            .put("currentPassword", currentPassword.orEmpty())
    )

    private fun token() = prefs.getString(KEY_TOKEN, "").orEmpty()

    private fun call(body: JSONObject): JSONObject {
        val request = Request.Builder().url(ACCOUNT_URL)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        NetworkSecurity.client(appContext).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The service answers refusals as JSON too; anything else is a transport failure.
            return runCatching { JSONObject(text) }.getOrElse { throw IOException("HTTP ${response.code}") }
        }
    }

    companion object {
        const val ACCOUNT_URL = "https://api.taskapp.example/api/account"
        private const val PREFS = "todos_account"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_EMAIL = "email"
    }
}
