/*
 * A RecyclerView adapter that shows task records as Material cards built in code, or a single
 * placeholder row when the list is empty. submitList swaps in a new list and trash mode, then
 * redraws every row. onCreateViewHolder builds each card and stores its child views in the card's
 * tag, where TaskHolder reads them back. onBindViewHolder fills a card in one of two ways: a task
 * in a locked category gets a locked placeholder wired to onUnlock, and any other task gets its
 * text and a set of action buttons that depends on trash mode. Every user action goes to a
 * constructor callback, and the adapter never changes a task itself.
 */
package com.zalroria.newtodos

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.text.DateFormat
import java.util.Date

/**
 * isCategoryUnlocked is checked only while a row is being bound, so an unlock shows up only after
 * the caller resubmits the list or notifies the adapter.
 */
class TaskListAdapter(
    private val context: Context,
    private val onCompleted: (TaskRecord, Boolean) -> Unit,
    private val onReminder: (TaskRecord) -> Unit,
    private val onEdit: (TaskRecord) -> Unit,
    private val onArchive: (TaskRecord) -> Unit,
    private val onTrash: (TaskRecord) -> Unit,
    private val onRestore: (TaskRecord) -> Unit,
    private val onDelete: (TaskRecord) -> Unit,
    private val onUnlock: (String) -> Unit,
    private val isCategoryUnlocked: (String) -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var tasks: List<TaskRecord> = emptyList()
    private var showingTrash = false
    /**
     * The preference is read again on each access, so the reminder prefix follows the current
     * language setting whenever a row is bound.
     */
    private val english get() = AppPreferences.isEnglish(context)

    /**
     * No diffing is done: notifyDataSetChanged rebinds every row. inTrash picks both the message
     * shown for an empty list and which buttons each card gets.
     */
    fun submitList(items: List<TaskRecord>, inTrash: Boolean) {
        tasks = items
        showingTrash = inTrash
        notifyDataSetChanged()
    }

    /**
     * An empty list reports one item so that the placeholder row can appear. getItemViewType uses
     * the same test, so 0 tasks gives count 1 with TYPE_EMPTY, and 3 tasks gives count 3 with
     * TYPE_TASK.
     */
    override fun getItemCount(): Int = if (tasks.isEmpty()) 1 else tasks.size
    override fun getItemViewType(position: Int): Int = if (tasks.isEmpty()) TYPE_EMPTY else TYPE_TASK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_EMPTY) {
            return EmptyHolder(TextView(context).apply {
                setPadding(dp(8), dp(20), dp(8), dp(8))
                textSize = 16f
            })
        }

        val title = TextView(context).apply {
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val body = TextView(context).apply {
            textSize = 16f
            setPadding(0, dp(6), 0, dp(4))
            maxLines = 6
            ellipsize = TextUtils.TruncateAt.END
        }
        val metadata = TextView(context).apply {
            textSize = 12f
            alpha = 0.72f
            setPadding(0, dp(6), 0, 0)
        }
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(6), 0, 0)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(title)
            addView(body)
            addView(metadata)
            addView(actions)
        }
        val card = MaterialCardView(context).apply {
            radius = dp(14).toFloat()
            cardElevation = dp(2).toFloat()
            useCompatPadding = true
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
            addView(content)
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
            // Child views are kept in the tag so TaskHolder can pick them up by index.
            tag = arrayOf(title, body, metadata, actions)
        }
        return TaskHolder(card)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            holder.label.setText(if (showingTrash) R.string.trash_empty else R.string.tasks_empty)
            return
        }

        // The cast is safe because the only other holder type, EmptyHolder, has already returned
        // above.
        val task = tasks[position]
        holder as TaskHolder
        // Holders are recycled, so this branch clears the actions and hides the metadata;
        // otherwise buttons or dates from an earlier task would stay visible. A tap on the title,
        // the body or the card calls onUnlock with the category name.
        if (CategorySecurity.isLocked(context, task.category) && !isCategoryUnlocked(task.category)) {
            holder.title.setText(R.string.locked_todo_title)
            holder.body.setText(R.string.locked_todo_message)
            holder.body.visibility = View.VISIBLE
            holder.metadata.visibility = View.GONE
            holder.actions.removeAllViews()
            holder.title.setOnClickListener { onUnlock(task.category) }
            holder.body.setOnClickListener { onUnlock(task.category) }
            holder.itemView.setOnClickListener { onUnlock(task.category) }
            return
        }

        // This removes the card-level unlock click a recycled holder may still carry from a locked
        // binding. After that, only the title and body react, and they open the editor.
        holder.itemView.setOnClickListener(null)
        holder.title.setOnClickListener { onEdit(task) }
        holder.body.setOnClickListener { onEdit(task) }
        holder.title.text = task.title.ifBlank { context.getString(R.string.untitled) }
        holder.title.maxLines = 1
        holder.title.ellipsize = TextUtils.TruncateAt.END
        holder.metadata.visibility = View.VISIBLE
        holder.body.text = task.body
        holder.body.visibility = if (task.body.isBlank()) View.GONE else View.VISIBLE
        // The title is visible in this adapter, so the body gets 7 - 1 = 6 lines; coerceAtLeast
        // keeps at least 1.
        val titleLines = if (holder.title.visibility == View.VISIBLE) 1 else 0
        holder.body.maxLines = (7 - titleLines).coerceAtLeast(1)
        holder.body.ellipsize = TextUtils.TruncateAt.END
        // A reminder is shown only when reminderAt is non-null. Its time uses the default locale's
        // short date-time format, and its prefix follows the language preference.
        val reminder = task.reminderAt?.let {
            "${if (english) "Reminder" else "Nhắc lúc"} ${DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(it))}"
        }
        // A blank category is left out. "Shopping" is replaced by its localized label, and any
        // other category is shown as it is.
        val category = task.category
            .takeIf { it.isNotBlank() }
            ?.let { if (it == "Shopping") context.getString(R.string.shopping_list) else it }
        val timestamp = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT
        ).format(Date(task.updatedAt))
        // filterNotNull drops a missing category or reminder, so a task with neither shows only
        // its updated time with no separator.
        holder.metadata.text = listOf(category, reminder, timestamp).filterNotNull().joinToString(" · ")
        // The old buttons are removed first, because a recycled card would otherwise pile up one
        // set of buttons per bind.
        holder.actions.removeAllViews()

        if (showingTrash) {
            holder.actions.addView(textAction(context.getString(R.string.restore)) { onRestore(task) })
            holder.actions.addView(textAction(context.getString(R.string.delete_forever)) { onDelete(task) })
        } else {
            // isChecked is set before the listener is attached, so restoring the saved state
            // during bind does not fire onCompleted.
            holder.actions.addView(CheckBox(context).apply {
                setText(R.string.completed)
                isChecked = task.completed
                setOnCheckedChangeListener { _, checked -> onCompleted(task, checked) }
            })
            // Tasks in the "Archived" category get neither a reminder button nor an archive
            // button. The reminder icon is tinted red, and its label offers to stop the reminder,
            // when reminderSet is true.
            if (task.category != "Archived") {
                holder.actions.addView(iconAction(
                    R.drawable.outline_calendar_clock,
                    context.getString(if (task.reminderSet) R.string.stop_reminder else R.string.set_reminder),
                    if (task.reminderSet) Color.RED else null
                ) { onReminder(task) })
            }
            holder.actions.addView(iconAction(
                R.drawable.outline_box_edit,
                context.getString(R.string.edit)
            ) { onEdit(task) })
            if (task.category != "Archived") {
                holder.actions.addView(iconAction(
                    R.drawable.outline_category,
                    context.getString(R.string.archive)
                ) { onArchive(task) })
            }
            holder.actions.addView(iconAction(
                R.drawable.outline_delete,
                context.getString(R.string.move_to_trash)
            ) { onTrash(task) })
        }
    }

    /**
     * Builds an icon-only button: the text stays empty, so contentDescription is its only spoken
     * label. It uses the tint given, or ICON_TINT when none is passed.
     */
    private fun iconAction(
        icon: Int,
        description: String,
        tintColor: Int? = null,
        click: () -> Unit
    ) = MaterialButton(context, null, com.google.android.material.R.attr.materialIconButtonStyle).apply {
        setIconResource(icon)
        iconTint = ColorStateList.valueOf(tintColor ?: ICON_TINT)
        contentDescription = description
        text = ""
        setOnClickListener { click() }
    }

    private fun textAction(label: String, click: () -> Unit) =
        MaterialButton(context).apply {
            text = label
            setOnClickListener { click() }
        }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 14 dp at density
     * 2.625 gives 36.75 + 0.5 = 37.25, which becomes 37.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private class EmptyHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    /**
     * The indexes must match the order of the tag array set in onCreateViewHolder; reordering
     * either one breaks these casts.
     */
    private inner class TaskHolder(card: MaterialCardView) : RecyclerView.ViewHolder(card) {
        private val views = card.tag as Array<*>
        val title = views[0] as TextView
        val body = views[1] as TextView
        val metadata = views[2] as TextView
        val actions = views[3] as LinearLayout
    }

    private companion object {
        /**
         * View type codes that getItemViewType returns and onCreateViewHolder checks.
         */
        const val TYPE_EMPTY = 0
        const val TYPE_TASK = 1
        const val ICON_TINT = 0xFFB4B4B4.toInt()
    }

}
