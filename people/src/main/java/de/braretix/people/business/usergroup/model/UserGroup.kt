/*
 * The service-side view of a group, built from a DbUserGroup row, with no creator, import method
 * or permissions.
 */
package de.braretix.people.business.usergroup.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class UserGroup(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isAllTenantUsers: Boolean,
    val isImported: Boolean
)
