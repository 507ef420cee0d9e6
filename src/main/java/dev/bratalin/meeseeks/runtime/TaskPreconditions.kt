package dev.bratalin.meeseeks.runtime

import kotlinx.serialization.Serializable

/**
 * Conditions the device must meet before the task may run; by default there are none.
 */
@Serializable
public data class TaskPreconditions(
    public val requiresNetwork: Boolean = false,
    public val requiresCharging: Boolean = false
)
