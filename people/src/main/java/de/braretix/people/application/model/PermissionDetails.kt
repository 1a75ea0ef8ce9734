package de.braretix.people.application.model

import de.braretix.people.model.UserGroupRole
import de.braretix.permission.client.model.Role

/**
 * The permissions of a user group: what the holders of each role may do with it.
 */
data class PermissionDetails(val permissions: Map<Role, UserGroupRole>)
