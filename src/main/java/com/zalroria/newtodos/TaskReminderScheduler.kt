/*
 * Registers, cancels and displays task reminder alarms. schedule hands AlarmManager a broadcast
 * PendingIntent aimed at TaskReminderReceiver, which calls showNotification when the alarm fires.
 * The request code and the notification id both come from the task id, so cancel can rebuild a
 * matching PendingIntent, drop the alarm and dismiss any shown notification.
 */
package com.zalroria.newtodos

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object TaskReminderScheduler {
    const val ACTION_NOTIFY = "com.zalroria.newtodos.TASK_REMINDER"
    const val ACTION_RESTORE = "com.zalroria.newtodos.RESTORE_TASK_REMINDERS"
    private const val CHANNEL_ID = "todo_reminders"

    fun schedule(context: Context, task: TaskRecord, atMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // On API 31 and later, without exact-alarm permission, this throws IllegalStateException,
        // so callers such as the restore loop must catch it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            throw IllegalStateException("Exact alarm permission is required to schedule Todo reminders.")
        }
        val pendingIntent = pendingIntent(context, task.id, task.title, task.body)
        // setExactAndAllowWhileIdle also fires during Doze, and older API levels fall back to
        // setExact and then to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        }
    }

    fun cancel(context: Context, taskId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Blank extras still match, since PendingIntent lookup ignores extras and compares action,
        // data URI, component and request code.
        val pendingIntent = pendingIntent(context, taskId, "", "")
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself stops later lookups from returning the stale one.
        pendingIntent.cancel()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(taskId.toInt())
    }

    private fun pendingIntent(context: Context, taskId: Long, title: String, body: String): PendingIntent {
        val intent = Intent(context, TaskReminderReceiver::class.java).apply {
            action = ACTION_NOTIFY
            // The per-task data URI keeps intents distinct even when the taskId.toInt() request
            // codes of large ids collide.
            data = Uri.parse("tasks-reminder://task/$taskId")
            putExtra("task_id", taskId)
            putExtra("task_title", title)
            putExtra("task_body", body)
        }
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent, so rescheduling
        // refreshes the title and body.
        return PendingIntent.getBroadcast(
            context,
            taskId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
    }

    fun showNotification(context: Context, taskId: Long, title: String, body: String) {
        // On API 33 and later, if POST_NOTIFICATIONS is not granted, the reminder is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Todo reminders",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title.ifBlank { "Todo reminder" })
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .build()
        // A repeat reminder for the same task replaces its earlier notification, and cancel
        // dismisses it by this id.
        manager.notify(taskId.toInt(), notification)
    }
}
