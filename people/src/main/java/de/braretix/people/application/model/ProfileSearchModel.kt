/*
 * Search input read by Jackson, where a missing search string or filter list becomes empty, so
 * only the facet filter can be null.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class ProfileSearchModel @JsonCreator constructor(
    @JsonProperty("searchString") searchString: String?,
    @JsonProperty("searchFilter") searchFilter: List<SearchFilterModel>?,
    @JsonProperty("facetFilter") val facetFilter: FacetFilterModel?
) {
    val searchString: String = searchString.orEmpty()
    val searchFilter: List<SearchFilterModel> = searchFilter.orEmpty()

    companion object {
        // A search with no text, no filters and no facet filter.
        val EMPTY = ProfileSearchModel(null, null, null)
    }
}
