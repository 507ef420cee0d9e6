/*
 * Maps the taskEntity table to typed calls on a SQLDelight SqlDriver. Read methods return Query
 * objects whose cursor lambdas decode each row column by column. Write methods each run one SQL
 * statement and then notify listeners. The preconditions, priority, schedule, retry policy, status
 * and parameters columns are stored as strings and converted to and from their runtime types by
 * the matching adapters in taskEntityAdapter, so reads and writes depend on that one adapter
 * instance. Every select listens on the table name taskEntity and every write emits that name, so
 * any write makes every observed task query run again.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import dev.bratalin.meeseeks.runtime.TaskParameters
import dev.bratalin.meeseeks.runtime.TaskPreconditions
import dev.bratalin.meeseeks.runtime.TaskPriority
import dev.bratalin.meeseeks.runtime.TaskRetryPolicy
import dev.bratalin.meeseeks.runtime.TaskSchedule
import dev.bratalin.meeseeks.runtime.TaskStatus

/**
 * Extends TransacterImpl so callers can group several calls, such as insertTask followed by
 * lastInsertedTaskId, inside one transaction block.
 */
public class TaskQueries(
  driver: SqlDriver,
  private val taskEntityAdapter: TaskEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * SQLite's last_insert_rowid reports the rowid of the most recent insert on the current
   * connection, so call this right after insertTask on the same connection, for example inside the
   * same transaction. The query registers no table listener, so it is never re-run by writes.
   */
  public fun lastInsertedTaskId(): ExecutableQuery<Long> = Query(-847494386, driver, "Task.sq",
      "lastInsertedTaskId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The mapper receives the columns in SELECT order, which is not the insert order:
   * runAttemptCount is cursor index 9. Only workRequestId at index 8 may be null; a NULL in any
   * other column throws at its !!. An adapter whose decode fails throws while the query is being
   * executed.
   */
  public fun <T : Any> selectTaskByMrMeeseeksId(id: Long, mapper: (
    id: Long,
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    runAttemptCount: Long,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = SelectTaskByMrMeeseeksIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      taskEntityAdapter.preconditionsAdapter.decode(cursor.getString(2)!!),
      taskEntityAdapter.priorityAdapter.decode(cursor.getString(3)!!),
      taskEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      taskEntityAdapter.retryPolicyAdapter.decode(cursor.getString(5)!!),
      taskEntityAdapter.statusAdapter.decode(cursor.getString(6)!!),
      taskEntityAdapter.parametersAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * ::TaskEntity fits here because the TaskEntity constructor takes the same twelve parameters in
   * the same order as the mapper.
   */
  public fun selectTaskByMrMeeseeksId(id: Long): Query<TaskEntity> =
      selectTaskByMrMeeseeksId(id, ::TaskEntity)

  /**
   * Runs the same SQL as selectTaskByMrMeeseeksId (WHERE id = ?) with the same cursor mapping, so
   * both methods return the same row for a given id.
   */
  public fun <T : Any> selectTaskByTaskId(id: Long, mapper: (
    id: Long,
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    runAttemptCount: Long,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = SelectTaskByTaskIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      taskEntityAdapter.preconditionsAdapter.decode(cursor.getString(2)!!),
      taskEntityAdapter.priorityAdapter.decode(cursor.getString(3)!!),
      taskEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      taskEntityAdapter.retryPolicyAdapter.decode(cursor.getString(5)!!),
      taskEntityAdapter.statusAdapter.decode(cursor.getString(6)!!),
      taskEntityAdapter.parametersAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectTaskByTaskId(id: Long): Query<TaskEntity> = selectTaskByTaskId(id, ::TaskEntity)

  /**
   * The WHERE clause compares the raw stored text with the literals PENDING and RUNNING, so a row
   * is found only if statusAdapter encodes those statuses as exactly these strings. An empty table
   * or no matching row gives an empty result, not an error.
   */
  public fun <T : Any> selectAllActive(mapper: (
    id: Long,
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    runAttemptCount: Long,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(1345318987, arrayOf("taskEntity"), driver, "Task.sq",
      "selectAllActive", """
  |SELECT taskEntity.id, taskEntity.meeseeksType, taskEntity.preconditions, taskEntity.priority, taskEntity.schedule, taskEntity.retryPolicy, taskEntity.status, taskEntity.parameters, taskEntity.workRequestId, taskEntity.runAttemptCount, taskEntity.createdAt, taskEntity.updatedAt FROM taskEntity
  |WHERE status = 'PENDING' OR status = 'RUNNING'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      taskEntityAdapter.preconditionsAdapter.decode(cursor.getString(2)!!),
      taskEntityAdapter.priorityAdapter.decode(cursor.getString(3)!!),
      taskEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      taskEntityAdapter.retryPolicyAdapter.decode(cursor.getString(5)!!),
      taskEntityAdapter.statusAdapter.decode(cursor.getString(6)!!),
      taskEntityAdapter.parametersAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectAllActive(): Query<TaskEntity> = selectAllActive(::TaskEntity)

  /**
   * Same decoding as selectAllActive, but keeps only rows whose stored status text is exactly
   * PENDING.
   */
  public fun <T : Any> selectAllPending(mapper: (
    id: Long,
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    runAttemptCount: Long,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(-765574926, arrayOf("taskEntity"), driver, "Task.sq", "selectAllPending",
      """
  |SELECT taskEntity.id, taskEntity.meeseeksType, taskEntity.preconditions, taskEntity.priority, taskEntity.schedule, taskEntity.retryPolicy, taskEntity.status, taskEntity.parameters, taskEntity.workRequestId, taskEntity.runAttemptCount, taskEntity.createdAt, taskEntity.updatedAt FROM taskEntity
  |WHERE status = 'PENDING'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      taskEntityAdapter.preconditionsAdapter.decode(cursor.getString(2)!!),
      taskEntityAdapter.priorityAdapter.decode(cursor.getString(3)!!),
      taskEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      taskEntityAdapter.retryPolicyAdapter.decode(cursor.getString(5)!!),
      taskEntityAdapter.statusAdapter.decode(cursor.getString(6)!!),
      taskEntityAdapter.parametersAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectAllPending(): Query<TaskEntity> = selectAllPending(::TaskEntity)

  /**
   * Same decoding as selectAllActive, but keeps only rows whose stored status text is exactly
   * RUNNING.
   */
  public fun <T : Any> selectAllRunning(mapper: (
    id: Long,
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    runAttemptCount: Long,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(1467796762, arrayOf("taskEntity"), driver, "Task.sq", "selectAllRunning",
      """
  |SELECT taskEntity.id, taskEntity.meeseeksType, taskEntity.preconditions, taskEntity.priority, taskEntity.schedule, taskEntity.retryPolicy, taskEntity.status, taskEntity.parameters, taskEntity.workRequestId, taskEntity.runAttemptCount, taskEntity.createdAt, taskEntity.updatedAt FROM taskEntity
  |WHERE status = 'RUNNING'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      taskEntityAdapter.preconditionsAdapter.decode(cursor.getString(2)!!),
      taskEntityAdapter.priorityAdapter.decode(cursor.getString(3)!!),
      taskEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      taskEntityAdapter.retryPolicyAdapter.decode(cursor.getString(5)!!),
      taskEntityAdapter.statusAdapter.decode(cursor.getString(6)!!),
      taskEntityAdapter.parametersAdapter.decode(cursor.getString(7)!!),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectAllRunning(): Query<TaskEntity> = selectAllRunning(::TaskEntity)

  /**
   * Takes every column except id and runAttemptCount. id is not supplied here, and runAttemptCount
   * always starts at 0, so a new row needs no attempt value from the caller.
   */
  public fun insertTask(
    meeseeksType: String,
    preconditions: TaskPreconditions,
    priority: TaskPriority,
    schedule: TaskSchedule,
    retryPolicy: TaskRetryPolicy,
    status: TaskStatus,
    parameters: TaskParameters,
    workRequestId: String?,
    createdAt: Long,
    updatedAt: Long,
  ) {
    // The ten ? placeholders match the parameter count of 10 and bind indexes 0 to 9, in
    // column-list order. The literal 0 in the last VALUES slot fills runAttemptCount.
    driver.execute(73923070, """
        |INSERT INTO taskEntity(
        |    meeseeksType,
        |    preconditions,
        |    priority,
        |    schedule,
        |    retryPolicy,
        |    status,
        |    parameters,
        |    workRequestId,
        |    createdAt,
        |    updatedAt,
        |    runAttemptCount
        |)
        |VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    0
        |)
        """.trimMargin(), 10) {
          bindString(0, meeseeksType)
          bindString(1, taskEntityAdapter.preconditionsAdapter.encode(preconditions))
          bindString(2, taskEntityAdapter.priorityAdapter.encode(priority))
          bindString(3, taskEntityAdapter.scheduleAdapter.encode(schedule))
          bindString(4, taskEntityAdapter.retryPolicyAdapter.encode(retryPolicy))
          bindString(5, taskEntityAdapter.statusAdapter.encode(status))
          bindString(6, taskEntityAdapter.parametersAdapter.encode(parameters))
          // A null workRequestId is bound as SQL NULL, which is why the reads fetch index 8
          // without !!.
          bindString(7, workRequestId)
          bindLong(8, createdAt)
          bindLong(9, updatedAt)
        }
    // Wakes every Query listening on taskEntity, including the selectAll queries and the
    // single-row lookups.
    notifyQueries(73923070) { emit -> emit("taskEntity") }
  }

  /**
   * Passing null for workRequestId clears the column. If id matches no row, nothing changes, but
   * listeners are still notified.
   */
  public fun updateWorkRequestId(
    workRequestId: String?,
    updatedAt: Long,
    id: Long,
  ) {
    driver.execute(1998940048, """
        |UPDATE taskEntity
        |SET workRequestId = ?, updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, workRequestId)
          bindLong(1, updatedAt)
          bindLong(2, id)
        }
    notifyQueries(1998940048) { emit -> emit("taskEntity") }
  }

  /**
   * Writes the literal CANCELLED without going through statusAdapter, so reading the row back
   * works only if statusAdapter.decode accepts that text. Once stored, the row no longer matches
   * selectAllActive or selectAllPending.
   */
  public fun cancelTask(updatedAt: Long, id: Long) {
    driver.execute(996384063, """
        |UPDATE taskEntity
        |SET status = 'CANCELLED', updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updatedAt)
          bindLong(1, id)
        }
    notifyQueries(996384063) { emit -> emit("taskEntity") }
  }

  /**
   * Unlike cancelTask, the new status is encoded through statusAdapter. The encoded text therefore
   * decides whether the row matches the PENDING or RUNNING filters in the selectAll queries.
   */
  public fun updateStatus(
    status: TaskStatus,
    updatedAt: Long,
    id: Long,
  ) {
    driver.execute(614663227, """
        |UPDATE taskEntity
        |SET status = ?, updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, taskEntityAdapter.statusAdapter.encode(status))
          bindLong(1, updatedAt)
          bindLong(2, id)
        }
    notifyQueries(614663227) { emit -> emit("taskEntity") }
  }

  /**
   * The addition happens inside the UPDATE itself, so no separate read is needed. A stored value
   * of 2 becomes 3. updatedAt is left untouched, and a missing id changes nothing but still
   * notifies listeners.
   */
  public fun incrementRunAttemptCount(id: Long) {
    driver.execute(-330418402, """
        |UPDATE taskEntity
        |SET runAttemptCount = runAttemptCount + 1
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindLong(0, id)
        }
    notifyQueries(-330418402) { emit -> emit("taskEntity") }
  }

  /**
   * Declared inner so it can use the enclosing TaskQueries driver. It keeps the bound id so the
   * statement can run again whenever a listener fires.
   */
  private inner class SelectTaskByMrMeeseeksIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the taskEntity table, which is the name every write method emits, so any task
     * write invalidates this lookup.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskEntity", listener = listener)
    }

    /**
     * Binds id to the single placeholder at index 0 and passes the caller's mapper to the driver,
     * which applies it to the returned cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1379454886, """
    |SELECT taskEntity.id, taskEntity.meeseeksType, taskEntity.preconditions, taskEntity.priority, taskEntity.schedule, taskEntity.retryPolicy, taskEntity.status, taskEntity.parameters, taskEntity.workRequestId, taskEntity.runAttemptCount, taskEntity.createdAt, taskEntity.updatedAt FROM taskEntity
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    /**
     * The label identifies the query as Task.sq:selectTaskByMrMeeseeksId when the object is
     * printed.
     */
    override fun toString(): String = "Task.sq:selectTaskByMrMeeseeksId"
  }

  /**
   * Has the same structure as SelectTaskByMrMeeseeksIdQuery, with its own statement identifier and
   * label.
   */
  private inner class SelectTaskByTaskIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskEntity", listener = listener)
    }

    /**
     * Binds id to the single placeholder at index 0, exactly as the other lookup does.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(667333272, """
    |SELECT taskEntity.id, taskEntity.meeseeksType, taskEntity.preconditions, taskEntity.priority, taskEntity.schedule, taskEntity.retryPolicy, taskEntity.status, taskEntity.parameters, taskEntity.workRequestId, taskEntity.runAttemptCount, taskEntity.createdAt, taskEntity.updatedAt FROM taskEntity
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Task.sq:selectTaskByTaskId"
  }
}
