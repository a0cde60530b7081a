/*
 * Builds the settings screen from an XML preference resource bound to the AppPreferences file,
 * adding a lock switch per category and wiring language, JSON backup export/import and an app-lock
 * switch. Switches that need confirmation return false from their change listener and only flip
 * their state from inside the authentication callback. Backup actions go through a picker launched
 * with startActivityForResult, and onActivityResult turns the result into either a content Uri or
 * a file path before exporting or asking to import. While resumed, the fragment listens to
 * preference changes to update the window's FLAG_SECURE and the night mode.
 */
package com.zalroria.newtodos

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalroria.legacypathpicker.LegacyPathPicker
import huynguyen.hlibs.android.dialog.LanguageSelectorDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Acts as its own SharedPreferences listener so that writes to the lock and theme keys take effect
 * at once, whether they come from this screen or from code that writes the preference directly.
 */
class SettingsFragment :
    PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    private companion object {
        private const val KEY_FORCE_WHITE_THEME = "force_white_theme"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_EXPORT_JSON = "export_tasks_json"
        private const val KEY_IMPORT_JSON = "import_tasks_json"
        /**
         * Distinct request codes let onActivityResult tell an export result from an import result,
         * since both pickers report back to the same callback.
         */
        private const val REQUEST_EXPORT_JSON = 7310
        private const val REQUEST_IMPORT_JSON = 7311
    }

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        // The file name and mode must be set before setPreferencesFromResource, otherwise the
        // inflated preferences would read and write the default shared preferences file instead of
        // AppPreferences.FILE.
        preferenceManager.sharedPreferencesName = AppPreferences.FILE
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)

        // Per-category lock toggles.
        val securityCategory = findPreference<PreferenceCategory>("category_security_options")
        // One switch is created at runtime for each entry in CategorySecurity.categories and added
        // to the security category; if that category is missing from the XML, the switches are
        // built but never shown.
        for (category in CategorySecurity.categories) {
            val toggle =
                SwitchPreferenceCompat(requireContext()).apply {
                    key = "category_lock_$category"
                    // Only the "Shopping" category gets a localized title; every other category
                    // shows its raw name.
                    title = if (category == "Shopping") getString(R.string.shopping_list) else category
                    summary = getString(R.string.category_lock_summary)
                    // Not persisted, so the checked state always comes from CategorySecurity
                    // rather than from this preferences file.
                    isPersistent = false
                    isChecked = CategorySecurity.isLocked(requireContext(), category)
                    setOnPreferenceChangeListener { pref, _ ->
                        CategorySecurity.authenticate(requireActivity()) {
                            // Flips the stored lock state instead of using the new value the
                            // listener received, then syncs the switch to what CategorySecurity
                            // now reports.
                            CategorySecurity.setLocked(requireContext(), category, !CategorySecurity.isLocked(requireContext(), category))
                            (pref as SwitchPreferenceCompat).isChecked = CategorySecurity.isLocked(requireContext(), category)
                        }
                        // Returning false stops the switch from changing by itself; it only
                        // changes inside the authenticate callback above.
                        false
                    }
                }
            securityCategory?.addPreference(toggle)
        }

        findPreference<Preference>(KEY_LANGUAGE)?.setOnPreferenceClickListener {
            LanguageSelectorDialog.show(requireActivity().supportFragmentManager)
            true
        }
        findPreference<Preference>(KEY_EXPORT_JSON)?.setOnPreferenceClickListener {
            launchBackupPicker(export = true)
            true
        }
        findPreference<Preference>(KEY_IMPORT_JSON)?.setOnPreferenceClickListener {
            launchBackupPicker(export = false)
            true
        }

        // Turning the lock on needs confirmation, while turning it off is accepted at once.
        findPreference<SwitchPreferenceCompat>("biometric_app_lock")?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue == true) {
                // Enabling must be confirmed first; the preference is only
                // committed on successful authentication.
                if (BiometricSupport.isAvailable(requireContext())) {
                    val executor = ContextCompat.getMainExecutor(requireContext())
                    // Both weak and strong biometrics are allowed, and the negative button text is
                    // required by the prompt builder when device credentials are not among the
                    // authenticators.
                    BiometricPrompt(
                        requireActivity(),
                        executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                // Writing the key also fires onSharedPreferenceChanged while the
                                // fragment is resumed, which adds FLAG_SECURE as well; the
                                // explicit addFlags below keeps the window protected regardless.
                                preferenceManager.sharedPreferences
                                    ?.edit()
                                    ?.putBoolean("biometric_app_lock", true)
                                    ?.apply()
                                (preference as? SwitchPreferenceCompat)?.isChecked = true
                                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                            }

                            override fun onAuthenticationError(
                                errorCode: Int,
                                errString: CharSequence,
                            ) {
                                // Errors, including the user pressing Cancel, only show a toast;
                                // the switch stays off because the listener already returned
                                // false.
                                Toast.makeText(requireContext(), errString, Toast.LENGTH_SHORT).show()
                            }
                        },
                    ).authenticate(
                        BiometricPrompt.PromptInfo
                            .Builder()
                            .setTitle(getString(R.string.biometric_enable_prompt_title))
                            .setSubtitle(getString(R.string.biometric_enable_prompt_subtitle))
                            .setNegativeButtonText(getString(R.string.cancel))
                            .setAllowedAuthenticators(
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK or
                                    androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG,
                            ).build(),
                    )
                } else {
                    // Without biometrics, fall back to the category lock authentication.
                    CategorySecurity.authenticate(requireActivity()) {
                        preferenceManager.sharedPreferences
                            ?.edit()
                            ?.putBoolean("biometric_app_lock", true)
                            ?.apply()
                        (preference as? SwitchPreferenceCompat)?.isChecked = true
                        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
                // Keeps the switch off for now; it is turned on only from one of the success
                // callbacks above.
                false
            } else {
                // Disabling needs no confirmation.
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // Accepting the change lets the preference store false, which also reaches
                // onSharedPreferenceChanged and clears the flag there.
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listening only between onResume and onPause means preference changes made while this
        // screen is hidden are not acted on here.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    @Deprecated("Use the Activity Result API")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result with no Intent leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return

        // With the legacy picker there is no content Uri, so the path is used; otherwise the Uri
        // from the system picker is used and takes precedence in exportBackup and importBackup.
        val uri = if (LegacyPathPicker.isSupported()) null else data.data
        val pickedPath = LegacyPathPicker.selectedPath(data)
        val path =
            if (requestCode == REQUEST_EXPORT_JSON && LegacyPathPicker.isSupported() && pickedPath != null) {
                File(pickedPath, "Todos-backup.json").absolutePath
            } else {
                pickedPath
            }

        when (requestCode) {
            REQUEST_EXPORT_JSON -> exportBackup(uri, path)
            // Import is not started directly; it waits for the user to confirm in a dialog.
            REQUEST_IMPORT_JSON -> confirmImport(uri, path)
        }
    }

    private fun launchBackupPicker(export: Boolean) {
        // Exporting while any category is locked requires authentication
        // before the picker opens.
        if (export && CategorySecurity.lockedCategories(requireContext()).isNotEmpty()) {
            CategorySecurity.authenticate(requireActivity()) {
                openBackupPicker(export)
            }
        } else {
            openBackupPicker(export)
        }
    }

    private fun openBackupPicker(export: Boolean) {
        val requestCode = if (export) REQUEST_EXPORT_JSON else REQUEST_IMPORT_JSON
        if (LegacyPathPicker.isSupported()) {
            // Starts the legacy picker in the app's external files directory; this can be null
            // when external storage is unavailable and is passed on as it is.
            val initialPath = requireContext().getExternalFilesDir(null)?.absolutePath
            val intent =
                if (export) {
                    LegacyPathPicker.folderIntent(requireContext(), initialPath)
                } else {
                    LegacyPathPicker.fileIntent(requireContext(), initialPath, arrayOf("json"))
                }
            startActivityForResult(intent, requestCode)
            return
        }

        // Without the legacy picker, the Storage Access Framework is used: CREATE_DOCUMENT for
        // export with a suggested file name, OPEN_DOCUMENT for import, both limited to JSON
        // documents.
        val intent =
            Intent(if (export) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/json"
                if (export) putExtra(Intent.EXTRA_TITLE, "Todos-backup.json")
            }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Asks for confirmation before importing the backup.
     */
    private fun confirmImport(
        uri: Uri?,
        filePath: String?,
    ) {
        // The import only runs from the positive button; cancelling closes the dialog and leaves
        // the current tasks as they are.
        AlertDialog
            .Builder(requireContext())
            .setTitle(R.string.backup_import_title)
            .setMessage(R.string.backup_import_merge_message)
            .setPositiveButton(R.string.import_tasks_json) { _, _ -> importBackup(uri, filePath) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun exportBackup(
        uri: Uri?,
        filePath: String?,
    ) {
        try {
            val appContext = requireContext().applicationContext
            // A null stream, from the resolver or from a missing path, becomes an
            // IllegalStateException so that it shows the same failure toast as any other I/O
            // error.
            val output =
                (
                    if (uri != null) {
                        appContext.contentResolver.openOutputStream(uri)
                    } else {
                        filePath?.let { FileOutputStream(File(it)) }
                    }
                ) ?: throw IllegalStateException(getString(R.string.backup_io_error))
            // The stream is closed by use even if TaskJsonBackup.export throws, and the exception
            // then reaches the catch below.
            output.use { TaskJsonBackup.export(appContext, it) }
            Toast.makeText(requireContext(), R.string.backup_export_success, Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            Toast
                .makeText(
                    requireContext(),
                    getString(R.string.backup_failed, error.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
        }
    }

    private fun importBackup(
        uri: Uri?,
        filePath: String?,
    ) {
        try {
            val appContext = requireContext().applicationContext
            val input =
                (
                    if (uri != null) {
                        appContext.contentResolver.openInputStream(uri)
                    } else {
                        filePath?.let { FileInputStream(File(it)) }
                    }
                ) ?: throw IllegalStateException(getString(R.string.backup_io_error))
            // The value returned by importJson is placed into the success message.
            val imported = input.use { TaskJsonBackup.importJson(appContext, it) }
            Toast
                .makeText(
                    requireContext(),
                    getString(R.string.backup_import_success, imported),
                    Toast.LENGTH_LONG,
                ).show()
        } catch (error: Exception) {
            Toast
                .makeText(
                    requireContext(),
                    getString(R.string.backup_failed, error.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String?,
    ) {
        // Keeps FLAG_SECURE in step with the stored app-lock value, so screenshots and recent-app
        // previews are blocked whenever the lock is on.
        if (key == "biometric_app_lock") {
            if (sharedPreferences.getBoolean("biometric_app_lock", false)) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            return
        }
        // A null key or any other key is ignored; only the theme key changes the night mode,
        // through the value AppPreferences.nightMode computes.
        if (key != KEY_FORCE_WHITE_THEME) return
        AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(requireContext()))
    }
}
