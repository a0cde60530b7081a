/*
 * Runs the main task screen. It lists tasks from TasksStore in a RecyclerView, filtered by a
 * category spinner or switched to a trash view, and sends every row action from TaskListAdapter
 * back into the store before drawing again. render() sets which controls show for the current
 * mode, then either rebuilds the spinner, which ends in renderTasks, or calls renderTasks
 * directly, so renderTasks is where the list is always refilled. Reminders pass through a
 * notification-permission step and an exact-alarm step, and pendingReminderTaskId carries the task
 * across that detour. Sync runs on a background executor and posts its status and a new render
 * back to the UI thread.
 */
package com.zalroria.newtodos

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import huynguyen.hlibs.android.dialog.LanguageSelectorDialog
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.min

class MainActivity : AppCompatActivity() {

    /**
     * One worker thread, so sync jobs run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Holds the sync credentials and the last chosen category.
     */
    private val prefs by lazy { getSharedPreferences(SYNC_PREFS, MODE_PRIVATE) }

    /**
     * These lateinit fields are set only after the biometric check in onCreate; if onCreate
     * returns early they stay unset, which is why onResume tests store.isInitialized.
     */
    private lateinit var store: TasksStore
    private lateinit var taskList: RecyclerView
    private lateinit var taskAdapter: TaskListAdapter
    private lateinit var categoryFilter: Spinner
    private lateinit var trashButton: MaterialButton
    private lateinit var backFromTrashButton: MaterialButton
    private lateinit var emptyTrashButton: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var status: TextView
    /**
     * Switches between the trash view and the normal list; every change to it is followed by
     * render().
     */
    private var showingTrash = false
    /**
     * True only while refreshCategories swaps the spinner adapter, so the selection listener
     * ignores events from that rebuild and does not overwrite the saved category.
     */
    private var categoriesLoading = false
    /**
     * Set only by the update-check callback and read in onPrepareOptionsMenu.
     */
    private var updateAvailable = false
    /**
     * Zero means no reminder is waiting; a positive id names a task whose reminder dialog should
     * reopen once a permission detour ends, and it is cleared before that reopen so it is handled
     * at most once.
     */
    private var pendingReminderTaskId: Long = 0

    private val isEnglish: Boolean
        get() = AppPreferences.isEnglish(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = application as? App
        // The lock screen comes first when biometrics are enabled and the App has not been
        // unlocked for this foreground session; a null App also fails the != true test. The extra
        // asks the lock screen to start this activity again after unlock, and finish() stops this
        // instance before any view is built.
        if (BiometricSupport.isEnabled(this) && app?.isBiometricUnlockedForForeground != true) {
            startActivity(
                Intent(this, BiometricLockActivity::class.java)
                    .putExtra("start_main_after_unlock", true)
            )
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        store = TasksStore(this)
        taskList = findViewById(R.id.tasks_container)
        // Completing, restoring and deleting only refill the list, while archiving and trashing
        // call render(), which also rebuilds the category spinner.
        taskAdapter = TaskListAdapter(
            this,
            onCompleted = { task, completed ->
                store.setCompleted(task.id, completed)
                renderTasks()
            },
            onReminder = { task -> showReminderDialog(task) },
            onEdit = { task -> openTaskEditor(task.id) },
            onArchive = { task ->
                store.archive(task.id)
                render()
            },
            onTrash = { task ->
                store.moveToTrash(task.id)
                render()
            },
            onRestore = { task ->
                store.restore(task.id)
                renderTasks()
            },
            onDelete = { task -> confirmDelete(task) },
            onUnlock = { category ->
                CategorySecurity.authenticate(this) {
                    (application as App).unlockCategory(category)
                    // Runs only after authentication succeeds; the App now reports the category as
                    // unlocked, so the adapter's isCategoryUnlocked answers differently on the
                    // next bind.
                    renderTasks()
                }
            },
            isCategoryUnlocked = { category -> (application as App).isCategoryUnlocked(category) }
        )
        taskList.layoutManager = LinearLayoutManager(this)
        taskList.adapter = taskAdapter
        categoryFilter = findViewById(R.id.category_filter)
        backFromTrashButton = findViewById(R.id.trash_back_button)
        trashButton = findViewById(R.id.trash_button)
        emptyTrashButton = findViewById(R.id.empty_trash_button)
        swipeRefresh = findViewById(R.id.tasks_swipe_refresh)
        status = findViewById(R.id.status_text)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // An empty title keeps the toolbar free of the activity label.
        supportActionBar?.title = ""

        findViewById<Button>(R.id.sync_button).setOnClickListener { quickSync() }
        swipeRefresh.setOnRefreshListener { syncFromSwipe() }

        findViewById<FloatingActionButton>(R.id.new_task_button).setOnClickListener {
            openTaskEditor()
        }

        trashButton.setOnClickListener {
            showingTrash = !showingTrash
            render()
        }
        backFromTrashButton.setOnClickListener {
            showingTrash = false
            render()
        }
        emptyTrashButton.setOnClickListener { confirmEmptyTrash() }

        categoryFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selections fired during a spinner rebuild or while the trash is showing are
                // ignored. The "all categories" label is saved as an empty string and any other
                // label is saved as displayed, so refreshCategories can look it up in the same
                // label list.
                if (!categoriesLoading && !showingTrash) {
                    val selectedCategory = categoryFilter.selectedItem as? String
                    if (selectedCategory != null) {
                        prefs.edit().putString(
                            KEY_LAST_CATEGORY,
                            if (selectedCategory == getString(R.string.all_categories)) "" else selectedCategory
                        ).apply()
                    }
                    renderTasks()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The first render fills the spinner and list; then the throttled update check may flag an
        // update.
        render()
        checkForAppUpdateIfDue()
    }

    /**
     * Called again after each invalidateOptionsMenu (onResume and the update callback). Titles are
     * re-read from resources, the account entry switches between profile and sign-in, and the
     * unlock entry shows only while some category is locked.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val updateItem = menu.findItem(R.id.nav_update)
        updateItem?.isVisible = updateAvailable
        updateItem?.title = getString(R.string.new_update)
        menu.findItem(R.id.nav_settings)?.title = getString(R.string.menu_settings)
        menu.findItem(R.id.nav_information)?.title = getString(R.string.menu_information)
        menu.findItem(R.id.nav_help)?.title = getString(R.string.menu_help)
        menu.findItem(R.id.nav_language)?.title = getString(R.string.menu_language)
        menu.findItem(R.id.nav_account)?.title = getString(
            if (OAuthService(this).isSignedIn()) R.string.profile else R.string.sign_in
        )
        menu.findItem(R.id.nav_unlock_categories)?.isVisible = CategorySecurity.lockedCategories(this).isNotEmpty()

        if (updateAvailable) {
            val updateTitle = SpannableStringBuilder(getString(R.string.new_update))
            ContextCompat.getDrawable(this, R.drawable.outline_upgrade_icon)?.let { updateIcon ->
                updateIcon.setBounds(0, 0, dp(18), dp(18))
                // The icon span covers the first characters of the title, up to three; min() keeps
                // the end inside shorter titles, so a two-character title gets a span from 0 to 2.
                updateTitle.setSpan(ImageSpan(updateIcon, ImageSpan.ALIGN_BASELINE), 0, min(3, updateTitle.length), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            menu.findItem(R.id.nav_update)?.title = updateTitle
            findViewById<View>(R.id.customOverflowButtonId)?.let { overflowView ->
                // The tag marks the overflow button so the badge is attached only once
                if (overflowView.getTag(R.id.customOverflowButtonId) != true) {
                    // A red badge offset by 4dp marks the overflow button while an update is
                    // available.
                    val badgeImage = BadgeDrawable.create(this).apply {
                        horizontalOffset = dp(4)
                        verticalOffset = dp(4)
                        isVisible = true
                        backgroundColor = Color.RED
                    }
                    BadgeUtils.attachBadgeDrawable(badgeImage, overflowView)
                    overflowView.setTag(R.id.customOverflowButtonId, true)
                }
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.navigation_menu, menu)

        return true
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding the menu picks up sign-in or lock changes made in other screens; categories
        // are rebuilt only when onCreate got past the biometric check and the trash is not
        // showing.
        invalidateOptionsMenu()
        if (::store.isInitialized && !showingTrash) {
            refreshCategories()
        }

        // Handles the return from exact-alarm settings on Android S and later: the pending id is
        // consumed here, and the dialog reopens only if exact alarms are now allowed; otherwise
        // the request is dropped.
        if (pendingReminderTaskId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val taskId = pendingReminderTaskId
            pendingReminderTaskId = 0
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            if (alarmManager.canScheduleExactAlarms()) {
                store.getTaskById(taskId)?.let { showReminderDialog(it) }
            }
        }
    }

    /**
     * Stops the sync executor from taking new work when the activity goes away.
     */
    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    @Deprecated("Use the platform permission result API")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending id is cleared whatever the result. An empty grantResults, as when the
        // request is cancelled, gives null from firstOrNull and counts as not granted.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            val taskId = pendingReminderTaskId
            pendingReminderTaskId = 0
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                store.getTaskById(taskId)?.let { showReminderDialog(it) }
            }
        }
    }

    @Deprecated("Override the legacy back callback to support Android 18+")
    override fun onBackPressed() {
        // In trash mode, back returns to the task list instead of closing the activity.
        if (showingTrash) {
            showingTrash = false
            render()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled branch returns true to consume the selection; openPage and openUpdatePage
        // return true for the same purpose.
        return when (item.itemId) {
            R.id.nav_language -> {
                LanguageSelectorDialog.show(supportFragmentManager)
                true
            }
            R.id.nav_update -> openUpdatePage()
            R.id.nav_account -> openPage(AccountActivity::class.java)
            R.id.nav_settings -> openPage(SettingsActivity::class.java)
            R.id.nav_information -> openPage(InformationActivity::class.java)
            R.id.nav_help -> openPage(HelpActivity::class.java)
            R.id.nav_unlock_categories -> {
                // A single authentication unlocks every locked category at once.
                CategorySecurity.authenticate(this) {
                    (application as App).unlockAllCategories()
                    renderTasks()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openPage(destination: Class<out Activity>): Boolean {
        startActivity(Intent(this, destination))
        return true
    }

    /**
     * Applies the trash/normal visibility rules, then refills the data: the normal view goes
     * through refreshCategories, which itself ends in renderTasks.
     */
    private fun render() {
        backFromTrashButton.visibility = if (showingTrash) View.VISIBLE else View.GONE
        findViewById<View>(R.id.sync_button).visibility = if (showingTrash) View.GONE else View.VISIBLE
        categoryFilter.visibility = if (showingTrash) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bottom_actions).visibility = if (showingTrash) View.VISIBLE else View.GONE
        emptyTrashButton.visibility = if (showingTrash) View.VISIBLE else View.GONE
        trashButton.visibility = if (showingTrash) View.GONE else View.VISIBLE

        if (!showingTrash) {
            refreshCategories()
        } else {
            renderTasks()
        }
    }

    /**
     * Rebuilds the spinner from the store's categories, with "all categories" first and the stored
     * "Shopping" shown under its localized label. The current selection is kept across the
     * rebuild, and the saved category is used only when nothing was selected yet. If the target
     * label is gone, indexOf returns -1, which is clamped to 0, the "all" entry.
     */
    private fun refreshCategories() {
        val previousSelection = categoryFilter.selectedItem as? String
        val labels = mutableListOf(getString(R.string.all_categories))
        labels += store.getCategories().map { it.categoryLabel() }
        categoriesLoading = true
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        categoryFilter.adapter = adapter
        
        val lastCategory = prefs.getString(KEY_LAST_CATEGORY, "")
        val target = previousSelection ?: lastCategory
        val index = labels.indexOf(target).coerceAtLeast(0)
        // Passing false selects without animation; categoriesLoading is still true at this point,
        // so the listener does not save this choice.
        categoryFilter.setSelection(index, false)
        categoriesLoading = false
        
        renderTasks()
    }

    /**
     * Also reached from outside this class; it reads the spinner and mode, queries the store and
     * hands the rows to the adapter.
     */
    internal fun renderTasks() {
        val selectedCategory = if (showingTrash) {
            null
        } else {
            (categoryFilter.selectedItem as? String)?.takeUnless { it == getString(R.string.all_categories) }
        }
        // Maps the localized shopping label back to the stored "Shopping" key, the reverse of
        // categoryLabel.
        val category = if (selectedCategory == getString(R.string.shopping_list)) "Shopping" else selectedCategory
        // Compares the raw spinner text with the literal "Archived"; new tasks cannot be added
        // from the trash or from that entry.
        val isArchiveSelected = (categoryFilter.selectedItem as? String) == "Archived"
        findViewById<View>(R.id.new_task_button).visibility = if (showingTrash || isArchiveSelected) View.GONE else View.VISIBLE
        val tasks = store.getTasks(showingTrash, category)
        taskAdapter.submitList(tasks, inTrash = showingTrash)
        // The empty-trash button is enabled only when rows exist; outside the trash view it is
        // hidden anyway.
        emptyTrashButton.isEnabled = tasks.isNotEmpty()
    }

    /**
     * A taskId of 0 opens the editor for a new task, which gets the selected category with the
     * same shopping mapping as renderTasks; "all categories" or a blank value adds no category
     * extra.
     */
    private fun openTaskEditor(taskId: Long = 0) {
        val intent = Intent(this, TaskEditorActivity::class.java).putExtra(TaskEditorActivity.EXTRA_TASK_ID, taskId)
        if (taskId == 0L) {
            val selectedCategory = (categoryFilter.selectedItem as? String)
                ?.takeUnless { it == getString(R.string.all_categories) }
            val category = if (selectedCategory == getString(R.string.shopping_list)) "Shopping" else selectedCategory
            if (!category.isNullOrBlank()) {
                intent.putExtra(TaskEditorActivity.EXTRA_CATEGORY, category)
            }
        }
        startActivity(intent)
    }

    /**
     * Turns the stored "Shopping" key into its localized label and leaves every other category
     * unchanged.
     */
    private fun String.categoryLabel(): String {
        return if (this == "Shopping") getString(R.string.shopping_list) else this
    }

    private fun confirmDelete(task: TaskRecord) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_forever_question)
            .setPositiveButton(R.string.delete_forever) { _, _ ->
                store.deleteForever(task.id)
                renderTasks()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmEmptyTrash() {
        AlertDialog.Builder(this)
            .setTitle(R.string.empty_trash_question)
            .setMessage(R.string.empty_trash_warning)
            .setPositiveButton(R.string.empty_trash) { _, _ ->
                store.emptyTrash()
                renderTasks()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showReminderDialog(task: TaskRecord) {
        // On Android 13 and later the notification permission is checked first; the flow continues
        // in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingReminderTaskId = task.id
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATION_PERMISSION)
            return
        }

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Without exact-alarm access the user is offered settings instead of a picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.exact_alarm_permission_title)
                .setMessage(R.string.exact_alarm_permission_message)
                .setPositiveButton(R.string.open_settings) { _, _ ->
                    pendingReminderTaskId = task.id
                    // The pending id is set only if the user chooses settings, so onResume reopens
                    // the dialog only after that detour.
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }

        val calendar = Calendar.getInstance()
        // Starts from the existing reminder if it is still in the future, otherwise from now plus
        // 30 minutes, with seconds and milliseconds zeroed: at 10:07:42 with no reminder the
        // picker shows 10:37.
        val defaultTime = task.reminderAt?.takeIf { it > System.currentTimeMillis() } ?: (System.currentTimeMillis() + (30L * 60L * 1000L))
        calendar.timeInMillis = defaultTime
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val dateButton = MaterialButton(this)
        val timeButton = MaterialButton(this)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Both buttons show the shared calendar and are refreshed after each picker change.
        fun updateLabels() {
            dateButton.text = dateFormat.format(calendar.time)
            timeButton.text = hourFormat.format(calendar.time)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(TextView(context).apply { text = getString(R.string.reminder_date_label) })
            addView(dateButton)
            addView(TextView(context).apply {
                text = getString(R.string.reminder_time_label)
                setPadding(0, dp(12), 0, 0)
            })
            addView(timeButton)
        }

        dateButton.setOnClickListener {
            // Sets the date only, keeping the chosen hour and minute; the month comes zero-based
            // from the picker, matching Calendar.
            val dialog = DatePickerDialog(this, { _, year, month, day ->
                calendar.set(year, month, day)
                updateLabels()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            // The lower bound is midnight today, so past days cannot be picked; an earlier time
            // today is still possible and is rejected when confirming.
            dialog.datePicker.minDate = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            dialog.show()
        }
        timeButton.setOnClickListener {
            TimePickerDialog(this, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                updateLabels()
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }
        updateLabels()

        AlertDialog.Builder(this)
            .setTitle(R.string.reminder_title)
            .setView(layout)
            .setPositiveButton(if (task.reminderSet) R.string.stop_reminder else R.string.set_reminder) { _, _ ->
                if (task.reminderSet) {
                    // When a reminder exists, the positive button stops it: the alarm is cancelled
                    // and the store is cleared, and the picked date is ignored.
                    TaskReminderScheduler.cancel(this, task.id)
                    store.setReminder(task.id, null, false)
                    renderTasks()
                    return@setPositiveButton
                }
                val reminderTime = calendar.timeInMillis
                // Rejects times that are not in the future, for example today with an hour that
                // has already passed.
                if (reminderTime <= System.currentTimeMillis()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.reminder_future_title)
                        .setMessage(R.string.reminder_future_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@setPositiveButton
                }
                try {
                    // The alarm is scheduled before the store records it; on any exception the
                    // alarm is cancelled again, the store is left as it was and the error text is
                    // shown.
                    TaskReminderScheduler.schedule(this, task, reminderTime)
                    store.setReminder(task.id, reminderTime, true)
                    renderTasks()
                } catch (error: Exception) {
                    TaskReminderScheduler.cancel(this, task.id)
                    AlertDialog.Builder(this)
                        .setTitle(R.string.reminder_failed_title)
                        .setMessage(error.message.orEmpty())
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun quickSync() {
        // Uses the saved email, falling back to the signed-in account's email when none is saved;
        // both the email and the saved password must be non-blank to sync.
        val email = prefs.getString(KEY_EMAIL, OAuthService(this).getEmail()) ?: OAuthService(this).getEmail()!!
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""
        if (email.isBlank() || password.isBlank()) {
            status.visibility = View.VISIBLE
            status.text = getString(R.string.sync_credentials_missing)
            return
        }
        runSync(email, password)
    }

    private fun syncFromSwipe() {
        val email = prefs.getString(KEY_EMAIL, OAuthService(this).getEmail()) ?: OAuthService(this).getEmail()!!
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""
        if (email.isBlank() || password.isBlank()) {
            // No sync will run, so the swipe indicator is stopped here.
            swipeRefresh.isRefreshing = false
            status.visibility = View.VISIBLE
            status.text = getString(R.string.sync_credentials_missing)
            return
        }
        runSync(email, password)
    }

    /**
     * syncInProgress is read and written only on the UI thread, set here and cleared through
     * runOnUiThread, so a second request while a sync runs just stops the swipe indicator.
     */
    private fun runSync(email: String, password: String) {
        if (syncInProgress) {
            swipeRefresh.isRefreshing = false
            return
        }
        syncInProgress = true
        status.visibility = View.VISIBLE
        status.text = getString(R.string.syncing)
        io.execute {
            try {
                // Runs on the executor thread and blocks it until the sync finishes or throws.
                val summary = DavSyncService.sync(this, store, DEFAULT_DAV_URL, email, password)
                runOnUiThread {
                    status.text = getString(R.string.sync_complete, summary)
                    // Re-renders everything so that categories and tasks changed by the sync
                    // appear.
                    render()
                }
            } catch (error: Exception) {
                Log.e(TAG_SYNC, "Sync failed in the UI flow", error)
                runOnUiThread {
                    status.text = getString(R.string.sync_failed, error.message.orEmpty())
                }
            } finally {
                // Posted after the success or failure message, so the status text updates before
                // the flag clears and the indicator stops.
                runOnUiThread {
                    syncInProgress = false
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    private var syncInProgress = false

    private fun checkForAppUpdateIfDue() {
        val appUpdatePrefs = getSharedPreferences(APP_UPDATE_PREFS, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A stored time of 0 means the check always runs the first time; a check made 20 minutes
        // ago is still within the 30-minute interval and is skipped.
        if (now - appUpdatePrefs.getLong(KEY_LAST_UPDATE_CHECK, 0L) < UPDATE_CHECK_INTERVAL_MS) {
            return
        }
        // The time is saved before the check starts, so a check that finds no update or fails
        // still waits a full interval.
        appUpdatePrefs.edit().putLong(KEY_LAST_UPDATE_CHECK, now).apply()
        AppUpdateChecker.checkForAppUpdate(this) {
            // The callback only ever sets the flag to true; rebuilding the menu shows the update
            // entry and the badge.
            updateAvailable = true
            invalidateOptionsMenu()
        }
    }

    private fun openUpdatePage(): Boolean {
        openExternalWebPage("https://apps.example/?q=newtodos")
        return true
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel: at density 2.75, 18dp gives 49.5 + 0.5 =
     * 50.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val KEY_LAST_UPDATE_CHECK = "last_check_time"
        // 30 minutes in milliseconds, 1,800,000.
        private const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L
        private const val APP_UPDATE_PREFS = "todos_update_check"
        const val KEY_LAST_CATEGORY = "last_task_category"
        // Matched in onRequestPermissionsResult to recognize the notification request.
        private const val REQUEST_NOTIFICATION_PERMISSION = 7204
        private const val TAG_SYNC = "TodosSync"
        const val SYNC_PREFS = "todos_sync"
        const val KEY_EMAIL = "dav_email"
        const val KEY_PASSWORD = "dav_password"
        const val DEFAULT_DAV_URL = "https://api.taskapp.example/dav/todos/"
    }
}
