/*
 * Starts the main activity and checks its first screen: the task list's first row must show the
 * empty-list message, and the new-task button must be visible.
 */
package com.zalroria.newtodos

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheTaskList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.tasks_container)
        // Measuring and laying out the list by hand makes the RecyclerView create its rows, so
        // getChildAt(0) returns a view rather than null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(activity.getString(R.string.tasks_empty), (list.getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.new_task_button).visibility)
    }
}
