/*
 * Flags default to false and type to TEXT, so a config built from a name alone, like the built-in
 * ones, is not searchable, facetable or translated.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.search.model.SearchField
import java.util.Optional

/**
 * How a profile attribute is shown and searched. The configured attributes come from the settings
 * (`people.profile-attributes`).
 */
data class ProfileAttributeConfig(
    val name: String,
    val isVisibleOnBadge: Boolean = false,
    val isSearchable: Boolean = false,
    val isFacetable: Boolean = false,
    val isClickable: Boolean = false,
    val isSearchInFacetsSupported: Boolean = false,
    val isPhoneNumber: Boolean = false,
    val type: AttributeType = AttributeType.TEXT,
    /** labels of the attribute's values by value */
    val translatedValues: Map<String, String> = emptyMap()
) {
    enum class AttributeType {
        TEXT,
        TEXT_PHONE
    }

    /**
     * True as soon as any value label is configured.
     */
    val isTranslated: Boolean
        get() = translatedValues.isNotEmpty()

    /**
     * Only searchable attributes get a field; e.g. name dept gives id, filter and facet
     * profile_dynamic_dept with tag dept.
     */
    val searchField: Optional<SearchField>
        get() = if (isSearchable) Optional.of(SearchField.forAttribute(name)) else Optional.empty()

    /**
     * Attributes read straight from profile properties; the CSV export matches attribute names
     * against these names before falling back to fields.
     */
    companion object {
        val TITLE = ProfileAttributeConfig("title")
        val FIRST_NAME = ProfileAttributeConfig("firstName")
        val LAST_NAME = ProfileAttributeConfig("lastName")
        val ADDITIONAL_TITLE = ProfileAttributeConfig("additionalTitle")
        val ACTIVE = ProfileAttributeConfig("active")
    }
}
