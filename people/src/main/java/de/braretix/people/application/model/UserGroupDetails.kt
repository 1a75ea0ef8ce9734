/*
 * Describes a user group with its tenant, import and all-tenant-users flags, and member count.
 */
package de.braretix.people.application.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class UserGroupDetails(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isImported: Boolean,
    val isAllTenantUsers: Boolean,
    val memberCount: Long
)
