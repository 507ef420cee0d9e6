/*
 * Wires the task and task-log query classes to one shared SqlDriver and defines the database
 * schema. Both query objects receive the same driver, so they share its connection and its table
 * listeners. Schema.create builds taskEntity first and then taskLogEntity, whose taskId column
 * references taskEntity(id). The schema reports version 1.
 */
package dev.bratalin.meeseeks.runtime.db.runtime

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.db.TaskEntity
import dev.bratalin.meeseeks.runtime.db.TaskLogEntity
import dev.bratalin.meeseeks.runtime.db.TaskLogQueries
import dev.bratalin.meeseeks.runtime.db.TaskQueries
import kotlin.Unit

internal class MeeseeksDatabaseImpl(
  driver: SqlDriver,
  taskEntityAdapter: TaskEntity.Adapter,
  taskLogEntityAdapter: TaskLogEntity.Adapter,
) : TransacterImpl(driver), MeeseeksDatabase {
  override val taskQueries: TaskQueries = TaskQueries(driver, taskEntityAdapter)

  override val taskLogQueries: TaskLogQueries = TaskLogQueries(driver, taskLogEntityAdapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Only workRequestId may be null in this table. id is assigned by AUTOINCREMENT, so inserts
      // can leave it out.
      driver.execute(null, """
          |CREATE TABLE taskEntity (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,
          |
          |    -- Meeseeks Type
          |    meeseeksType TEXT NOT NULL,
          |
          |    -- Preconditions
          |    preconditions TEXT NOT NULL,
          |
          |    -- Priority
          |    priority TEXT NOT NULL,
          |
          |    -- Schedule
          |    schedule TEXT NOT NULL,
          |
          |    -- Retry Policy
          |    retryPolicy TEXT NOT NULL,
          |
          |    -- Status
          |    status TEXT NOT NULL,
          |
          |    -- Context
          |    parameters TEXT NOT NULL,
          |    workRequestId TEXT,
          |
          |    -- Metadata
          |    runAttemptCount INTEGER NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Each log row points to a task through taskId. Among the log columns, only message may be
      // null, which matches the nullable getString(5) read in TaskLogQueries.
      driver.execute(null, """
          |CREATE TABLE taskLogEntity (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    taskId INTEGER NOT NULL,
          |    created INTEGER NOT NULL,
          |    result TEXT NOT NULL,
          |    attempt INTEGER NOT NULL,
          |    message TEXT,
          |    FOREIGN KEY (taskId) REFERENCES taskEntity(id)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns at once for any oldVersion and newVersion, without touching the driver or invoking
    // the AfterVersion callbacks. This is consistent with a schema whose only version is 1.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
