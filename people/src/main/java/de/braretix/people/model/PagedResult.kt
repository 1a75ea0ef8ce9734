/*
 * Wraps a page of rows with its offset, total count and facets keyed by search field, and converts
 * it into the controller's PagedResultModel. map and mapNotNull transform only the rows, passing
 * offset, totalCount and facets through unchanged.
 */
package de.braretix.people.model

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMultimap
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.controller.model.PagedResultModel

class PagedResult<T>(val offset: Long, val totalCount: Long, val rows: List<T>, val facets: Map<SearchField, List<String>>) {
    companion object {
        /**
         * Flattens each value list into entries under the field's id, e.g. {F: [a, b]} gives
         * F.id→a and F.id→b; an empty list adds nothing.
         */
        fun Map<SearchField, List<String>>.toImmutableMultimap(): ImmutableMultimap<String, String> =
            ImmutableMultimap.builder<String, String>().apply {
                this@toImmutableMultimap.forEach { (searchField, values) -> values.forEach { put(searchField.id, it) } }
            }.build()
    }

    constructor(offset: Long, totalCount: Long, rows: List<T>) :
        this(offset, totalCount, rows, emptyMap())

    fun toPagedResultModel(): PagedResultModel<T> {
        // ImmutableList.copyOf throws on null elements.
        return PagedResultModel(offset, totalCount, ImmutableList.copyOf(rows), facets.toImmutableMultimap())
    }

    fun <R> map(transform: (T) -> R): PagedResult<R> =
        PagedResult(offset, totalCount, rows.map(transform), facets)

    /**
     * totalCount is kept as is, so it can differ from rows.size once nulls are dropped.
     */
    fun <R> mapNotNull(transform: (T) -> R?): PagedResult<R> =
        PagedResult(offset, totalCount, rows.mapNotNull(transform), facets)
}
