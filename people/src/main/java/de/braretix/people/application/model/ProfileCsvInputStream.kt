package de.braretix.people.application.model

import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.model.PagedResult
import java.io.InputStream

/**
 * The CSV export of profiles: the header row, then one row a profile with the values of the attributes, separated
 * by `;`. Pages are loaded by offset as they are read, until a page is shorter than the page size.
 */
class ProfileCsvInputStream(
    headerRow: String,
    private val loadPage: (Long) -> PagedResult<Profile>,
    private val attributes: List<ProfileAttributeConfig>,
    private val pageSize: Long
) : InputStream() {

    /**
     * The header is served first, before any page is loaded.
     */
    private var buffer = (headerRow + LINE_END).toByteArray()
    private var position = 0
    private var offset = 0L
    private var lastPageRead = false

    override fun read(): Int {
        // A loop, because a loaded page may be empty; an empty page is also the last one.
        while (position == buffer.size) {
            if (lastPageRead) {
                return -1
            }
            readPage()
        }
        // The byte is masked to 0..255 because bytes are signed and -1 means end of stream.
        return buffer[position++].toInt() and 0xFF
    }

    private fun readPage() {
        val rows = loadPage(offset).rows
        // The offset advances by pageSize, not by the number of rows returned.
        offset += pageSize
        lastPageRead = rows.size < pageSize
        // toByteArray encodes in UTF-8.
        buffer = rows.joinToString("") { row(it) + LINE_END }.toByteArray()
        position = 0
    }

    private fun row(profile: Profile): String =
        attributes.joinToString(";") { JustCsvUtils.csvEscape(value(profile, it.name)) }

    /**
     * Other attributes come from fields: null entries are dropped, several values are joined with
     * ", ", and a missing attribute gives an empty cell.
     */
    private fun value(profile: Profile, attribute: String): String? = when (attribute) {
        ProfileAttributeConfig.TITLE.name -> profile.title
        ProfileAttributeConfig.FIRST_NAME.name -> profile.firstName
        ProfileAttributeConfig.LAST_NAME.name -> profile.lastName
        ProfileAttributeConfig.ADDITIONAL_TITLE.name -> profile.additionalTitle
        ProfileAttributeConfig.ACTIVE.name -> profile.isActive.toString()
        else -> profile.fields[attribute]?.filterNotNull()?.joinToString(", ")
    }

    companion object {
        private const val LINE_END = "\n"
    }
}
