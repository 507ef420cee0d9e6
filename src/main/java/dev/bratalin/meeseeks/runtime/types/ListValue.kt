/*
 * Holds an ordered list of Value elements as a serializable Collection.
 */
package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

@Serializable
public data class ListValue(val value: List<Value>) : Collection()
