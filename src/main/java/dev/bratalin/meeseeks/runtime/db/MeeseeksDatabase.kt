/*
 * Database entry point that exposes task and task-log query groups, with transactions inherited
 * from Transacter. The companion gets the schema and builds instances through the class-reference
 * extensions schema and newInstance.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.runtime.newInstance
import dev.bratalin.meeseeks.runtime.db.runtime.schema

public interface MeeseeksDatabase : Transacter {
  public val taskQueries: TaskQueries

  public val taskLogQueries: TaskLogQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MeeseeksDatabase::class.schema

    /**
     * Both entity adapters are required so that custom column types can be mapped on read and
     * write.
     */
    public operator fun invoke(
      driver: SqlDriver,
      taskEntityAdapter: TaskEntity.Adapter,
      taskLogEntityAdapter: TaskLogEntity.Adapter,
    ): MeeseeksDatabase = MeeseeksDatabase::class.newInstance(driver, taskEntityAdapter, taskLogEntityAdapter)
  }
}
