/*
 * Writes and reads a JSON backup of tasks and categories. export gathers the categories and all
 * tasks, trashed ones included, into one object tagged with a format name and version 1, and
 * writes it indented as UTF-8. importJson checks those tags, adds the listed categories, then
 * merges each task by uid, reusing the local id when that uid already exists, and brings the
 * reminder alarms in line with the imported state. It returns how many tasks it saved.
 */
package com.zalroria.newtodos

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

object TaskJsonBackup {
    private const val FORMAT = "zalroria.todos"

    fun export(context: Context, output: OutputStream) {
        val store = TasksStore(context)
        val root = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("categories", JSONArray().apply {
                store.getCategories().forEach { put(it) }
            })
            .put("tasks", JSONArray().apply {
                store.getAllIncludingTrash().forEach { task ->
                    put(JSONObject()
                        .put("uid", task.uid)
                        .put("title", task.title)
                        .put("body", task.body)
                        .put("category", task.category)
                        .put("deleted", task.deleted)
                        .put("createdAt", task.createdAt)
                        .put("updatedAt", task.updatedAt)
                        .put("completed", task.completed)
                        .put("reminderAt", task.reminderAt ?: JSONObject.NULL)
                        .put("reminderSet", task.reminderSet))
                }
            })
        OutputStreamWriter(output, Charsets.UTF_8).use { it.write(root.toString(2)) }
    }

    fun importJson(context: Context, input: InputStream): Int {
        // The whole stream is read into memory; use closes the reader and with it the input.
        val root = JSONObject(InputStreamReader(input, Charsets.UTF_8).use { it.readText() })
        // The older "zalroria.tasks" format name is accepted as well.
        val isLegacyInternalFormat = root.optString("format") == "zalroria.tasks"
        // require throws IllegalArgumentException carrying the localized message, and nothing is
        // written to the store until both checks pass.
        require(root.optString("format") == FORMAT || isLegacyInternalFormat) {
            context.getString(R.string.backup_invalid_format)
        }
        // A missing version reads as -1 and fails.
        require(root.optInt("version", -1) == 1) {
            context.getString(R.string.backup_unsupported_version)
        }
        val store = TasksStore(context)
        root.optJSONArray("categories")?.let { categories ->
            for (index in 0 until categories.length()) {
                categories.optString(index).trim().takeIf { it.isNotEmpty() }?.let(store::addCategory)
            }
        }
        var imported = 0
        // A missing tasks array imports nothing and returns 0.
        val tasks = root.optJSONArray("tasks") ?: JSONArray()
        for (index in 0 until tasks.length()) {
            // Entries that are not objects or have a blank uid are skipped and not counted.
            val json = tasks.optJSONObject(index) ?: continue
            val uid = json.optString("uid").trim().takeIf { it.isNotEmpty() } ?: continue
            val local = store.findByUid(uid)
            val now = System.currentTimeMillis()
            // isNull is true for a missing key as well as JSON null, and zero or negative times
            // also become null.
            val reminderAt = if (json.isNull("reminderAt")) null else
                json.optLong("reminderAt").takeIf { it > 0 }
            // The reminder stays set only when flagged, not deleted and still in the future; a
            // reminder one hour before now is imported with reminderSet false.
            val task = TaskRecord(
                id = local?.id ?: 0L,
                uid = uid,
                title = json.optString("title"),
                body = json.optString("body"),
                category = json.optString("category"),
                deleted = json.optBoolean("deleted", false),
                createdAt = json.optLong("createdAt", now),
                updatedAt = json.optLong("updatedAt", now),
                completed = json.optBoolean("completed", false),
                reminderAt = reminderAt,
                reminderSet = json.optBoolean("reminderSet", false) &&
                    !json.optBoolean("deleted", false) && reminderAt != null && reminderAt > now
            )
            // Cancels the local alarm when the imported task has a different time, no active
            // reminder, or is deleted.
            if (local?.reminderSet == true &&
                (local.reminderAt != task.reminderAt || !task.reminderSet || task.deleted)
            ) TaskReminderScheduler.cancel(context, local.id)
            store.saveRemote(task)
            if (task.reminderSet) {
                // On a scheduling failure the flag is cleared and the task saved again, so the
                // stored state matches the missing alarm.
                try { TaskReminderScheduler.schedule(context, task, requireNotNull(task.reminderAt)) }
                catch (_: Exception) { task.reminderSet = false; store.saveRemote(task) }
            }
            imported++
        }
        return imported
    }
}
