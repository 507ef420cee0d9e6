/*
 * Serializable sealed hierarchy of task states: pending, running, or finished.
 */
package dev.bratalin.meeseeks.runtime

import kotlinx.serialization.Serializable

@Serializable
sealed class TaskStatus {
    @Serializable
    data object Pending : TaskStatus()
    @Serializable
    data object Running : TaskStatus()

    /**
     * Both end states share Finished, so one type check covers either.
     */
    @Serializable
    sealed class Finished : TaskStatus() {
        @Serializable
        data object Completed : Finished()
        @Serializable
        data object Cancelled : Finished()
    }
}
