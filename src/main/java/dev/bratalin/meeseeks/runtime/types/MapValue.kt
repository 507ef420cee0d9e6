/*
 * Holds a map from String keys to Value entries as a serializable Collection.
 */
package dev.bratalin.meeseeks.runtime.types

import kotlinx.serialization.Serializable

@Serializable
public data class MapValue(val value: Map<String, Value>) : Collection()
