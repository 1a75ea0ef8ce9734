package de.braretix.people.business.search.solr.model

/**
 * A document to write to the search index.
 */
sealed interface SearchIndexModel
