/*
 * Search and display settings of one profile attribute. searchFieldId is the only field that may
 * be null.
 */
package de.braretix.people.controller.model

data class ProfileAttributeSearchConfigurationDto(
    val name: String,
    val visibleOnBadge: Boolean,
    val searchable: Boolean,
    val facetable: Boolean,
    val clickable: Boolean,
    val searchFieldId: String?,
    val searchInFacetsSupported: Boolean,
    val translated: Boolean,
    val phoneNumber: Boolean
)
