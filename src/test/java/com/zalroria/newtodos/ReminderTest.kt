/*
 * Drives task reminders end to end: the row's reminder button and dialog on the main screen, the
 * alarm they schedule, and the broadcast receiver that re-arms alarms after boot and posts the
 * notification. Each test reads its results from the shared TasksStore and the shadow
 * AlarmManager, so the UI steps are checked against the stored state. Notification permission and
 * exact-alarm scheduling are granted before every test.
 */
package com.zalroria.newtodos

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.zalroria.newtodos.TestScreens.action
import com.zalroria.newtodos.TestScreens.answer
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.dialog
import com.zalroria.newtodos.TestScreens.idle
import com.zalroria.newtodos.TestScreens.part
import com.zalroria.newtodos.TestScreens.rows
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Both are lazy, so they are built on first use inside a test, once Robolectric has set up the
     * application.
     */
    private val store by lazy { TasksStore(app) }
    private val alarms by lazy { shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager) }

    @Before
    fun allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Looks in the only row for the action with the given label; single fails the test unless the
     * list holds exactly one row.
     */
    private fun reminderButton(main: MainActivity, label: Int) = action(rows(main).single(), string(label))

    @Test
    fun setsRefusesAPastTimeAndStopsAReminder() {
        store.save(TaskRecord(title = "dentist", category = "Todo"))
        val main = startMain()
        reminderButton(main, R.string.set_reminder).performClick()
        // Accepting the dialog unchanged takes its default date and time, which the assertions
        // below expect to lie in the future.
        answer(null)
        val task = store.getTasks().single()
        assertTrue(task.reminderSet)
        assertTrue(task.reminderAt!! > System.currentTimeMillis())
        // The stored reminder time and the scheduled alarm's trigger time must agree to the
        // millisecond.
        assertEquals(task.reminderAt, alarms.nextScheduledAlarm!!.triggerAtTime)
        assertTrue((part(rows(main).single(), 2) as TextView).text.contains("Reminder "))

        // Stopping clears the stored flag and cancels the alarm, leaving no alarm scheduled at
        // all.
        reminderButton(main, R.string.stop_reminder).performClick()
        answer(null)
        assertFalse(store.getTasks().single().reminderSet)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Midnight today has always passed; the default time can fall on tomorrow, so today is chosen too.
        reminderButton(main, R.string.set_reminder).performClick()
        val reminderDialog = dialog() as androidx.appcompat.app.AlertDialog
        // The dialog's own view holds the date button, then the time button.
        val (dateButton, timeButton) = TestScreens.all(reminderDialog.window!!.decorView).filterIsInstance<android.widget.Button>()
        dateButton.performClick()
        val today = java.util.Calendar.getInstance()
        (dialog() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the value passes
            // through unchanged.
            updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        timeButton.performClick()
        (dialog() as TimePickerDialog).apply { updateTime(0, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        reminderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Midnight today is refused with an explanatory dialog, and neither the stored task nor
        // the alarm list changes.
        assertEquals(string(R.string.reminder_future_message), dialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(store.getTasks().single().reminderSet)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiverPostsTheNotificationAndReArmsRemindersAfterBoot() {
        // One minute ahead, so the re-armed alarm lies in the future.
        val due = System.currentTimeMillis() + 60_000
        store.save(TaskRecord(title = "call mum", category = "Todo", reminderAt = due, reminderSet = true))
        // A trashed task with a reminder set is not re-armed, which is why exactly one alarm is
        // expected after boot.
        store.save(TaskRecord(title = "binned", category = "Todo", reminderAt = due, reminderSet = true, deleted = true))
        val receiver = TaskReminderReceiver()
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(due, alarms.nextScheduledAlarm!!.triggerAtTime)

        val id = store.getTasks().single().id
        receiver.onReceive(app, Intent(TaskReminderScheduler.ACTION_NOTIFY)
            .putExtra("task_id", id).putExtra("task_title", "call mum").putExtra("task_body", "about Sunday"))
        // The notification is looked up under the task id narrowed to Int, and its title and text
        // come from the intent's extras.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id.toInt())
        assertEquals("call mum", shadowOf(posted).contentTitle)
        assertEquals("about Sunday", shadowOf(posted).contentText)
    }
}
