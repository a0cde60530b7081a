// Stand-in for the hlibs Android library's language selector dialog, which no registry here
// serves: only the member the app calls, written from its callers.
package huynguyen.hlibs.android.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Lists the app's languages and applies the chosen one app-wide. */
class LanguageSelectorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val current = AppCompatDelegate.getApplicationLocales()[0]?.language
        val checked = LANGUAGES.indexOfFirst { it.first == current }
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(LANGUAGES.map { it.second }.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(LANGUAGES[which].first))
            }
            .create()
    }

    companion object {
        private val LANGUAGES = listOf("en" to "English", "vi" to "Tiếng Việt")

        fun show(fragmentManager: FragmentManager) = LanguageSelectorDialog().show(fragmentManager, "language_selector")
    }
}
