package com.zalroria.legacypathpicker

import android.content.Context
import android.content.Intent
import android.os.Build

/** Folder and file picking by path, for Android versions before 10, where apps reach shared storage by path. */
object LegacyPathPicker {
    internal const val EXTRA_INITIAL_PATH = "lpp_initial_path"
    internal const val EXTRA_EXTENSIONS = "lpp_extensions"
    internal const val EXTRA_SELECTED_PATH = "lpp_selected_path"

    fun isSupported() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun folderIntent(context: Context, initialPath: String?): Intent =
        Intent(context, PathPickerActivity::class.java).putExtra(EXTRA_INITIAL_PATH, initialPath)

    /** A file whose name ends in one of the extensions (without the dot) can be chosen. */
    fun fileIntent(context: Context, initialPath: String?, extensions: Array<String>): Intent =
        folderIntent(context, initialPath).putExtra(EXTRA_EXTENSIONS, extensions)

    fun selectedPath(data: Intent?): String? = data?.getStringExtra(EXTRA_SELECTED_PATH)
}
