/*
 * The absence state of one profile. The note may be null.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import java.util.UUID

@Entity
data class DbAbsence(
    @Id val profileId: UUID,
    val absent: Boolean,
    val absenceNote: String?
)
