/*
 * Converts model types to and from String columns: status through fixed literals, structured
 * fields as JSON through each class's serializer, and priority and log result type by enum name. A
 * column must be read back through the same adapter that wrote it.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.EnumColumnAdapter
import dev.bratalin.meeseeks.runtime.TaskParameters
import dev.bratalin.meeseeks.runtime.TaskPreconditions
import dev.bratalin.meeseeks.runtime.TaskRetryPolicy
import dev.bratalin.meeseeks.runtime.TaskSchedule
import dev.bratalin.meeseeks.runtime.TaskStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The library's column adapters, ready to open a database with
 * `MeeseeksDatabase(driver, ColumnAdapters.taskEntityAdapter, ColumnAdapters.taskLogEntityAdapter)`.
 */
public object ColumnAdapters {
    /**
     * Writes exactly the literals that the status queries and cancelTask use.
     */
    public val statusAdapter: ColumnAdapter<TaskStatus, String> = object : ColumnAdapter<TaskStatus, String> {
        // An unknown literal throws IllegalStateException when the row is read, rather than
        // mapping to any status.
        override fun decode(databaseValue: String): TaskStatus = when (databaseValue) {
            "PENDING" -> TaskStatus.Pending
            "RUNNING" -> TaskStatus.Running
            "COMPLETED" -> TaskStatus.Finished.Completed
            "CANCELLED" -> TaskStatus.Finished.Cancelled
            else -> error("Unknown task status: $databaseValue")
        }

        // With no else branch this when must cover every status, so a new status fails to compile
        // until it gets a literal here.
        override fun encode(value: TaskStatus): String = when (value) {
            TaskStatus.Pending -> "PENDING"
            TaskStatus.Running -> "RUNNING"
            TaskStatus.Finished.Completed -> "COMPLETED"
            TaskStatus.Finished.Cancelled -> "CANCELLED"
        }
    }

    /**
     * Stores a value as JSON text through its own serializer.
     */
    public class JsonAdapter<T : Any>(private val serializer: KSerializer<T>) : ColumnAdapter<T, String> {
        /**
         * Default Json rejects unknown keys, so stored text holding a field the class lacks throws
         * when read.
         */
        override fun decode(databaseValue: String): T = Json.decodeFromString(serializer, databaseValue)

        /**
         * Default Json omits default-valued properties, so TaskPreconditions() is written as {}
         * and decoding restores the defaults.
         */
        override fun encode(value: T): String = Json.encodeToString(serializer, value)
    }

    public val taskEntityAdapter: TaskEntity.Adapter = TaskEntity.Adapter(
        preconditionsAdapter = JsonAdapter(TaskPreconditions.serializer()),
        priorityAdapter = EnumColumnAdapter(),
        scheduleAdapter = JsonAdapter(TaskSchedule.serializer()),
        retryPolicyAdapter = JsonAdapter(TaskRetryPolicy.serializer()),
        statusAdapter = statusAdapter,
        parametersAdapter = JsonAdapter(TaskParameters.serializer())
    )

    public val taskLogEntityAdapter: TaskLogEntity.Adapter = TaskLogEntity.Adapter(EnumColumnAdapter())
}
