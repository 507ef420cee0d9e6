/*
 * A single serializable Primitive instance for null; as a data object it also gets a readable
 * toString.
 */
package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

@Serializable
public data object NullValue : Primitive()
