package com.zalroria.newtodos

import android.app.Activity
import android.util.Log
import okhttp3.Request
import org.json.JSONObject

object AppUpdateChecker {
    const val VERSION_URL = "https://api.taskapp.example/api/todos/version"

    /** Off the main thread, asks for the newest version code; runs onUpdate when it is newer. */
    fun checkForAppUpdate(activity: Activity, onUpdate: () -> Unit) {
        val client = NetworkSecurity.client(activity)
        Thread {
            try {
                val newest = client.newCall(Request.Builder().url(VERSION_URL).get().build()).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    JSONObject(response.body!!.string()).getInt("versionCode")
                }
                if (newest > BuildConfig.VERSION_CODE) activity.runOnUiThread(onUpdate)
            } catch (error: Exception) {
                Log.w("TodosUpdate", "Update check failed", error)
            }
        }.start()
    }
}
