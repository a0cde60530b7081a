/*
 * Keeps to-do tasks in a local SQLite database, reading rows into TaskRecord objects and writing
 * local edits and incoming remote copies back. Both list readers normalize line endings and
 * categories as rows come out, and the lookups by id and by uid filter the full list in memory.
 * Local writes stamp UpdatedAt with the current time, while saveRemote keeps the caller's
 * timestamps. Operations that archive, trash or remove a task cancel its reminder through
 * TaskReminderScheduler before changing the row.
 */
package com.zalroria.newtodos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version is 4; databases created at older versions are brought forward by onUpgrade.
 */
class TasksStore(context: Context) : SQLiteOpenHelper(context, "tasks.db", null, 4) {
    /**
     * Kept as the application context so the reminder scheduler calls never hold on to an Activity
     * passed in.
     */
    private val appContext = context.applicationContext

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Tasks (Id INTEGER PRIMARY KEY AUTOINCREMENT, Uid TEXT NOT NULL UNIQUE, Title TEXT NOT NULL, Body TEXT NOT NULL, Category TEXT NOT NULL DEFAULT '', IsDeleted INTEGER NOT NULL DEFAULT 0, CreatedAt INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL, IsCompleted INTEGER NOT NULL DEFAULT 0, ReminderAt INTEGER NULL, IsReminderSet INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE)")
    }

    /**
     * Each step is guarded by the old version alone, so a database at version 2 runs the version-3
     * and version-4 steps in that order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE Tasks ADD COLUMN IsCompleted INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Tasks ADD COLUMN ReminderAt INTEGER NULL")
            db.execSQL("ALTER TABLE Tasks ADD COLUMN IsReminderSet INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) db.execSQL("UPDATE Tasks SET Category='Todo' WHERE Category COLLATE NOCASE NOT IN ('', 'Loop', 'Todo', 'Shopping', 'Archived')")
    }

    /**
     * Picks one of three filters: with a category, rows in that category whose IsDeleted matches
     * deleted; with deleted alone, every trashed row; otherwise active rows outside "Archived".
     */
    fun getTasks(deleted: Boolean = false, category: String? = null): List<TaskRecord> {
        val filterByCategory = !category.isNullOrBlank()
        val selection = when {
            // Category=? compares case-sensitively, so it only matches rows stored in the
            // normalized spelling.
            filterByCategory -> "IsDeleted=? AND Category=?"
            deleted -> "IsDeleted=1"
            else -> "IsDeleted=0 AND Category COLLATE NOCASE<>'Archived'"
        }
        // The category argument is normalized first, so "shopping list" queries "Shopping". The
        // other selections carry literal values and need no arguments.
        val args = if (filterByCategory) arrayOf(if (deleted) "1" else "0", normalizeCategory(category)) else emptyArray()
        val list = ArrayList<TaskRecord>()
        // Incomplete tasks come first, and within each group the most recently updated come first.
        readableDatabase.query("Tasks", null, selection, args, null, null, "IsCompleted ASC, UpdatedAt DESC").use { c ->
            while (c.moveToNext()) {
                list.add(TaskRecord(
                    c.getLong(c.getColumnIndexOrThrow("Id")),
                    c.getString(c.getColumnIndexOrThrow("Uid")),
                    normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Title"))),
                    normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Body"))),
                    normalizeCategory(c.getString(c.getColumnIndexOrThrow("Category"))),
                    c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0,
                    c.getLong(c.getColumnIndexOrThrow("CreatedAt")),
                    c.getLong(c.getColumnIndexOrThrow("UpdatedAt")),
                    c.getInt(c.getColumnIndexOrThrow("IsCompleted")) != 0,
                    c.getColumnIndexOrThrow("ReminderAt").let { i -> if (c.isNull(i)) null else c.getLong(i) },
                    c.getInt(c.getColumnIndexOrThrow("IsReminderSet")) != 0
                ))
            }
        }
        return list
    }

    /**
     * Same mapping as getTasks but with no filter, so trashed and archived rows are included.
     */
    fun getAllIncludingTrash(): List<TaskRecord> {
        val list = ArrayList<TaskRecord>()
        readableDatabase.query("Tasks", null, null, null, null, null, "IsCompleted ASC, UpdatedAt DESC").use { c ->
            while (c.moveToNext()) {
                list.add(TaskRecord(
                    c.getLong(c.getColumnIndexOrThrow("Id")),
                    c.getString(c.getColumnIndexOrThrow("Uid")),
                    normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Title"))),
                    normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Body"))),
                    normalizeCategory(c.getString(c.getColumnIndexOrThrow("Category"))),
                    c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0,
                    c.getLong(c.getColumnIndexOrThrow("CreatedAt")),
                    c.getLong(c.getColumnIndexOrThrow("UpdatedAt")),
                    c.getInt(c.getColumnIndexOrThrow("IsCompleted")) != 0,
                    c.getColumnIndexOrThrow("ReminderAt").let { i -> if (c.isNull(i)) null else c.getLong(i) },
                    c.getInt(c.getColumnIndexOrThrow("IsReminderSet")) != 0
                ))
            }
        }
        return list
    }

    /**
     * Returns a fixed list and does not read the Categories table.
     */
    fun getCategories(includeArchived: Boolean = true): List<String> =
        if (includeArchived) listOf("Loop", "Todo", "Shopping", "Archived") else listOf("Loop", "Todo", "Shopping")

    /**
     * Loads every row and scans it, so the cost grows with the table; it returns null when no row
     * has that id.
     */
    fun getTaskById(id: Long): TaskRecord? = getAllIncludingTrash().firstOrNull { it.id == id }

    fun addCategory(value: String) {
        val category = normalizeCategory(value)
        // INSERT OR IGNORE on the NOCASE key skips a name already present in any letter case.
        if (category.isNotBlank()) writableDatabase.execSQL("INSERT OR IGNORE INTO Categories(Name) VALUES(?)", arrayOf(category))
    }

    /**
     * One transaction covers cancelling reminders, trashing the category's active tasks with their
     * category and reminder flag cleared, and dropping the category row. value is not normalized,
     * but every comparison is case-insensitive.
     */
    fun deleteCategory(value: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            readableDatabase.rawQuery("SELECT Id FROM Tasks WHERE Category=? COLLATE NOCASE AND IsDeleted=0", arrayOf(value)).use {
                while (it.moveToNext()) TaskReminderScheduler.cancel(appContext, it.getLong(0))
            }
            // Tasks already in the trash keep their category, because IsDeleted=0 limits the
            // update.
            db.execSQL("UPDATE Tasks SET IsDeleted=1,Category='',IsReminderSet=0,UpdatedAt=? WHERE Category=? COLLATE NOCASE AND IsDeleted=0", arrayOf(System.currentTimeMillis(), value))
            db.delete("Categories", "Name=?", arrayOf(value))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Uid is UNIQUE, so at most one row can match.
     */
    fun findByUid(uid: String) = getAllIncludingTrash().firstOrNull { it.uid == uid }

    /**
     * Mutates the passed task in place: normalized text and category, a fresh updatedAt, and, for
     * a new row, the id SQLite assigns.
     */
    fun save(task: TaskRecord) {
        task.title = normalizeNewLines(task.title)
        task.body = normalizeNewLines(task.body)
        task.category = normalizeCategory(task.category)
        if (task.category.isNotBlank()) addCategory(task.category)
        task.updatedAt = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("Uid", task.uid)
            put("Title", task.title)
            put("Body", task.body)
            put("Category", task.category)
            put("IsDeleted", if (task.deleted) 1 else 0)
            put("CreatedAt", task.createdAt)
            put("UpdatedAt", task.updatedAt)
            put("IsCompleted", if (task.completed) 1 else 0)
            if (task.reminderAt == null) putNull("ReminderAt") else put("ReminderAt", task.reminderAt)
            // A deleted task is never stored with an active reminder flag.
            put("IsReminderSet", if (task.reminderSet && !task.deleted) 1 else 0)
        }
        // An id of 0 marks an unsaved task; insertOrThrow throws if its Uid already exists.
        if (task.id == 0L) task.id = writableDatabase.insertOrThrow("Tasks", null, values)
        else writableDatabase.update("Tasks", values, "Id=?", arrayOf(task.id.toString()))
    }

    /**
     * Keeps the incoming UpdatedAt. CONFLICT_REPLACE deletes any row clashing on Id or Uid before
     * inserting, so a remote copy with the same Uid replaces the local row. Without an id, SQLite
     * assigns a new one, which is not written back to task.
     */
    fun saveRemote(task: TaskRecord) {
        task.category = normalizeCategory(task.category)
        if (task.category.isNotBlank()) addCategory(task.category)
        val values = ContentValues().apply {
            if (task.id > 0) put("Id", task.id)
            put("Uid", task.uid)
            put("Title", normalizeNewLines(task.title))
            put("Body", normalizeNewLines(task.body))
            put("Category", task.category)
            put("IsDeleted", if (task.deleted) 1 else 0)
            put("CreatedAt", task.createdAt)
            put("UpdatedAt", task.updatedAt)
            put("IsCompleted", if (task.completed) 1 else 0)
            if (task.reminderAt == null) putNull("ReminderAt") else put("ReminderAt", task.reminderAt)
            put("IsReminderSet", if (task.reminderSet && !task.deleted) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("Tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * These setters stamp UpdatedAt but do not schedule or cancel any reminder themselves.
     */
    fun setCompleted(id: Long, completed: Boolean) = writableDatabase.execSQL("UPDATE Tasks SET IsCompleted=?,UpdatedAt=? WHERE Id=?", arrayOf(if (completed) 1L else 0L, System.currentTimeMillis(), id))
    fun setReminder(id: Long, reminderAt: Long?, enabled: Boolean) = writableDatabase.execSQL("UPDATE Tasks SET ReminderAt=?,IsReminderSet=?,UpdatedAt=? WHERE Id=?", arrayOf(reminderAt, if (enabled) 1L else 0L, System.currentTimeMillis(), id))
    /**
     * The reminder is cancelled even when the row is already in the trash, where the IsDeleted=0
     * guard leaves it unchanged.
     */
    fun archive(id: Long) { TaskReminderScheduler.cancel(appContext, id); writableDatabase.execSQL("UPDATE Tasks SET Category='Archived',IsReminderSet=0,UpdatedAt=? WHERE Id=? AND IsDeleted=0", arrayOf(System.currentTimeMillis(), id)) }
    fun moveToTrash(id: Long) { TaskReminderScheduler.cancel(appContext, id); writableDatabase.execSQL("UPDATE Tasks SET IsDeleted=1,IsReminderSet=0,UpdatedAt=? WHERE Id=?", arrayOf(System.currentTimeMillis(), id)) }
    /**
     * IsReminderSet is not turned back on, so a reminder cleared by moveToTrash stays off after a
     * restore.
     */
    fun restore(id: Long) = writableDatabase.execSQL("UPDATE Tasks SET IsDeleted=0,UpdatedAt=? WHERE Id=?", arrayOf(System.currentTimeMillis(), id))
    fun deleteForever(id: Long) { TaskReminderScheduler.cancel(appContext, id); writableDatabase.delete("Tasks", "Id=?", arrayOf(id.toString())) }
    /**
     * Reminders for every trashed id are cancelled before those rows are deleted.
     */
    fun emptyTrash() { readableDatabase.rawQuery("SELECT Id FROM Tasks WHERE IsDeleted=1", null).use { while (it.moveToNext()) TaskReminderScheduler.cancel(appContext, it.getLong(0)) }; writableDatabase.delete("Tasks", "IsDeleted=1", null) }

    companion object {
        /**
         * "\r\n" is replaced before lone '\r' so a Windows line break becomes one newline rather
         * than two; "a\r\nb\rc" becomes "a\nb\nc".
         */
        fun normalizeNewLines(value: String?) = (value ?: "").replace("\r\n", "\n").replace('\r', '\n')

        // Unknown non-blank categories fall back to "Todo".
        fun normalizeCategory(value: String?): String = when {
            value.isNullOrBlank() -> ""
            value.equals("Loop", true) -> "Loop"
            value.equals("Todo", true) -> "Todo"
            // "Shopping list" in any letter case is folded into "Shopping".
            value.equals("Shopping", true) || value.equals("Shopping list", true) -> "Shopping"
            value.equals("Archived", true) -> "Archived"
            else -> "Todo"
        }
    }
}
