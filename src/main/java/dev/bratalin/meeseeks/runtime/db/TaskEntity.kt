/*
 * Models one stored task as typed values; its structured fields are kept as String columns and
 * converted through the SQLDelight adapters bundled in the nested Adapter, while ids, counts and
 * timestamps stay plain columns.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ColumnAdapter
import dev.bratalin.meeseeks.runtime.TaskParameters
import dev.bratalin.meeseeks.runtime.TaskPreconditions
import dev.bratalin.meeseeks.runtime.TaskPriority
import dev.bratalin.meeseeks.runtime.TaskRetryPolicy
import dev.bratalin.meeseeks.runtime.TaskSchedule
import dev.bratalin.meeseeks.runtime.TaskStatus

/**
 * workRequestId is nullable, so the column may hold no value; runAttemptCount, createdAt and
 * updatedAt are raw Long columns with no conversion.
 */
data class TaskEntity(
    val id: Long,
    val meeseeksType: String,
    val preconditions: TaskPreconditions,
    val priority: TaskPriority,
    val schedule: TaskSchedule,
    val retryPolicy: TaskRetryPolicy,
    val status: TaskStatus,
    val parameters: TaskParameters,
    val workRequestId: String?,
    val runAttemptCount: Long,
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * Holds one ColumnAdapter per non-primitive field, each encoding its type to a String column
     * and decoding it back.
     */
    class Adapter(
        val preconditionsAdapter: ColumnAdapter<TaskPreconditions, String>,
        val priorityAdapter: ColumnAdapter<TaskPriority, String>,
        val scheduleAdapter: ColumnAdapter<TaskSchedule, String>,
        val retryPolicyAdapter: ColumnAdapter<TaskRetryPolicy, String>,
        val statusAdapter: ColumnAdapter<TaskStatus, String>,
        val parametersAdapter: ColumnAdapter<TaskParameters, String>
    )
}
