package de.braretix.people.business.search.model

/**
 * A searchable profile attribute: its id, the Solr fields to filter and facet on, and the tag of its filter, which
 * its facet excludes.
 */
data class SearchField(val id: String, val filter: String, val facet: String, val tag: String) {

    /**
     * Returns the id, which is what string joins and log output show.
     */
    override fun toString(): String = id

    companion object {
        private const val DYNAMIC_FIELD_PREFIX = "profile_dynamic_"

        /**
         * id, filter and facet are all the prefixed name and the tag is the bare name:
         * "department" gives "profile_dynamic_department" three times and tag "department".
         */
        fun forAttribute(name: String): SearchField =
            (DYNAMIC_FIELD_PREFIX + name).let { SearchField(it, it, it, name) }
    }
}
