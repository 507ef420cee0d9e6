/*
 * Checks the generated task and log queries against an in-memory SQLite database that each test
 * instance creates for itself, so row ids start fresh in every test under JUnit's
 * one-instance-per-method default. The store helper fixes every column except status, schedule and
 * parameters, which lets tests compare whole entities and reason about consecutive ids.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import dev.bratalin.meeseeks.runtime.TaskParameters
import dev.bratalin.meeseeks.runtime.TaskPreconditions
import dev.bratalin.meeseeks.runtime.TaskPriority
import dev.bratalin.meeseeks.runtime.TaskResult
import dev.bratalin.meeseeks.runtime.TaskRetryPolicy
import dev.bratalin.meeseeks.runtime.TaskSchedule
import dev.bratalin.meeseeks.runtime.TaskStatus
import dev.bratalin.meeseeks.runtime.types.ListValue
import dev.bratalin.meeseeks.runtime.types.LongValue
import dev.bratalin.meeseeks.runtime.types.MapValue
import dev.bratalin.meeseeks.runtime.types.NullValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class MeeseeksDatabaseTest {
    /**
     * The schema is created on the driver before db or any query uses it.
     */
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { MeeseeksDatabase.Schema.create(it) }
    private val db = MeeseeksDatabase(driver, ColumnAdapters.taskEntityAdapter, ColumnAdapters.taskLogEntityAdapter)
    private val tasks = db.taskQueries

    /**
     * runAttemptCount is not an insert argument and a new row reads back 0, while createdAt 100
     * and updatedAt 200 come from here.
     */
    private fun store(
        status: TaskStatus = TaskStatus.Pending,
        schedule: TaskSchedule = TaskSchedule.OneTime(),
        parameters: TaskParameters = TaskParameters(),
    ): Long = db.transactionWithResult {
        tasks.insertTask("sync", TaskPreconditions(requiresNetwork = true), TaskPriority.HIGH, schedule,
            TaskRetryPolicy(maxRetries = 2, backoffDelay = 5.seconds), status, parameters, "work-1", 100, 200)
        tasks.lastInsertedTaskId().executeAsOne()
    }

    /**
     * Comparing sets keeps the list assertions independent of row order.
     */
    private fun ids(query: Query<TaskEntity>) = query.executeAsList().map { it.id }.toSet()

    @Test
    fun storedTaskReadsBackWithEveryColumn() {
        val schedule = TaskSchedule.Periodic(interval = 15.minutes, flexWindow = 1.minutes)
        val parameters = TaskParameters(mapOf(
            "count" to LongValue(3),
            "note" to NullValue,
            "ids" to ListValue(listOf(LongValue(1), NullValue)),
            "limits" to MapValue(mapOf("max" to LongValue(10), "all" to ListValue(emptyList())))
        ))
        val first = store()
        val id = store(TaskStatus.Running, schedule, parameters)

        // Ids of successive inserts are consecutive.
        assertEquals(first + 1, id)
        // Whole-entity equality covers every column, including JSON round-trips of the periodic
        // schedule and of parameters holding nulls and an empty list.
        assertEquals(
            TaskEntity(id, "sync", TaskPreconditions(requiresNetwork = true), TaskPriority.HIGH, schedule,
                TaskRetryPolicy(maxRetries = 2, backoffDelay = 5.seconds), TaskStatus.Running, parameters,
                "work-1", 0, 100, 200),
            tasks.selectTaskByTaskId(id).executeAsOne()
        )
    }

    @Test
    fun lookupByEitherIdFindsTheRowAndAnUnknownIdFindsNone() {
        store()
        val id = store(TaskStatus.Running)

        assertEquals(TaskStatus.Running, tasks.selectTaskByTaskId(id).executeAsOne().status)
        // The same number looked up through either query yields an equal entity.
        assertEquals(tasks.selectTaskByTaskId(id).executeAsOne(), tasks.selectTaskByMrMeeseeksId(id).executeAsOne())
        // No row has id + 1, so both lookups give null instead of throwing.
        assertNull(tasks.selectTaskByTaskId(id + 1).executeAsOneOrNull())
        assertNull(tasks.selectTaskByMrMeeseeksId(id + 1).executeAsOneOrNull())
    }

    @Test
    fun listsHoldOnlyTasksInTheirStates() {
        val pending = store(TaskStatus.Pending)
        val running = store(TaskStatus.Running)
        store(TaskStatus.Finished.Completed)
        // This row was pending before cancelTask, so its absence from the active and pending lists
        // comes from cancellation alone.
        store(TaskStatus.Pending).also { tasks.cancelTask(300, it) }

        // Completed and cancelled rows are left out; only pending and running count as active.
        assertEquals(setOf(pending, running), ids(tasks.selectAllActive()))
        assertEquals(setOf(pending), ids(tasks.selectAllPending()))
        assertEquals(setOf(running), ids(tasks.selectAllRunning()))
    }

    @Test
    fun updateStatusThenCancel() {
        val id = store()

        tasks.updateStatus(TaskStatus.Running, 300, id)
        assertEquals(TaskStatus.Running, tasks.selectTaskByTaskId(id).executeAsOne().status)
        tasks.updateStatus(TaskStatus.Finished.Completed, 350, id)
        assertEquals(TaskStatus.Finished.Completed, tasks.selectTaskByTaskId(id).executeAsOne().status)

        tasks.cancelTask(400, id)
        val task = tasks.selectTaskByTaskId(id).executeAsOne()
        assertEquals(TaskStatus.Finished.Cancelled, task.status)
        // After cancelling, updatedAt equals cancelTask's first argument, replacing the value the
        // previous update left.
        assertEquals(400, task.updatedAt)
    }

    @Test
    fun workRequestIdIsRecordedAndClearedAndRunAttemptsAreCounted() {
        val id = store()

        tasks.updateWorkRequestId("work-2", 300, id)
        assertEquals("work-2", tasks.selectTaskByTaskId(id).executeAsOne().workRequestId)
        tasks.updateWorkRequestId(null, 400, id)
        assertNull(tasks.selectTaskByTaskId(id).executeAsOne().workRequestId)

        tasks.incrementRunAttemptCount(id)
        tasks.incrementRunAttemptCount(id)
        val task = tasks.selectTaskByTaskId(id).executeAsOne()
        assertEquals(2, task.runAttemptCount)
        // updatedAt is still 400 from the last updateWorkRequestId, so incrementing the attempt
        // count leaves the timestamp alone.
        assertEquals(400, task.updatedAt)
    }

    @Test
    fun logIsReadPerTaskWithNullMessageKept() {
        val first = store()
        val second = store()
        val logs = db.taskLogQueries
        // A null message is stored and read back as null.
        logs.insertLog(first, 10, TaskResult.Type.RETRY, 1, null)
        logs.insertLog(second, 11, TaskResult.Type.FAILURE, 1, "other task")
        logs.insertLog(first, 12, TaskResult.Type.SUCCESS, 2, "done")

        // Log ids come from the log table alone: first's rows are 1 and 3, and id 2 belongs to
        // second, which the per-task query leaves out.
        assertEquals(
            listOf(
                TaskLogEntity(1, first, 10, TaskResult.Type.RETRY, 1, null),
                TaskLogEntity(3, first, 12, TaskResult.Type.SUCCESS, 2, "done")
            ),
            logs.selectLogsForTask(first).executeAsList()
        )
    }

    @Test
    fun listenersAreToldAfterAWrite() {
        val id = store()
        var taskNotices = 0
        var logNotices = 0
        tasks.selectTaskByTaskId(id).addListener { taskNotices++ }
        db.taskLogQueries.selectLogsForTask(id).addListener { logNotices++ }

        tasks.updateStatus(TaskStatus.Running, 300, id)
        assertEquals(1, taskNotices)
        db.taskLogQueries.insertLog(id, 10, TaskResult.Type.SUCCESS, 1, null)
        // A count of 1 also shows the earlier task update did not notify this log query's
        // listener.
        assertEquals(1, logNotices)
    }
}
