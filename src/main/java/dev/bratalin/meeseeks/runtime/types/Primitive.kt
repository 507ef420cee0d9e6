/*
 * Sealed Value branch for non-nested values, tagged by subclass name.
 */
package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

@Serializable
public sealed class Primitive : Value()
