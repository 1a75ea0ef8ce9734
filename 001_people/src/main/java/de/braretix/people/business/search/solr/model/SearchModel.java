package de.braretix.people.business.search.solr.model;

import javax.annotation.Nonnull;

/**
 * <p>
 * Common interface of the search models.
 * </p>
 * 
 */
public interface SearchModel {

	/**
	 * The type of the document
	 */
	@Nonnull
	public String getType();
}
