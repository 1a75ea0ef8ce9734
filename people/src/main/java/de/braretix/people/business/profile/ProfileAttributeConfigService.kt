/*
 * Holds the attribute list bound from the people settings and answers lookups on it by name, by
 * facetability and by search field.
 */
package de.braretix.people.business.profile

import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.SearchField
import java.util.Optional
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Service

/**
 * The configured profile attributes (`people.profile-attributes`).
 */
@Service
@ConfigurationProperties("people")
class ProfileAttributeConfigService {

    /**
     * Kept in configured order; empty until binding fills it.
     */
    var profileAttributes: List<ProfileAttributeConfig> = emptyList()

    /** the configured attributes by name */
    val configuration: Map<String, ProfileAttributeConfig>
        get() = profileAttributes.associateBy { it.name }

    /**
     * An attribute must be both facetable and searchable to yield a field, since searchField is
     * empty otherwise.
     */
    fun facetableFields(): List<SearchField> =
        profileAttributes.filter { it.isFacetable }.mapNotNull { it.searchField.orElse(null) }

    /**
     * First attribute, in configured order, whose search field equals the given one; empty if
     * none.
     */
    fun configFor(searchField: SearchField): Optional<ProfileAttributeConfig> =
        Optional.ofNullable(profileAttributes.firstOrNull { it.searchField.orElse(null) == searchField })
}
