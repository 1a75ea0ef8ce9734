package de.braretix.people.authorization.models

import de.braretix.people.model.UserGroupId
import de.braretix.permission.client.model.Role

/**
 * An action on a user group and the role it needs.
 */
enum class StaticAction(private val role: (UserGroupId) -> Role) {
    /**
     * READ on a group needs the read role of that group's id.
     */
    READ({ Role.read(it.asString()) });

    fun roleFor(userGroupId: UserGroupId): Role = role(userGroupId)
}
