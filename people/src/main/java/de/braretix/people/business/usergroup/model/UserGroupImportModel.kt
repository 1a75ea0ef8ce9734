package de.braretix.people.business.usergroup.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID

/**
 * A user group to import; importMethod is null when none is given.
 */
data class UserGroupImportModel(
    val userGroupId: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val importMethod: String?
) {
    companion object {
        /** The tenant of a group that is not imported yet is unknown: the nil UUID stands for it until then. */
        fun createNotYetImported(userGroupId: UserGroupId) =
            UserGroupImportModel(userGroupId, "notYetImported", TenantId(UUID(0, 0)), null)
    }
}
