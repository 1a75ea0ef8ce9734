/*
 * Pairs a search field with values, any of which a filter matches.
 */
package de.braretix.people.business.search.model

class SearchFilter(val searchField: SearchField, val values: List<String>)
