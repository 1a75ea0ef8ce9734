package de.braretix.people.business.search.solr.model

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

/**
 * A user group as written to the search index, visible for the holders of any of the role texts.
 */
class UserGroupSearchIndexModel(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val visibleForRoles: Collection<String>,
    val isAllTenantUsers: Boolean,
    val isImported: Boolean
) : SearchIndexModel
