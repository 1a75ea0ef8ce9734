/*
 * Calls PagedResult.map as a function, converting a result with a transform.
 */
package de.braretix.people.application.utils

import de.braretix.people.model.PagedResult

object PagedResults {
    fun <T, R> map(result: PagedResult<T>, transform: (T) -> R): PagedResult<R> = result.map(transform)
}
