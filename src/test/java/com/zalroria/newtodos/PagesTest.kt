/*
 * Checks the secondary screens reached from the main activity's menu and the bundled path picker
 * under Robolectric. The open helper clicks a menu item, reads the intent that the main activity
 * started, and builds the named activity class with that same intent, so each page gets the extras
 * the menu put there. The picker test builds a real folder tree in a temporary directory. It then
 * drives the picker's up, select and list-click controls and reads the chosen path back from the
 * result intent.
 */
package com.zalroria.newtodos

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.zalroria.legacypathpicker.LegacyPathPicker
import com.zalroria.legacypathpicker.PathPickerActivity
import com.zalroria.legacypathpicker.R as Lpp
import com.zalroria.newtodos.TestScreens.app
import com.zalroria.newtodos.TestScreens.startMain
import com.zalroria.newtodos.TestScreens.string
import com.zalroria.newtodos.databinding.ActivityCategoriesBinding
import com.zalroria.newtodos.databinding.ActivityMainBinding
import com.zalroria.newtodos.databinding.ActivitySettingsBinding
import com.zalroria.newtodos.databinding.ActivityTaskEditorBinding
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Gathers the text of every TextView under a view, so each page is checked by its visible
     * strings rather than by view ids.
     */
    private fun texts(view: View) = TestScreens.all(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun open(main: MainActivity, item: Int): Activity {
        shadowOf(main).clickMenuItem(item)
        // peekNextStartedActivity reads the component without consuming the intent, and
        // nextStartedActivity then consumes the same intent, so a later call to open sees only the
        // next start.
        return Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(
            shadowOf(main).peekNextStartedActivity().component!!.className).asSubclass(Activity::class.java),
            shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun informationAndHelpOpenFromTheMenuAndEveryBindingInflates() {
        val main = startMain()
        val information = texts(open(main, R.id.nav_information).window.decorView)
        // The version and build-date lines are formatted with the BuildConfig values, so these
        // checks follow whatever the build writes there.
        assertTrue(information.containsAll(listOf(string(R.string.information), string(R.string.app_name),
            string(R.string.app_version, BuildConfig.VERSION_NAME), string(R.string.build_date, BuildConfig.BUILD_DATE))))
        val help = texts(open(main, R.id.nav_help).window.decorView)
        assertTrue(help.containsAll(listOf(string(R.string.help), string(R.string.task_title_first_line))))

        // Inflating each generated binding directly checks that every layout resolves its view ids
        // without starting that screen.
        val inflater = main.layoutInflater
        assertTrue(ActivityMainBinding.inflate(inflater).tasksContainer.id == R.id.tasks_container)
        assertTrue(ActivityTaskEditorBinding.inflate(inflater).taskBody.id == R.id.task_body)
        assertTrue(ActivitySettingsBinding.inflate(inflater).settingsToolbar.id == R.id.settings_toolbar)
        assertTrue(ActivityCategoriesBinding.inflate(inflater).categoryList.id == R.id.category_list)
    }

    private fun picker(intent: android.content.Intent) = Robolectric.buildActivity(
        PathPickerActivity::class.java, intent).setup().get()

    /**
     * Reads the entries through the adapter rather than through child views, so the result does
     * not depend on the list having been laid out.
     */
    private fun entries(activity: Activity) = activity.findViewById<ListView>(Lpp.id.lpp_entries).let { list ->
        (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun legacyPickerBrowsesAndReturnsAFolderOrAJsonFile() {
        val root = Files.createTempDirectory("picker").toFile()
        val docs = File(root, "docs").apply { mkdirs() }
        File(docs, "backup.json").writeText("{}")
        File(docs, "notes.txt").writeText("")

        // docs holds only files and so counts as empty in folder mode. Going up to root lists docs
        // with a trailing slash, and selecting there returns root itself.
        var activity = picker(LegacyPathPicker.folderIntent(app, docs.absolutePath))
        assertEquals(string(Lpp.string.lpp_storage_empty_folder), activity.findViewById<TextView>(Lpp.id.lpp_status).text.toString())
        activity.findViewById<View>(Lpp.id.lpp_up).performClick()
        assertEquals(root.absolutePath, activity.findViewById<TextView>(Lpp.id.lpp_path).text.toString())
        assertEquals(listOf("docs/"), entries(activity))
        activity.findViewById<View>(Lpp.id.lpp_select).performClick()
        assertEquals(root.absolutePath, LegacyPathPicker.selectedPath(shadowOf(activity).resultIntent))

        // In file mode with the json filter, the first item click enters docs, whose listing
        // leaves out notes.txt. The second click picks backup.json and finishes the picker.
        activity = picker(LegacyPathPicker.fileIntent(app, root.absolutePath, arrayOf("json")))
        activity.findViewById<ListView>(Lpp.id.lpp_entries).performItemClick(null, 0, 0)
        assertEquals(listOf("backup.json"), entries(activity))
        activity.findViewById<ListView>(Lpp.id.lpp_entries).performItemClick(null, 0, 0)
        assertEquals(File(docs, "backup.json").absolutePath, LegacyPathPicker.selectedPath(shadowOf(activity).resultIntent))
        assertTrue(activity.isFinishing)
    }
}
