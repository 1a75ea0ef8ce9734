/*
 * A user group's id, name, imported and all-tenant-users flags.
 */
package de.braretix.people.application.model

import de.braretix.people.model.UserGroupId

data class UserGroupDto(val id: UserGroupId, val name: String, val isImported: Boolean, val isAllTenantUsers: Boolean)
