package de.braretix.people.business.search.solr.model

import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID

/**
 * A profile as written to the search index, visible for the holders of any of the role texts.
 */
class ProfileSearchIndexModel(
    id: ProfileId,
    uid: UUID?,
    tenantId: TenantId?,
    firstName: String,
    lastName: String,
    title: String,
    additionalTitle: String,
    profileHash: String,
    imageUrl: String,
    birthDay: Int?,
    birthMonth: Int?,
    blocked: Boolean,
    active: Boolean,
    fields: DynamicProfileFields?,
    userGroupIds: Set<UserGroupId>,
    val visibleForRoles: Collection<String>
) : ProfileSearchReadModel(
    id, uid, tenantId, firstName, lastName, title, additionalTitle, profileHash, imageUrl, birthDay, birthMonth,
    blocked, active, fields, userGroupIds
), SearchIndexModel
