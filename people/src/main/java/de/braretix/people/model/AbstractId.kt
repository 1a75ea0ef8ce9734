package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonValue
import java.util.UUID

/**
 * An id of the form `<type>,<uuid>`.
 */
abstract class AbstractId protected constructor(private val type: String, val id: UUID) {

    @JsonValue
    fun asString(): String = "$type,$id"

    override fun toString(): String = asString()

    override fun equals(other: Any?): Boolean = other is AbstractId && other.type == type && other.id == id

    /**
     * Only the UUID: equal ids always share it, so this agrees with equals; ids of two types with
     * one UUID merely collide.
     */
    override fun hashCode(): Int = id.hashCode()

    companion object {
        /** Reads the UUID of an id text of the given type, throws [IllegalArgumentException] on any other text. */
        @JvmStatic
        protected fun parseId(type: String, text: String): UUID {
            require(text.startsWith("$type,")) { "Not a $type id: $text" }
            return UUID.fromString(text.substring(type.length + 1))
        }
    }
}
