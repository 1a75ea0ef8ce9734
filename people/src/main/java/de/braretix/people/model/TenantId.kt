/*
 * A tenant id whose text is tenant,<uuid>. Jackson reads it through parse, which rejects text of
 * any other type with IllegalArgumentException.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class TenantId(id: UUID) : AbstractId(TYPE, id) {
    companion object {
        private const val TYPE = "tenant"

        @JvmStatic
        @JsonCreator
        fun parse(text: String): TenantId = TenantId(parseId(TYPE, text))
    }
}
