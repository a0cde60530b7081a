/*
 * Lets the user create or edit one task as a single block of text plus a category picked from a
 * spinner. onCreate loads the task when a positive id extra is given, fills the spinner with a
 * leading all-categories choice followed by the stored categories, picks the starting category and
 * fills the text field. saveTask then splits the text into title and body, writes the record
 * through TasksStore, schedules its reminder and remembers the category for the next new task. The
 * spinner holds display labels, so the chosen label goes through TasksStore.normalizeCategory
 * before it is stored.
 */
package com.zalroria.newtodos

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class TaskEditorActivity : AppCompatActivity() {

    private lateinit var store: TasksStore
    private lateinit var taskText: EditText
    private lateinit var category: Spinner
    private var task: TaskRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_editor)

        store = TasksStore(this)
        // An id of zero or less, including a missing extra, means a new task.
        val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
        task = if (taskId > 0) store.getTaskById(taskId) else null

        val toolbar = findViewById<Toolbar>(R.id.task_toolbar)
        toolbar.title = getString(if (task == null) R.string.new_task else R.string.edit_task)
        toolbar.setNavigationIcon(R.drawable.outline_back)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setNavigationOnClickListener { finish() }

        taskText = findViewById(R.id.task_body)
        category = findViewById(R.id.task_category)
        // Only an existing task whose category is exactly "Archived" sets this; it is passed to
        // getCategories and also keeps the spinner enabled.
        val fromArchive = task?.category == "Archived"
        // Index 0 is always the all-categories choice, which saveTask stores as an empty category.
        val categoryLabels = mutableListOf(getString(R.string.all_category_choice))
        categoryLabels += store.getCategories(fromArchive).map(::categoryLabel)
        category.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categoryLabels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Existing tasks keep their category unless they come from the archive.
        category.isEnabled = task == null || fromArchive
        val initialCategory = when (val existing = task) {
            null -> intent.getStringExtra(EXTRA_CATEGORY)?.let(::categoryLabel)
                ?: getSharedPreferences(MainActivity.SYNC_PREFS, MODE_PRIVATE)
                    .getString(MainActivity.KEY_LAST_CATEGORY, null)
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::categoryLabel)
                ?: "Todo"
            else -> existing.category.ifBlank { null }?.let(::categoryLabel)
                ?: getString(R.string.all_category_choice)
        }
        category.setSelection(categoryLabels.indexOf(initialCategory).takeIf { it >= 0 }
            ?: categoryLabels.indexOf("Todo").coerceAtLeast(0))

        // Joins title and body with a line break, the reverse of the split in saveTask; title
        // "Milk" with body "2 litres" shows as "Milk\n2 litres".
        taskText.setText(task?.let { current ->
            if (current.body.isEmpty()) current.title else "${current.title}\n${current.body}"
        }.orEmpty())
        findViewById<Button>(R.id.cancel_task_button).setOnClickListener { finish() }
        findViewById<Button>(R.id.save_task_button).setOnClickListener { saveTask() }
    }

    private fun saveTask() {
        val record = task ?: TaskRecord()
        val taskText = TasksStore.normalizeNewLines(taskText.text.toString())
        // The first line is the title, the rest is the body.
        val titleEnd = taskText.indexOf('\n')
        record.title = (if (titleEnd < 0) taskText else taskText.take(titleEnd)).trimEnd()
        record.body = if (titleEnd < 0) "" else taskText.substring(titleEnd + 1)
        record.category = (category.selectedItem?.toString()
            ?.takeUnless { it == getString(R.string.all_category_choice) }
            ?.let { TasksStore.normalizeCategory(it) }
            ?: "")
        store.save(record)
        // runCatching swallows a scheduling failure, so the result is still set and the screen
        // still closes.
        record.reminderAt?.let { dueAt ->
            if (record.reminderSet) runCatching { TaskReminderScheduler.schedule(this, record, dueAt) }
        }
        // An empty value saved here is skipped by the blank check in onCreate.
        getSharedPreferences(MainActivity.SYNC_PREFS, MODE_PRIVATE)
            .edit().putString(MainActivity.KEY_LAST_CATEGORY, record.category).apply()
        setResult(RESULT_OK)
        finish()
    }

    private fun categoryLabel(value: String): String =
        if (value == "Shopping") getString(R.string.shopping_list) else value

    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_CATEGORY = "task_category"
    }
}
