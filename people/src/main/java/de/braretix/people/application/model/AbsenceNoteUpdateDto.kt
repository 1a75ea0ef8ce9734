/*
 * Jackson builds this value from JSON; the new absence note may be null.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AbsenceNoteUpdateDto @JsonCreator constructor(@JsonProperty("absenceNote") val absenceNote: String?)
