/*
 * Holds a 64-bit Long as a serializable Primitive.
 */
package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

@Serializable
public data class LongValue(val value: Long) : Primitive()
