/*
 * Group rows by UUID. The finder returns a tenant's all-users group, or null when it has none.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroup
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface UserGroupRepository : JpaRepository<DbUserGroup, UUID> {
    fun findByTenantIdAndAllTenantUsersTrue(tenantId: UUID): DbUserGroup?
}
