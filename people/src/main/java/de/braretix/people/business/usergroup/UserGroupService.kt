/*
 * Reads and writes user groups through three repositories and maps each stored row to the
 * UserGroup model. Every write to a group row or its permissions ends in publish, which indexes
 * the row in search and then sends its JSON to Kafka. Both create methods save the row first and
 * then call publishUserGroup, which loads the row back by id, so it needs the group to exist.
 * Deleting removes the member and permission rows before the group row, then the search document,
 * and then sends a null value keyed by the group id. Membership changes touch only the member
 * table and publish nothing.
 */
package de.braretix.people.business.usergroup

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.hash.Hashing
import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.people.persistence.UserGroupMemberRepository
import de.braretix.people.persistence.UserGroupPermissionRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.people.persistence.model.DbUserGroupMember
import de.braretix.people.persistence.model.DbUserGroupPermission
import de.braretix.permission.client.model.Role
import java.nio.charset.StandardCharsets
import java.util.Optional
import java.util.UUID
import org.springframework.context.event.EventListener
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Keeps the user groups, their members and permissions in the database, and publishes each change of a group to
 * the search index and to the topic `just.people.userGroup`.
 */
@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val memberRepository: UserGroupMemberRepository,
    private val permissionRepository: UserGroupPermissionRepository,
    private val searchService: SearchService,
    private val kafkaTemplate: KafkaTemplate<String, String>,
    private val objectMapper: ObjectMapper
) {

    /**
     * An unknown id gives an empty Optional. The mapped model carries no permissions or members.
     */
    fun findUserGroup(userGroupId: UserGroupId): Optional<UserGroup> =
        userGroupRepository.findById(userGroupId.id).map(::toUserGroup)

    /**
     * Ids without a row are left out, so the map can be smaller than the input: three ids with two
     * stored rows give two entries. The keys are the ids of the mapped models, which equal the
     * input ids because AbstractId compares type and UUID.
     */
    fun getUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(userGroupIds.map { it.id }).map(::toUserGroup).associateBy { it.id }

    /**
     * The repository returns null when the tenant has no all-users group, and ofNullable turns
     * that into an empty Optional.
     */
    fun findAllTenantUsersGroup(tenantId: TenantId): Optional<UserGroup> =
        Optional.ofNullable(userGroupRepository.findByTenantIdAndAllTenantUsersTrue(tenantId.id)).map(::toUserGroup)

    /**
     * An unknown group gives an empty map, not a NotFoundException, because the lookup only
     * filters permission rows by group UUID.
     */
    fun getPermissions(userGroupId: UserGroupId): Map<Role, UserGroupRole> =
        permissionRepository.findByUserGroupId(userGroupId.id).associate { Role.create(it.role) to it.userGroupRole }

    /**
     * Gives zero both for an empty group and for an id that has no group row.
     */
    fun countMembers(userGroupId: UserGroupId): Long = memberRepository.countByUserGroupId(userGroupId.id)

    /** The roles for which the group is visible. */
    fun getVisibleForRoles(userGroup: UserGroup): Set<Role> = searchService.getVisibleForRoles(userGroup.id, userGroup.tenantId)

    /** Creates a group whose members may read it. */
    @Transactional
    fun createUserGroup(tenantId: TenantId, name: String, createdBy: ProfileId): UserGroupId {
        // The UUID is drawn at random, so two calls with the same name create two groups.
        val userGroupId = UserGroupId(UUID.randomUUID())
        // Sets createdBy, with allTenantUsers and imported false and no import method. The row
        // must be saved before publishUserGroup, which loads it by id and throws NotFoundException
        // otherwise.
        userGroupRepository.save(DbUserGroup(userGroupId.id, tenantId.id, name, createdBy.id, false, false, null))
        // The only initial permission makes holders of the group's own role READER.
        publishUserGroup(userGroupId, mapOf(Role.userGroupRole(userGroupId.id) to UserGroupRole.READER))
        return userGroupId
    }

    @Transactional
    fun createOrGetAllTenantUsersGroup(tenantId: TenantId): UserGroupId {
        // When the tenant already has the group, its id is returned and nothing is saved or
        // published, so repeated calls give the same id.
        userGroupRepository.findByTenantIdAndAllTenantUsersTrue(tenantId.id)?.let { return UserGroupId(it.id) }
        val userGroupId = UserGroupId(UUID.randomUUID())
        // Has no creator, has allTenantUsers true, and takes the fixed name from the companion.
        userGroupRepository.save(DbUserGroup(userGroupId.id, tenantId.id, ALL_TENANT_USERS_NAME, null, true, false, null))
        // Readers are the holders of the read role on the tenant's id text, not of a role on the
        // group.
        publishUserGroup(userGroupId, mapOf(Role.read(tenantId.asString()) to UserGroupRole.READER))
        return userGroupId
    }

    /** Stores the permissions of the group, then publishes it. */
    @Transactional
    fun publishUserGroup(userGroupId: UserGroupId, permissions: Map<Role, UserGroupRole>) {
        // Loaded first, so an unknown id throws NotFoundException before any permission row
        // changes.
        val userGroup = getDbUserGroup(userGroupId)
        // Deletes only the stored rows whose role is missing from the map. With stored roles {A,
        // B} and a map {B, C}, A is deleted and B and C are saved. An empty map deletes every row
        // of the group.
        permissionRepository.deleteAll(
            permissionRepository.findByUserGroupId(userGroupId.id).filter { Role.create(it.role) !in permissions })
        // Every entry is saved under its (group, role) key, so a role that is already stored gets
        // the user group role from the map.
        permissionRepository.saveAll(permissions.map { (role, userGroupRole) ->
            DbUserGroupPermission(userGroupId.id, role.asString(), userGroupRole)
        })
        // Publishes the row loaded at the start. The Kafka value holds only the five UserGroup
        // fields, not the permissions just stored.
        publish(userGroup)
    }

    @Transactional
    fun renameUserGroup(userGroupId: UserGroupId, name: String) {
        // copy keeps every other column. The entity returned by save is the one published. An
        // unknown id throws before anything is saved.
        publish(userGroupRepository.save(getDbUserGroup(userGroupId).copy(name = name)))
    }

    /** Deletes the group with its members and permissions, its search document, and sends a tombstone. */
    @Transactional
    fun deleteUserGroup(userGroupId: UserGroupId) {
        // Child rows go first, so no member or permission row is left for a group row that is
        // gone.
        memberRepository.deleteByUserGroupId(userGroupId.id)
        permissionRepository.deleteByUserGroupId(userGroupId.id)
        userGroupRepository.deleteById(userGroupId.id)
        searchService.deleteUserGroup(userGroupId)
        // A null value is a tombstone. Its key is the same id text that publish uses, so it
        // follows the group's earlier records under that key.
        kafkaTemplate.send(USER_GROUP_TOPIC, userGroupId.asString(), null)
    }

    /**
     * Deletions run before saves, so a membership that is in both lists ends up stored. Nothing is
     * indexed or sent to Kafka here.
     */
    @Transactional
    fun updateMembers(membersToSave: List<Membership>, membersToDelete: List<Membership>) {
        memberRepository.deleteAll(membersToDelete.map { DbUserGroupMember(it.userGroupId.id, it.profileId.id) })
        memberRepository.saveAll(membersToSave.map { DbUserGroupMember(it.userGroupId.id, it.profileId.id) })
    }

    /** A hash over all memberships, in the order of group and profile. */
    val userGroupMembershipChecksum: String
        get() = Hashing.sha256().hashString(
            memberRepository.findAllByOrderByUserGroupIdAscProfileIdAsc()
                .joinToString("\n") { "${it.userGroupId};${it.profileId}" },
            StandardCharsets.UTF_8
        ).toString()

    /**
     * Republishes every stored group one at a time: each is indexed and sent in turn, and no
     * permission is changed.
     */
    @EventListener
    fun publishAllUserGroups(event: InternalPublishAllUsergroupsEvent) {
        userGroupRepository.findAll().forEach(::publish)
    }

    /**
     * The NotFoundException message ends with ": " and the id text, for example
     * "userGroup,<uuid>".
     */
    private fun getDbUserGroup(userGroupId: UserGroupId): DbUserGroup =
        userGroupRepository.findById(userGroupId.id)
            .orElseThrow { NotFoundException("Could not find user group", userGroupId.asString()) }

    private fun publish(userGroup: DbUserGroup) {
        searchService.indexUserGroups(listOf(userGroup))
        val model = toUserGroup(userGroup)
        kafkaTemplate.send(USER_GROUP_TOPIC, model.id.asString(), objectMapper.writeValueAsString(model))
    }

    /**
     * USER_GROUP_TOPIC is public so that PeopleTest can create the topic on its embedded broker.
     */
    companion object {
        const val USER_GROUP_TOPIC = "just.people.userGroup"
        private const val ALL_TENANT_USERS_NAME = "All users"

        /**
         * Drops createdBy and importMethod and maps the allTenantUsers and imported columns to the
         * two is-flags.
         */
        private fun toUserGroup(userGroup: DbUserGroup) = UserGroup(
            UserGroupId(userGroup.id), userGroup.name, TenantId(userGroup.tenantId), userGroup.allTenantUsers,
            userGroup.imported
        )
    }
}
