/*
 * Exposes the schema and a factory as extensions on MeeseeksDatabase::class, so callers get a
 * MeeseeksDatabaseImpl without naming it. JvmName fixes the Java class name that holds these
 * top-level declarations.
 */
@file:JvmName("MeeseeksDatabaseImplKt")

package dev.bratalin.meeseeks.runtime.db.runtime

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.db.TaskEntity
import dev.bratalin.meeseeks.runtime.db.TaskLogEntity
import kotlin.Unit
import kotlin.reflect.KClass

internal val KClass<MeeseeksDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MeeseeksDatabaseImpl.Schema

internal fun KClass<MeeseeksDatabase>.newInstance(
  driver: SqlDriver,
  taskEntityAdapter: TaskEntity.Adapter,
  taskLogEntityAdapter: TaskLogEntity.Adapter,
): MeeseeksDatabase = MeeseeksDatabaseImpl(driver, taskEntityAdapter, taskLogEntityAdapter)
