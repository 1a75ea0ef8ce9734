/*
 * Permission rows keyed by group UUID and role text. UserGroupService reads, reconciles and
 * bulk-deletes them per group.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroupPermission
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface UserGroupPermissionRepository : JpaRepository<DbUserGroupPermission, DbUserGroupPermission.Key> {
    fun findByUserGroupId(userGroupId: UUID): List<DbUserGroupPermission>

    fun deleteByUserGroupId(userGroupId: UUID)
}
