package com.zalroria.newtodos

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the app's screens under Robolectric the way a user would. */
object TestScreens {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Lays the window out, so the list and spinners show what they hold. */
    fun layout(activity: Activity) {
        idle()
        val decor = activity.window.decorView
        decor.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 6000)
        idle()
    }

    /** The rows of the task list; a task card's views are title, body, metadata, actions. */
    fun rows(activity: Activity): List<View> {
        layout(activity)
        val list = activity.findViewById<RecyclerView>(R.id.tasks_container)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun titles(activity: Activity) = rows(activity).map { row ->
        ((row.tag as? Array<*>)?.get(0) as? TextView ?: row as TextView).text.toString()
    }

    fun part(row: View, index: Int) = (row.tag as Array<*>)[index] as View

    /** The action button of a row, found by its label or content description. */
    fun action(row: View, label: String): View {
        val actions = part(row, 3) as LinearLayout
        return (0 until actions.childCount).map { actions.getChildAt(it) }
            .first { it.contentDescription == label || (it as? TextView)?.text == label }
    }

    fun select(activity: Activity, spinnerId: Int, label: String) {
        val spinner = activity.findViewById<Spinner>(spinnerId)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        layout(activity)
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Types into the latest dialog's text field (when it has one) and presses a button. */
    fun answer(text: String?, button: Int = DialogInterface.BUTTON_POSITIVE) {
        val dialog = dialog() as AlertDialog
        if (text != null) all(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(button).performClick()
        idle()
    }

    /** The view and all views below it, in layout order. */
    fun all(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)
}
