/*
 * A user group id whose text is userGroup,<uuid>. Jackson reads it through parse, which rejects
 * text of any other type with IllegalArgumentException.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class UserGroupId(id: UUID) : AbstractId(TYPE, id) {
    companion object {
        private const val TYPE = "userGroup"

        @JvmStatic
        @JsonCreator
        fun parse(text: String): UserGroupId = UserGroupId(parseId(TYPE, text))
    }
}
