/*
 * Carries whether someone is absent and an optional absence note.
 */
package de.braretix.people.application.model

data class AbsenceDto(val isAbsent: Boolean, val absenceNote: String?)
