/*
 * Handles reminder broadcasts. A fired alarm becomes a notification. A boot or restore broadcast
 * re-registers alarms for every stored, non-deleted task that has a reminder set and a reminder
 * time.
 */
package com.zalroria.newtodos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TaskReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            TaskReminderScheduler.ACTION_NOTIFY -> {
                // Missing extras fall back to id 0 and empty strings, and a blank title gets a
                // default heading.
                TaskReminderScheduler.showNotification(
                    context,
                    intent.getLongExtra("task_id", 0L),
                    intent.getStringExtra("task_title").orEmpty(),
                    intent.getStringExtra("task_body").orEmpty()
                )
            }
            Intent.ACTION_BOOT_COMPLETED, TaskReminderScheduler.ACTION_RESTORE -> {
                val store = TasksStore(context)
                // The runCatching below stops one failed schedule call, such as one lacking
                // exact-alarm permission, from ending the loop.
                store.getAllIncludingTrash()
                    .filter { !it.deleted && it.reminderSet && it.reminderAt != null }
                    .forEach { task ->
                        runCatching { TaskReminderScheduler.schedule(context, task, task.reminderAt!!) }
                    }
            }
        }
    }
}
