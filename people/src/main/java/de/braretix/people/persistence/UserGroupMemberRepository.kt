/*
 * Membership rows keyed by the entity itself. The full listing sorted by group and then profile
 * feeds the membership checksum, and the count and bulk delete work per group.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbUserGroupMember
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMember> {
    fun findByUserGroupIdOrderByProfileId(userGroupId: UUID): List<DbUserGroupMember>

    fun findAllByOrderByUserGroupIdAscProfileIdAsc(): List<DbUserGroupMember>

    fun countByUserGroupId(userGroupId: UUID): Long

    fun deleteByUserGroupId(userGroupId: UUID)
}
