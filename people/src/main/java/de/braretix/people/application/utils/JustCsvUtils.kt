package de.braretix.people.application.utils

object JustCsvUtils {

    /** The value as a CSV field: quoted when it holds `;`, `"` or a line break, empty for `null`. */
    @JvmStatic
    fun csvEscape(value: String?): String = when {
        value == null -> ""
        // For example, a"b becomes "a""b".
        value.any { it == ';' || it == '"' || it == '\n' || it == '\r' } -> "\"" + value.replace("\"", "\"\"") + "\""
        else -> value
    }
}
