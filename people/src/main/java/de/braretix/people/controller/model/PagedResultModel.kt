/*
 * Holds one page of rows with its offset, total count and facets, which default to empty.
 */
package de.braretix.people.controller.model

import com.google.common.collect.ImmutableMultimap

class PagedResultModel<T> @JvmOverloads constructor(
    val offset: Long,
    val totalCount: Long,
    val rows: List<T>,
    val facets: ImmutableMultimap<String, String> = ImmutableMultimap.of()
)
