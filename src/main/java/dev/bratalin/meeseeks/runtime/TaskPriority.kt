/*
 * Three task priority levels; the database stores each by its enum name.
 */
package dev.bratalin.meeseeks.runtime

import kotlinx.serialization.Serializable

@Serializable
public enum class TaskPriority {
    LOW,
    NORMAL,
    HIGH
}
