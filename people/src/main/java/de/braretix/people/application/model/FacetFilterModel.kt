package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Narrows the facet of a search field to the values that contain the value.
 */
class FacetFilterModel @JsonCreator constructor(
    @JsonProperty("searchFieldId") val searchFieldId: String,
    @JsonProperty("value") val value: String
)
