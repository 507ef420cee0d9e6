/*
 * Reads and writes rows of the taskLogEntity table through a SqlDriver, converting the result
 * column between TaskResult.Type and text with the adapter's resultAdapter. Reads go from
 * selectLogsForTask to SelectLogsForTaskQuery.execute and then to a cursor mapper, which reads
 * columns by their position in the SELECT. Inserts notify listeners on the taskLogEntity table,
 * and the select query registers its listeners on that same table name, so an observed query is
 * told to re-run after each insert.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import dev.bratalin.meeseeks.runtime.TaskResult

public class TaskLogQueries(
  driver: SqlDriver,
  private val taskLogEntityAdapter: TaskLogEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 5 must match the SELECT column order in SelectLogsForTaskQuery, so
   * reordering either side breaks the mapping. The non-null asserts rely on the table's NOT NULL
   * constraints, and only message at index 5 may be null.
   */
  public fun <T : Any> selectLogsForTask(taskId: Long, mapper: (
    id: Long,
    taskId: Long,
    created: Long,
    result: TaskResult.Type,
    attempt: Long,
    message: String?,
  ) -> T): Query<T> = SelectLogsForTaskQuery(taskId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      taskLogEntityAdapter.resultAdapter.decode(cursor.getString(3)!!),
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * The lambda parameter is named taskId_ because naming it taskId would shadow this function's
   * taskId parameter.
   */
  public fun selectLogsForTask(taskId: Long): Query<TaskLogEntity> = selectLogsForTask(taskId) {
      id, taskId_, created, result, attempt, message ->
    TaskLogEntity(
      id,
      taskId_,
      created,
      result,
      attempt,
      message
    )
  }

  public fun insertLog(
    taskId: Long,
    created: Long,
    result: TaskResult.Type,
    attempt: Long,
    message: String?,
  ) {
    // id is left out of the column list because the table assigns it by AUTOINCREMENT. Bind
    // indices 0 to 4 follow the order of the five placeholders.
    driver.execute(-754268501, """
        |INSERT INTO taskLogEntity (taskId, created, result, attempt, message)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindLong(0, taskId)
          bindLong(1, created)
          bindString(2, taskLogEntityAdapter.resultAdapter.encode(result))
          bindLong(3, attempt)
          bindString(4, message)
    }
    // Tells listeners registered on taskLogEntity, such as those added by SelectLogsForTaskQuery,
    // to re-execute. Without this call, observed log queries would keep showing rows from before
    // the insert.
    notifyQueries(-754268501) { emit ->
      emit("taskLogEntity")
    }
  }

  private inner class SelectLogsForTaskQuery<out T : Any>(
    public val taskId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskLogEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-815600765, """
    |SELECT taskLogEntity.id, taskLogEntity.taskId, taskLogEntity.created, taskLogEntity.result, taskLogEntity.attempt, taskLogEntity.message FROM taskLogEntity
    |WHERE taskId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, taskId)
    }

    override fun toString(): String = "TaskLog.sq:selectLogsForTask"
  }
}
