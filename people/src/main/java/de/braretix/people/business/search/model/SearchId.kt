package de.braretix.people.business.search.model

import de.braretix.people.model.AbstractId

/**
 * The id of a document in the search index.
 */
class SearchId(private val id: AbstractId) {
    /**
     * For user groups this equals the id field written when indexing, so deleteById finds the
     * document.
     */
    fun toCanonicalId(): String = id.asString()
}
