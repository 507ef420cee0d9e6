package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

/**
 * A task parameter value: either a [Primitive] or a [Collection] of further values.
 */
@Serializable
public sealed class Value
