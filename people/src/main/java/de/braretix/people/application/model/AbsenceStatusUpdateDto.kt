/*
 * Jackson builds this value; the JSON property `absent` fills isAbsent.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AbsenceStatusUpdateDto @JsonCreator constructor(@JsonProperty("absent") val isAbsent: Boolean)
