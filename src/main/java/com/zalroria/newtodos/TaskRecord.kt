package com.zalroria.newtodos

import java.util.UUID

/**
 * The deleted flag marks a trashed task without removing it, and alarm restore skips such records.
 */
data class TaskRecord(
    var id: Long = 0,
    var uid: String = UUID.randomUUID().toString().replace("-", "") + "@zalroria-todos",
    var title: String = "",
    var body: String = "",
    var category: String = "",
    var deleted: Boolean = false,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var completed: Boolean = false,
    var reminderAt: Long? = null,
    var reminderSet: Boolean = false
)
