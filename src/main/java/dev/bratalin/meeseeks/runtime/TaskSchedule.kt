/*
 * Describes when a task runs: a serializable sealed type holding either one run after a delay or
 * repeated runs with an interval and flex window.
 */
package dev.bratalin.meeseeks.runtime

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable

@Serializable
public sealed class TaskSchedule {

    /**
     * The delay is a plain Long with no unit attached.
     */
    @Serializable
    public data class OneTime(
        public val initialDelay: Long = 0L
    ) : TaskSchedule()

    @Serializable
    public data class Periodic(
        public val interval: Duration = 60.seconds,
        public val flexWindow: Duration = Duration.ZERO
    ) : TaskSchedule()
}
