/*
 * A membership row that is its own composite id class, so equal group and profile UUIDs mean the
 * same row.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import java.io.Serializable
import java.util.UUID

@Entity
@IdClass(DbUserGroupMember::class)
data class DbUserGroupMember(
    @Id val userGroupId: UUID,
    @Id val profileId: UUID
) : Serializable
