package de.braretix.people.persistence.model

import de.braretix.people.model.UserGroupRole
import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import java.io.Serializable
import java.util.UUID

/**
 * The holders of the role (a role text) have the user group role on the group.
 */
@Entity
@IdClass(DbUserGroupPermission.Key::class)
data class DbUserGroupPermission(
    @Id val userGroupId: UUID,
    @Id val role: String,
    @Enumerated(EnumType.STRING) val userGroupRole: UserGroupRole
) {
    @Embeddable
    data class Key(val userGroupId: UUID, val role: String) : Serializable
}
