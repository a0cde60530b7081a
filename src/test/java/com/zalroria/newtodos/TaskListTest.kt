/*
 * Covers the main task list: ordering, the category filter and how it is remembered across
 * restarts, new-task and edit flows through TaskEditorActivity, row actions, and the trash view.
 * Tasks are seeded through saveRemote with explicit update times. Each test checks both what the
 * list shows and what TasksStore holds. Editors are built from the intent the main activity or
 * application last started, so they open with the same extras that a tap would give.
 */
package com.zalroria.newtodos

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.zalroria.newtodos.TestScreens.action
import com.zalroria.newtodos.TestScreens.answer
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.part
import com.zalroria.newtodos.TestScreens.rows
import com.zalroria.newtodos.TestScreens.select
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.TestScreens.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    private val store by lazy { TasksStore(app) }

    /**
     * Seeds with a fixed updatedAt so the ordering is predictable, then returns the stored copy,
     * which carries the id the store assigned.
     */
    private fun task(title: String, category: String, updatedAt: Long, completed: Boolean = false, deleted: Boolean = false) =
        TaskRecord(title = title, category = category, updatedAt = updatedAt, completed = completed, deleted = deleted)
            .let { store.saveRemote(it); store.findByUid(it.uid)!! }

    /**
     * Searches live and trashed tasks alike; single fails if the title is not unique.
     */
    private fun stored(title: String) = store.getAllIncludingTrash().single { it.title == title }

    /**
     * Picks the one row whose first part shows the given title.
     */
    private fun row(main: MainActivity, title: String) = rows(main).single { (part(it, 0) as android.widget.TextView).text == title }

    private fun openEditor(main: MainActivity) =
        Robolectric.buildActivity(TaskEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

    @Test
    fun listsNewestIncompleteFirstFiltersAndRemembersTheCategory() {
        // Incomplete tasks come newest first (milk at 3000 before call at 1000), completed ones
        // after them. Archived tasks are left out of the all-categories view.
        task("milk", "Shopping", 3000)
        task("call", "Todo", 1000)
        task("old report", "Todo", 5000, completed = true)
        task("boxed", "Archived", 4000)
        var main = startMain()
        assertEquals(listOf("milk", "call", "old report"), titles(main))

        select(main, R.id.category_filter, string(R.string.shopping_list))
        assertEquals(listOf("milk"), titles(main))
        // A fresh MainActivity reopens on the Shopping filter, so the choice survives a restart.
        main = startMain()
        assertEquals(string(R.string.shopping_list), main.findViewById<android.widget.Spinner>(R.id.category_filter).selectedItem)
        assertEquals(listOf("milk"), titles(main))

        // Archived is listed only when chosen explicitly. A category with no tasks shows the
        // empty-list message as its only row.
        select(main, R.id.category_filter, "Archived")
        assertEquals(listOf("boxed"), titles(main))
        select(main, R.id.category_filter, "Loop")
        assertEquals(listOf(string(R.string.tasks_empty)), titles(main))
    }

    @Test
    fun newTaskButtonHidesWhileArchivedIsFiltered() {
        val main = startMain()
        val newTask = main.findViewById<View>(R.id.new_task_button)
        // The new-task button hides while Archived is filtered and returns with all categories.
        select(main, R.id.category_filter, "Archived")
        assertEquals(View.GONE, newTask.visibility)
        select(main, R.id.category_filter, string(R.string.all_categories))
        assertEquals(View.VISIBLE, newTask.visibility)
    }

    @Test
    fun newTaskTakesTheFilteredCategoryAndEditSplitsTitleFromBody() {
        val main = startMain()
        select(main, R.id.category_filter, string(R.string.shopping_list))
        main.findViewById<View>(R.id.new_task_button).performClick()
        var editor = openEditor(main)
        // The editor opens on the category that is currently filtered.
        assertEquals(string(R.string.shopping_list), editor.findViewById<Spinner>(R.id.task_category).selectedItem)
        // The first line becomes the title with trailing spaces trimmed, and the rest becomes the
        // body: this text is stored as title Eggs and body "six\nfree range".
        editor.findViewById<EditText>(R.id.task_body).setText("Eggs \nsix\nfree range")
        editor.findViewById<View>(R.id.save_task_button).performClick()
        assertTrue(editor.isFinishing)
        val saved = store.getTasks().single()
        assertEquals(listOf("Eggs", "six\nfree range", "Shopping"), listOf(saved.title, saved.body, saved.category))

        // Tapping a row's title opens the editor. The started intent is kept so that the editor
        // can be built twice from it.
        part(row(startMain().also { select(it, R.id.category_filter, string(R.string.all_categories)) }, "Eggs"), 0).performClick()
        val rowsMain = shadowOf(app).nextStartedActivity
        editor = Robolectric.buildActivity(TaskEditorActivity::class.java, rowsMain).setup().get()
        val text = editor.findViewById<EditText>(R.id.task_body)
        // The editor shows title and body joined by a newline.
        assertEquals("Eggs\nsix\nfree range", text.text.toString())
        text.setText("Bread")
        editor.findViewById<View>(R.id.cancel_task_button).performClick()
        // Cancel discards the edit, so the stored task still equals the saved one.
        assertEquals(saved, store.getTasks().single())

        editor = Robolectric.buildActivity(TaskEditorActivity::class.java, rowsMain).setup().get()
        editor.findViewById<EditText>(R.id.task_body).setText("Bread\nwhole grain")
        editor.findViewById<View>(R.id.save_task_button).performClick()
        val edited = store.getTasks().single()
        // Saving an existing task keeps its id and category.
        assertEquals(listOf(saved.id, "Bread", "whole grain", "Shopping"), listOf(edited.id, edited.title, edited.body, edited.category))
    }

    @Test
    fun rowActionsCompleteArchiveAndTrash() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The copy returned by task is changed and saved again so the reminder fields persist. The
        // alarm is then scheduled directly instead of through the UI.
        val pay = task("pay", "Todo", 2000).apply { reminderAt = System.currentTimeMillis() + 3_600_000; reminderSet = true }
        store.saveRemote(pay)
        TaskReminderScheduler.schedule(app, pay, pay.reminderAt!!)
        task("walk", "Loop", 1000)
        val main = startMain()

        (action(row(main, "walk"), string(R.string.completed)) as android.widget.CheckBox).performClick()
        // Completing keeps walk in the list, placed after the incomplete pay.
        assertTrue(stored("walk").completed)
        assertEquals(listOf("pay", "walk"), TestScreens.titles(main))

        // Archiving cancels the reminder and its alarm and drops the task from this view.
        action(row(main, "pay"), string(R.string.archive)).performClick()
        assertEquals("Archived", stored("pay").category)
        assertFalse(stored("pay").reminderSet)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(listOf("walk"), TestScreens.titles(main))

        action(row(main, "walk"), string(R.string.move_to_trash)).performClick()
        assertTrue(stored("walk").deleted)
        assertEquals(listOf(string(R.string.tasks_empty)), TestScreens.titles(main))
    }

    @Test
    fun trashRestoresDeletesAndEmptiesAfterConfirmingAndBackLeavesIt() {
        task("kept", "Todo", 1000)
        // Update times 5000, 4999 and 4998 give the trash list this order, newest first.
        listOf("back again", "gone", "swept").forEachIndexed { i, title -> task(title, "Todo", 5000L - i, deleted = true) }
        val main = startMain()
        main.findViewById<View>(R.id.trash_button).performClick()
        assertEquals(listOf("back again", "gone", "swept"), TestScreens.titles(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.category_filter).visibility)
        val emptyTrash = main.findViewById<View>(R.id.empty_trash_button)
        assertTrue(emptyTrash.isShown && emptyTrash.isEnabled)

        action(row(main, "back again"), string(R.string.restore)).performClick()
        assertFalse(stored("back again").deleted)
        action(row(main, "gone"), string(R.string.delete_forever)).performClick()
        // Declining the confirmation keeps the task in the trash.
        answer(null, android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("gone", "swept"), TestScreens.titles(main))
        action(row(main, "gone"), string(R.string.delete_forever)).performClick()
        answer(null)
        assertEquals(listOf("swept"), TestScreens.titles(main))
        // Emptying the trash removes every trashed task for good and disables the button.
        emptyTrash.performClick()
        answer(null)
        assertEquals(listOf("back again", "kept"), store.getAllIncludingTrash().map { it.title })
        assertEquals(listOf(string(R.string.trash_empty)), TestScreens.titles(main))
        assertFalse(emptyTrash.isEnabled)

        // The header's back button and system back both return to the list instead of closing the
        // activity.
        main.findViewById<View>(R.id.trash_back_button).performClick()
        assertEquals(listOf("back again", "kept"), TestScreens.titles(main))
        main.findViewById<View>(R.id.trash_button).performClick()
        @Suppress("DEPRECATION") main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.category_filter).visibility)
        assertEquals(listOf("back again", "kept"), TestScreens.titles(main))
    }
}
