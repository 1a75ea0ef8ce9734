package de.braretix.people.authorization

import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.Role
import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * The caller of a request: its tenant, its profile and the roles it holds.
 */
class AuthorizationContext(val tenantId: TenantId, val profileId: ProfileId, private val roles: Set<Role>) {

    /**
     * Only exact membership counts; holding one role implies no other here.
     */
    fun may(role: Role): Boolean = role in roles

    /** Answers 403 unless the caller holds the role. */
    fun check(role: Role) {
        if (!may(role)) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "Missing role $role")
        }
    }

    /**
     * Answers 403 when the role the action needs for this group is missing.
     */
    fun check(action: StaticAction, userGroupId: UserGroupId) = check(action.roleFor(userGroupId))

    /** The roles to search with: a document is found when it is visible for one of them. */
    fun searchRoles(): Set<Role> = roles

    /** The given roles that the caller holds. */
    fun filterRoles(roles: Collection<Role>): List<Role> = roles.filter(::may)
}
