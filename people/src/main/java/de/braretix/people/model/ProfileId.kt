/*
 * A profile id whose text is profile,<uuid>. Jackson reads it through parse, which rejects text of
 * any other type with IllegalArgumentException.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class ProfileId(id: UUID) : AbstractId(TYPE, id) {
    companion object {
        private const val TYPE = "profile"

        @JvmStatic
        @JsonCreator
        fun parse(text: String): ProfileId = ProfileId(parseId(TYPE, text))
    }
}
