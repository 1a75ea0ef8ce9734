package de.braretix.people.business.search.solr.model

/**
 * <p>
 * Common interface of the search models.
 * </p>
 * 
 */
interface SearchModel {

	/**
	 * The type of the document
	 */
	val type: String
}
