/*
 * Pairs a search field with one text value for its facet.
 */
package de.braretix.people.business.search.model

class FacetFilter(val searchField: SearchField, val value: String)
