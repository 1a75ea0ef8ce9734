/*
 * Exposes user group management over REST under /api/usergroups: creating, reading, renaming and
 * deleting groups, listing them a page at a time, editing membership, searching member profiles,
 * and reading or replacing role permissions. Group operations go to UserGroupApplicationService,
 * and every handler passes along the request's AuthorizationContext. Where a tenant is needed, it
 * comes from that context, never from request parameters. Member lookups go through
 * SearchApplicationService.allProfiles, and each search hit is reduced to its profile. Create and
 * permission update re-read through the service after writing, so their responses show stored
 * state.
 */
package de.braretix.people.controller

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.Strings

import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.UserGroupApplicationService
import de.braretix.people.application.model.PermissionDetails
import de.braretix.people.application.model.ProfileSearchModel
import de.braretix.people.application.model.UserGroupDetails
import de.braretix.people.application.model.UserGroupDto
import de.braretix.people.application.utils.PagedResults
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.permission.client.model.Role

import java.util.function.Supplier

import javax.annotation.Nonnull

import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/usergroups")
open class UserGroupController(
        private val userGroupApplicationService: UserGroupApplicationService,
        private val searchApplicationService: SearchApplicationService
) {

    /**
     * Request body holding only a "name" field; both createGroup and updateUserGroup read it.
     */
    class UserGroupNameModel @JsonCreator constructor(@JsonProperty("name") val name: String)

    @PostMapping
    fun createGroup(authCtx: AuthorizationContext, @RequestBody userGroupNameModel: UserGroupNameModel): UserGroupDetails {
        /**
         * The returned id is used straight away to load details, so if that lookup comes back
         * empty the client gets a NotFoundException even though the group was created.
         */
        val groupId = userGroupApplicationService.createUserGroup(authCtx, userGroupNameModel.name, authCtx.tenantId)
        return userGroupApplicationService.getUserGroupDetails(authCtx, groupId)
                .orElseThrow(userGroupNotFound(groupId))
    }

    @GetMapping("/{groupId}")
    fun getGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId): UserGroupDetails {
        return userGroupApplicationService.getUserGroupDetails(authCtx, groupId)
                .orElseThrow(userGroupNotFound(groupId))
    }

    /**
     * mayInteract falls back to false when the parameter is absent. An empty Optional becomes a
     * null body rather than an error, unlike getGroup, which throws.
     */
    @GetMapping("/allUsers")
    fun getAllTenantUsersGroup(@RequestParam(value = "mayInteract", required = false, defaultValue = "false") mayInteract: Boolean, authCtx: AuthorizationContext): UserGroupDto? {
        return userGroupApplicationService.getAllTenantUsersGroup(authCtx, authCtx.tenantId, mayInteract).orElse(null)
    }

    @PutMapping("/{groupId}")
    fun updateUserGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId, @RequestBody userGroupNameModel: UserGroupNameModel) {
        userGroupApplicationService.renameUserGroup(authCtx, groupId, userGroupNameModel.name)
    }

    @DeleteMapping("/{groupId}")
    fun deleteUserGroup(authCtx: AuthorizationContext, @PathVariable groupId: UserGroupId) {
        userGroupApplicationService.deleteUserGroup(authCtx, groupId)
    }

    /**
     * A missing query is turned into an empty string by Guava's nullToEmpty before reaching the
     * service. offset and limit have no defaults, so a request without them fails parameter
     * binding.
     */
    @GetMapping
    @Nonnull
    fun getAllGroups(
            @RequestParam(value = "query", required = false) query: String?,
            @RequestParam(value = "offset") offset: Int,
            @RequestParam(value = "limit") limit: Int,
            authCtx: AuthorizationContext): PagedResult<UserGroupDto> = userGroupApplicationService.getUserGroups(authCtx, authCtx.tenantId, Strings.nullToEmpty(query), offset, limit)

    /**
     * Both sets are handed to updateMembers unchanged; how a profile listed in both add and remove
     * is treated is left to the service.
     */
    class GroupEditMembersModel @JsonCreator constructor(@JsonProperty("add") val add: Set<ProfileId>,
                                                         @JsonProperty("remove") val remove: Set<ProfileId>)

    @PutMapping("/{groupId}/members")
    fun updateGroupMembers(authCtx: AuthorizationContext,@PathVariable groupId: UserGroupId, @RequestBody groupEditMembersModel: GroupEditMembersModel) {
        userGroupApplicationService.updateMembers(authCtx, groupId, groupEditMembersModel.add, groupEditMembersModel.remove)
    }

    /**
     * Searches with the optional query (absent becomes "", e.g. no query parameter searches with
     * an empty string), an empty filter list and nulls for the facet and fifth arguments. The path
     * groupId is the restriction that limits hits to this group.
     */
    @GetMapping("/{groupId}/members")
    fun getUserGroupMembers(
            authCtx: AuthorizationContext,
            @RequestParam(value = "query", required = false) query: String?,
            @RequestParam(value = "offset") offset: Int,
            @RequestParam(value = "limit") limit: Int,
            @PathVariable groupId: UserGroupId): PagedResult<Profile> {
        return PagedResults.map(searchApplicationService.allProfiles(authCtx, query ?: "", emptyList(), null, null, groupId, offset, limit)) { it.profile }
    }

    /**
     * Same search as the group-scoped GET, but with null in the group position, so results are not
     * limited to any one group.
     */
    @GetMapping("/members")
    fun getUserGroupMembers(
            authCtx: AuthorizationContext,
            @RequestParam(value = "query", required = false) query: String?,
            @RequestParam(value = "offset") offset: Int,
            @RequestParam(value = "limit") limit: Int): PagedResult<Profile> {
        return PagedResults.map(searchApplicationService.allProfiles(authCtx, query ?: "", emptyList(), null, null, null, offset, limit)) { it.profile }
    }

    /**
     * POST variant that takes the search string, filters and facet filter from the body, and lets
     * offset default to 0 and limit to 50. Its result is converted to a PagedResultModel, whereas
     * the GET variants return PagedResult.
     */
    @PostMapping("/{groupId}/members")
    fun filterUserGroupMembers(
            authCtx: AuthorizationContext,
            @RequestParam(value = "offset", defaultValue = "0") offset: Int,
            @RequestParam(value = "limit", defaultValue = "50") limit: Int,
            @PathVariable groupId: UserGroupId,
            @RequestBody profileSearchModel: ProfileSearchModel): PagedResultModel<Profile> {
        val searchString = profileSearchModel.searchString
        val searchFilter = profileSearchModel.searchFilter
        return searchApplicationService.allProfiles(
                authCtx, searchString, searchFilter, profileSearchModel.facetFilter, null, groupId, offset, limit)
                .map { it.profile }
                .toPagedResultModel()
    }

    /**
     * Body-driven search like the group-scoped POST, with null in the group position so no group
     * limits the results.
     */
    @PostMapping("/members")
    fun filterUserGroupMembers(
            authCtx: AuthorizationContext,
            @RequestParam(value = "offset", defaultValue = "0") offset: Int,
            @RequestParam(value = "limit", defaultValue = "50") limit: Int,
            @RequestBody profileSearchModel: ProfileSearchModel): PagedResultModel<Profile> {
        val searchString = profileSearchModel.searchString
        val searchFilter = profileSearchModel.searchFilter
        return searchApplicationService.allProfiles(
                authCtx, searchString, searchFilter, profileSearchModel.facetFilter, null, null, offset, limit)
                .map { it.profile }
                .toPagedResultModel()
    }

    @GetMapping("/{groupId}/permissions")
    fun getUserGroupPermissions(
            authCtx: AuthorizationContext,
            @PathVariable groupId: UserGroupId): PermissionDetails = userGroupApplicationService.getUserGroupPermissions(authCtx, groupId)

    @PutMapping("/{groupId}/permissions")
    fun updateUserGroupPermissions(
            authCtx: AuthorizationContext,
            @PathVariable groupId: UserGroupId,
            @RequestBody userGroupRoles: Map<Role, UserGroupRole>): PermissionDetails {
        // Permissions are written first and then read back in a separate call, so the response
        // shows what the service holds after the update rather than echoing the request map.
        userGroupApplicationService.setUserGroupPermissions(authCtx, groupId, userGroupRoles)
        return userGroupApplicationService.getUserGroupPermissions(authCtx, groupId)
    }

    /**
     * Returns a Supplier so the exception is only built when orElseThrow finds the Optional empty.
     * The message and the second argument both carry the group id's string form.
     */
    private fun userGroupNotFound(groupId: UserGroupId): Supplier<NotFoundException> {
        return Supplier<NotFoundException> { NotFoundException("Could not find user group $groupId", groupId.toString()) }
    }
}
