package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A filter on a search field: the field's id and the values of which one must match. Its text form, used in request
 * parameters, is `<id>:<value>|<value>…`.
 */
class SearchFilterModel @JsonCreator constructor(
    @JsonProperty("id") val id: String,
    @JsonProperty("values") val values: List<String>
) {
    override fun toString(): String = id + ":" + values.joinToString("|")

    companion object {
        @JvmStatic
        fun parse(text: String): SearchFilterModel {
            // Only the first colon splits, so "dept:a:b|c" gives id "dept" and values "a:b" and
            // "c".
            val colon = text.indexOf(':')
            // Text without a colon or with an empty id is rejected. "dept:" gives one empty value.
            require(colon > 0) { "Invalid search filter: $text" }
            return SearchFilterModel(text.substring(0, colon), text.substring(colon + 1).split('|'))
        }
    }
}
