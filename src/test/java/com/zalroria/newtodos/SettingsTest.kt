/*
 * Exercises the settings screen's preferences under Robolectric: the white-theme switch, the
 * language choice, the biometric app lock, and JSON backup export and import. Each test opens
 * SettingsActivity with biometrics reported unavailable, then clicks preferences by key on the
 * fragment in the settings container. Export and import go through a document request that the
 * activity starts for a result. pickDocument answers that request with a content URI whose streams
 * are registered on the shadow resolver. Results are read back from SharedPreferences, TasksStore
 * and the latest toast.
 */
package com.zalroria.newtodos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalroria.newtodos.TestScreens.answer
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.dialog
import com.zalroria.newtodos.TestScreens.idle
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: SettingsActivity
    private lateinit var fragment: PreferenceFragmentCompat
    private val store by lazy { TasksStore(app) }
    /**
     * A getter, so the preferences are fetched again at each use rather than held in a field.
     */
    private val prefs get() = app.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)

    @Before
    fun openSettings() {
        // Biometrics are reported unavailable before the activity starts, so enabling the app lock
        // below goes through the two text prompts that the test answers.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as PreferenceFragmentCompat
    }

    /**
     * Every click is followed by idle, so that dialogs and preference listeners have run before
     * the test looks at the result.
     */
    private fun click(key: String) = fragment.findPreference<Preference>(key)!!.performClick().also { idle() }

    private fun pickLanguage(index: Int) {
        (dialog() as AlertDialog).listView.let { it.performItemClick(null, index, index.toLong()) }
        idle()
    }

    @Test
    fun whiteThemeLanguageAndAppLockSwitches() {
        // The first click forces light mode, and the second returns to following the system
        // setting.
        click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        click("app_language")
        pickLanguage(1)
        assertFalse(AppPreferences.isEnglish(app))
        val main = startMain()
        // The same language dialog opens from the main menu, and choosing index 0 there switches
        // back to English.
        shadowOf(main).clickMenuItem(R.id.nav_language)
        idle()
        pickLanguage(0)
        assertTrue(AppPreferences.isEnglish(app))

        val lock = fragment.findPreference<SwitchPreferenceCompat>("biometric_app_lock")!!
        click("biometric_app_lock")
        // The lock stays off, in both the stored flag and the switch, until both code prompts have
        // been answered.
        assertFalse(prefs.getBoolean("biometric_app_lock", false) || lock.isChecked)
        answer("1234")
        answer("1234")
        assertTrue(prefs.getBoolean("biometric_app_lock", false) && lock.isChecked)
        // Turning the lock off must act at once and open no new dialog, so the count of shown
        // dialogs is compared before and after.
        val dialogsBefore = org.robolectric.shadows.ShadowDialog.getShownDialogs().size
        click("biometric_app_lock")
        assertFalse(prefs.getBoolean("biometric_app_lock", true) || lock.isChecked)
        assertEquals(dialogsBefore, org.robolectric.shadows.ShadowDialog.getShownDialogs().size)
    }

    /**
     * Registers an output stream and, when input is given, an input supplier for a fixed content
     * URI. It then answers the activity's latest started-for-result request with RESULT_OK and
     * that URI. Export writes into the returned stream, and import reads the given JSON.
     */
    private fun pickDocument(input: String?): ByteArrayOutputStream {
        val uri = Uri.parse("content://documents/backup.json")
        val output = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        resolver.registerOutputStream(uri, output)
        if (input != null) resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(input.toByteArray()) }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return output
    }

    /**
     * Builds a backup document that holds a format name, a version and the given task objects as a
     * tasks array.
     */
    private fun backup(format: String, version: Int, vararg tasks: JSONObject) =
        JSONObject().put("format", format).put("version", version).put("tasks", org.json.JSONArray(tasks.toList())).toString()

    @Test
    fun exportWritesEveryTaskAndImportMergesOrRefuses() {
        store.save(TaskRecord(uid = "kept@x", title = "kept", category = "Todo"))
        store.save(TaskRecord(uid = "binned@x", title = "binned", category = "Loop", deleted = true))
        // Export includes trashed tasks, so both uids appear in the written array.
        click("export_tasks_json")
        val exported = JSONObject(pickDocument(null).toString("UTF-8")).getJSONArray("tasks")
        assertEquals(setOf("kept@x", "binned@x"), (0 until exported.length()).map { exported.getJSONObject(it).getString("uid") }.toSet())
        assertEquals(string(R.string.backup_export_success), ShadowToast.getTextOfLatestToast())

        // Import merges by uid. kept@x takes the backup's title, new@x is added, and binned@x,
        // which is absent from the backup, stays as it was. The toast counts the two imported
        // tasks.
        val renamed = JSONObject().put("uid", "kept@x").put("title", "kept, renamed").put("category", "Todo")
        val added = JSONObject().put("uid", "new@x").put("title", "from backup").put("category", "Shopping")
        click("import_tasks_json")
        pickDocument(backup("zalroria.todos", 1, renamed, added))
        answer(null)
        assertEquals(string(R.string.backup_import_success, 2), ShadowToast.getTextOfLatestToast())
        val after = store.getAllIncludingTrash().associate { it.uid to it.title }
        assertEquals(mapOf("kept@x" to "kept, renamed", "binned@x" to "binned", "new@x" to "from backup"), after)

        // put returns the same JSONObject, so added is changed in place to a new uid for each
        // case. The first case is refused for its format and the second for version 2, so neither
        // uid reaches the store, which still holds three tasks.
        for ((json, message) in listOf(
            backup("other.app", 1, added.put("uid", "wrong@x")) to R.string.backup_invalid_format,
            backup("zalroria.todos", 2, added.put("uid", "future@x")) to R.string.backup_unsupported_version
        )) {
            click("import_tasks_json")
            pickDocument(json)
            answer(null)
            assertEquals(string(R.string.backup_failed, string(message)), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(3, store.getAllIncludingTrash().size)
    }
}
