/*
 * Models one task log entry; its result type is stored as a String column through the single
 * ColumnAdapter in the nested Adapter.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ColumnAdapter
import dev.bratalin.meeseeks.runtime.TaskResult

data class TaskLogEntity(
    val id: Long,
    val taskId: Long,
    val created: Long,
    val result: TaskResult.Type,
    val attempt: Long,
    val message: String?,
)  {
    class Adapter(
        val resultAdapter: ColumnAdapter<TaskResult.Type, String>
    )
}
