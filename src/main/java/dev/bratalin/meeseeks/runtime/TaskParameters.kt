package dev.bratalin.meeseeks.runtime

import dev.bratalin.meeseeks.runtime.types.Value
import kotlinx.serialization.Serializable

/**
 * The task's named values.
 */
@Serializable
public data class TaskParameters(
    public val values: Map<String, Value> = emptyMap()
)
