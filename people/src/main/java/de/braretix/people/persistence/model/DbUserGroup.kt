/*
 * A stored group row. createdBy is null for the all-users group, and renaming works through copy.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import java.util.UUID

@Entity
data class DbUserGroup(
    @Id val id: UUID,
    val tenantId: UUID,
    val name: String,
    val createdBy: UUID?,
    val allTenantUsers: Boolean,
    val imported: Boolean,
    val importMethod: String?
)
