/*
 * Guards user-group operations with the caller's AuthorizationContext before handing them to
 * UserGroupService or SearchService. Reading a group needs one of the roles the service lists as
 * seeing it. Changing a group, its members or its permissions goes through checkManage, which
 * first requires the group to exist. Tenant-wide operations check read or manage on the tenant id
 * directly.
 */
package de.braretix.people.application

import de.braretix.people.application.model.PermissionDetails
import de.braretix.people.application.model.UserGroupDetails
import de.braretix.people.application.model.UserGroupDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.permission.client.model.Role
import java.util.Optional
import org.springframework.stereotype.Service

@Service
class UserGroupApplicationService(
    private val userGroupService: UserGroupService,
    private val searchService: SearchService
) {

    /**
     * Creates a user group in the tenant; needs manage on the tenant.
     */
    fun createUserGroup(authCtx: AuthorizationContext, name: String, tenantId: TenantId): UserGroupId =
        authCtx.check(Role.manage(tenantId.asString())).run {
            // The caller's profile is passed on as the creator.
            userGroupService.createUserGroup(tenantId, name, authCtx.profileId)
        }

    /**
     * Gets the details of the user group if the authorization context may see it.
     */
    fun getUserGroupDetails(authCtx: AuthorizationContext, groupId: UserGroupId): Optional<UserGroupDetails> =
        userGroupService.findUserGroup(groupId)
            .filter { mayRead(authCtx, it) }
            .map {
                // The filter runs first, so members are counted only for a group the caller may
                // see.
                UserGroupDetails(
                    it.id, it.name, it.tenantId, it.isImported, it.isAllTenantUsers, userGroupService.countMembers(it.id)
                )
            }

    /**
     * Gets the group of all users of the tenant where it exists and the authorization context may see it, or, with
     * `mayInteract`, may manage it.
     */
    fun getAllTenantUsersGroup(authCtx: AuthorizationContext, tenantId: TenantId, mayInteract: Boolean): Optional<UserGroupDto> =
        userGroupService.findAllTenantUsersGroup(tenantId)
            .filter { if (mayInteract) authCtx.may(Role.manage(it.id.asString())) else mayRead(authCtx, it) }
            .map(::toDto)

    fun renameUserGroup(authCtx: AuthorizationContext, groupId: UserGroupId, name: String) {
        checkManage(authCtx, groupId)
        userGroupService.renameUserGroup(groupId, name)
    }

    fun deleteUserGroup(authCtx: AuthorizationContext, groupId: UserGroupId) {
        checkManage(authCtx, groupId)
        userGroupService.deleteUserGroup(groupId)
    }

    /**
     * Searches the user groups of the tenant that the authorization context may see; needs read on the tenant.
     */
    fun getUserGroups(authCtx: AuthorizationContext, tenantId: TenantId, query: String, offset: Int, limit: Int): PagedResult<UserGroupDto> =
        authCtx.check(Role.read(tenantId.asString())).run {
            // The caller's search roles go into the query, so the search applies visibility
            // instead of mayRead being run on each result.
            searchService.allUserGroups(tenantId, query, authCtx.searchRoles(), offset, limit)
                .map { UserGroupDto(it.id, it.name, it.isImported, it.isAllTenantUsers) }
        }

    fun updateMembers(authCtx: AuthorizationContext, groupId: UserGroupId, add: Set<ProfileId>, remove: Set<ProfileId>) {
        checkManage(authCtx, groupId)
        // Each profile becomes a Membership with this group, and both lists go to the service in
        // one call.
        userGroupService.updateMembers(add.map { Membership(groupId, it) }, remove.map { Membership(groupId, it) })
    }

    fun getUserGroupPermissions(authCtx: AuthorizationContext, groupId: UserGroupId): PermissionDetails {
        // Seeing the permissions of a group needs the same manage check as changing them.
        checkManage(authCtx, groupId)
        return PermissionDetails(userGroupService.getPermissions(groupId))
    }

    fun setUserGroupPermissions(authCtx: AuthorizationContext, groupId: UserGroupId, permissions: Map<Role, UserGroupRole>) {
        checkManage(authCtx, groupId)
        userGroupService.publishUserGroup(groupId, permissions)
    }

    /**
     * A group is readable when filterRoles keeps at least one of the roles that the service lists
     * as seeing it.
     */
    private fun mayRead(authCtx: AuthorizationContext, userGroup: UserGroup): Boolean =
        authCtx.filterRoles(userGroupService.getVisibleForRoles(userGroup)).isNotEmpty()

    /**
     * Checks that the group exists and the authorization context may manage it or its tenant.
     */
    private fun checkManage(authCtx: AuthorizationContext, groupId: UserGroupId) {
        // An unknown id fails with NotFoundException before any role is checked.
        val userGroup = userGroupService.findUserGroup(groupId)
            .orElseThrow { NotFoundException("Could not find user group", groupId.asString()) }
        // Manage on the group is enough. Only without it does manage on the group's tenant decide,
        // so a tenant manager passes for any group of that tenant.
        if (!authCtx.may(Role.manage(groupId.asString()))) {
            authCtx.check(Role.manage(userGroup.tenantId.asString()))
        }
    }

    companion object {
        private fun toDto(userGroup: UserGroup) =
            UserGroupDto(userGroup.id, userGroup.name, userGroup.isImported, userGroup.isAllTenantUsers)
    }
}
