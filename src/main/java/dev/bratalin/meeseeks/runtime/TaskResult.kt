/*
 * Log rows store Type by constant name, so renaming a constant breaks reading existing rows.
 */
package dev.bratalin.meeseeks.runtime

import kotlinx.serialization.Serializable

/**
 * The outcome of one run; a log row records only its [Type].
 */
@Serializable
public sealed class TaskResult {
    @Serializable
    public enum class Type {
        SUCCESS,
        FAILURE,
        RETRY
    }
}
