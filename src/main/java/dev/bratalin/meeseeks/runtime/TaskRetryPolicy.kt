package dev.bratalin.meeseeks.runtime

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable

/**
 * Defaults: no retries, 30-second backoff delay.
 */
@Serializable
public data class TaskRetryPolicy(
    public val maxRetries: Int = 0,
    public val backoffDelay: Duration = 30.seconds
)
