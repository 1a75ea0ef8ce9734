/*
 * Turns a profile's configured attributes into the dynamic fields of its Solr document, leaving
 * out unconfigured names.
 */
package de.braretix.people.business.search.solr

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.SearchField

/**
 * Converts the configured attributes of a profile into the dynamic fields of its Solr document.
 */
class ProfileDynamicAttributeIndexer(private val configuration: Map<String, ProfileAttributeConfig>) {

    /**
     * Values become repeated entries under one key, e.g. dept with [a, null, b] gives
     * profile_dynamic_dept with a and b.
     */
    fun convertForSolrIndex(fields: Map<String, Collection<String?>>): Multimap<String, String> =
        ArrayListMultimap.create<String, String>().apply {
            // Unconfigured names are skipped; a list holding only nulls adds nothing, so its key
            // is absent.
            fields.filterKeys(configuration::containsKey).forEach { (name, values) ->
                putAll(SearchField.forAttribute(name).filter, values.filterNotNull())
            }
        }
}
