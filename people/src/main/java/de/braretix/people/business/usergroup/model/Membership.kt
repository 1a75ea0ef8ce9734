package de.braretix.people.business.usergroup.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId

/**
 * A profile's membership in a user group; the key of the import topic `just.people.import.userGroupMembers`.
 */
class Membership @JsonCreator constructor(
    @JsonProperty("userGroupId") val userGroupId: UserGroupId,
    @JsonProperty("profileId") val profileId: ProfileId
) {
    /** identifies the membership */
    val membership: String
        get() = "$userGroupId;$profileId"
}
