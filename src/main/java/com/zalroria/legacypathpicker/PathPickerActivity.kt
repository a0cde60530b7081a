package com.zalroria.legacypathpicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File

/** Browses folders from the initial path and returns the chosen folder or file. */
class PathPickerActivity : Activity() {
    private lateinit var current: File
    private lateinit var entries: List<File>
    private var extensions: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lpp_activity_picker)
        extensions = intent.getStringArrayExtra(LegacyPathPicker.EXTRA_EXTENSIONS)?.map { it.lowercase() }
        current = File(intent.getStringExtra(LegacyPathPicker.EXTRA_INITIAL_PATH)
            ?: Environment.getExternalStorageDirectory().absolutePath)
        val select = findViewById<Button>(R.id.lpp_select)
        // Picking a file is done by tapping it, so the folder button is only for folder picking.
        select.visibility = if (extensions == null) View.VISIBLE else View.GONE
        select.setOnClickListener { finishWith(current) }
        findViewById<Button>(R.id.lpp_up).setOnClickListener { current.parentFile?.let { show(it) } }
        findViewById<Button>(R.id.lpp_exit).setOnClickListener { setResult(RESULT_CANCELED); finish() }
        findViewById<ListView>(R.id.lpp_entries).setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            if (entry.isDirectory) show(entry) else finishWith(entry)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storageGranted()) {
            findViewById<View>(R.id.lpp_permission_notice).visibility = View.VISIBLE
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
        }
        show(current)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_STORAGE && storageGranted()) {
            findViewById<View>(R.id.lpp_permission_notice).visibility = View.GONE
            show(current)
        }
    }

    private fun storageGranted() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun show(folder: File) {
        current = folder
        findViewById<TextView>(R.id.lpp_path).text = folder.absolutePath
        val children = folder.listFiles()
        entries = children.orEmpty()
            .filter { it.isDirectory || extensions?.any { ext -> it.name.lowercase().endsWith(".$ext") } == true }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        findViewById<ListView>(R.id.lpp_entries).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { if (it.isDirectory) "${it.name}/" else it.name })
        val status = findViewById<TextView>(R.id.lpp_status)
        status.visibility = if (children == null || entries.isEmpty()) View.VISIBLE else View.GONE
        status.setText(if (children == null) R.string.lpp_storage_folder_unreadable else R.string.lpp_storage_empty_folder)
    }

    private fun finishWith(path: File) {
        setResult(RESULT_OK, Intent().putExtra(LegacyPathPicker.EXTRA_SELECTED_PATH, path.absolutePath))
        finish()
    }

    private companion object {
        const val REQUEST_STORAGE = 7410
    }
}
