/*
 * Holds the profile data returned for profile search, with read-only properties for identity,
 * names, birthday, status flags, user group ids and dynamic fields. It implements SearchModel and
 * always reports its type as PROFILE. The constructor takes the dynamic fields as an optional
 * DynamicProfileFields and converts them into a plain map when the object is built.
 */
package de.braretix.people.business.search.solr.model

import com.google.common.base.MoreObjects
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID

open class ProfileSearchReadModel(
    val id: ProfileId,
    val uid: UUID?,
    val tenantId: TenantId?,
    val firstName: String,
    val lastName: String,
    val title: String,
    val additionalTitle: String,
    val profileHash: String,
    val imageUrl: String,
    val birthDay: Int?,
    val birthMonth: Int?,
    val blocked: Boolean,
    val active: Boolean,
    fields: DynamicProfileFields?,
    val userGroupIds: Set<UserGroupId> // TODO: passt hier nicht hin. oder?
) :
    SearchModel {
    /**
     * Never null. An absent DynamicProfileFields gives an empty map, so callers can read this
     * without a null check.
     */
    val fields: Map<String, Collection<String?>>

    init {
        this.fields = fields?.fields ?: emptyMap()
    }

    override val type: String
        get() = PROFILE

    /**
     * uid and tenantId are not included in this output.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("firstName", firstName)
            .add("lastName", lastName)
            .add("title", title)
            .add("additionalTitle", additionalTitle)
            .add("profileHash", profileHash)
            .add("imageUrl", imageUrl)
            .add("birthDay", birthDay)
            .add("birthMonth", birthMonth)
            .add("blocked", blocked)
            .add("active", active)
            .add("fields", fields)
            .add("userGroupIds", userGroupIds)
            .toString()
    }

    companion object {
        /**
         * The value the type property returns for every instance of this class.
         */
        const val PROFILE: String = "PROFILE"
    }
}
