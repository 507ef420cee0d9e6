/*
 * Shows the required order: create the schema on the driver, then build the database with the
 * shared adapters, then write through the generated queries, which encode model types such as the
 * nested parameter map as JSON.
 */
package dev.bratalin.meeseeks.runtime

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import dev.bratalin.meeseeks.runtime.db.ColumnAdapters
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.types.ListValue
import dev.bratalin.meeseeks.runtime.types.LongValue
import dev.bratalin.meeseeks.runtime.types.MapValue
import dev.bratalin.meeseeks.runtime.types.NullValue
import kotlin.time.Duration.Companion.minutes

/** The README's example: stores two tasks, runs one, cancels the other, and prints what is stored. */
fun main() {
    // The in-memory database exists only while this driver is open, so nothing persists between
    // runs.
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    MeeseeksDatabase.Schema.create(driver)
    val db = MeeseeksDatabase(driver, ColumnAdapters.taskEntityAdapter, ColumnAdapters.taskLogEntityAdapter)
    val tasks = db.taskQueries
    val now = System.currentTimeMillis()
    val parameters = TaskParameters(
        mapOf(
            "count" to LongValue(3),
            "note" to NullValue,
            "ids" to ListValue(listOf(LongValue(1), LongValue(2))),
            "limits" to MapValue(mapOf("max" to LongValue(10)))
        )
    )

    // Insert and id read run in one transaction, and the returned id is what the later updates and
    // the log row target.
    fun store(type: String, schedule: TaskSchedule): Long = db.transactionWithResult {
        tasks.insertTask(type, TaskPreconditions(), TaskPriority.NORMAL, schedule, TaskRetryPolicy(),
            TaskStatus.Pending, parameters, null, now, now)
        tasks.lastInsertedTaskId().executeAsOne()
    }
    val sync = store("sync", TaskSchedule.OneTime())
    val cleanup = store("cleanup", TaskSchedule.Periodic(interval = 15.minutes))

    tasks.updateStatus(TaskStatus.Running, now, sync)
    tasks.updateWorkRequestId("work-$sync", now, sync)
    tasks.incrementRunAttemptCount(sync)
    db.taskLogQueries.insertLog(sync, now, TaskResult.Type.SUCCESS, 1, "synced 3 items")
    // Cancelling marks cleanup CANCELLED, so selectAllActive then lists only sync, which is
    // RUNNING.
    tasks.cancelTask(now, cleanup)

    println("Active tasks:")
    tasks.selectAllActive().executeAsList().forEach(::println)
    println("Cancelled: ${tasks.selectTaskByTaskId(cleanup).executeAsOne().status}")
    println("Log of task $sync:")
    db.taskLogQueries.selectLogsForTask(sync).executeAsList().forEach(::println)
}
