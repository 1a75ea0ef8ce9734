package de.braretix.people.business.search.solr

import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.util.ClientUtils

object SolrQueryHelper {

    /** Filters on any of the values, tagged so that a facet can exclude the filter. */
    fun addFilterQuery(query: SolrQuery, field: String, values: Collection<String>, tag: String) {
        // Each value is escaped and quoted, so it matches as one exact term; the tag lets a facet
        // exclude this filter.
        query.addFilterQuery(
            "{!tag=$tag}$field:(" + values.joinToString(" OR ") { "\"" + ClientUtils.escapeQueryChars(it) + "\"" } + ")"
        )
    }

    fun addFacetFieldWithExclusion(query: SolrQuery, field: String, key: String?, tag: String) {
        // With a key, the facet comes back under that key, not the field name: field `dept`, key
        // `d`, tag `t` give `{!ex=t key=d}dept`.
        query.addFacetField("{!ex=$tag" + key?.let { " key=$it" }.orEmpty() + "}" + field)
    }

    /**
     * Field `name` and boost 2.0 give `name^2.0`.
     */
    fun queryFieldWithBoost(field: String, boost: Float): String = "$field^$boost"

    /** Only facet values of the field that contain the value, ignoring case. */
    fun setFacetContains(query: SolrQuery, field: String, value: String) {
        query.set("f.$field.facet.contains", value)
        query.set("f.$field.facet.contains.ignoreCase", true)
    }

    fun setFacetFieldLimit(query: SolrQuery, field: String, limit: Int) {
        query.set("f.$field.facet.limit", limit)
    }
}
