package de.braretix.people.business.usergroup.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.people.model.TenantId

/**
 * The value of a user group on the import topic `just.people.import.userGroup`, whose key is the group's id.
 */
class UserGroupKafkaModel @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("tenantId") val tenantId: TenantId,
    @JsonProperty("importMethod") val importMethod: String?
)
