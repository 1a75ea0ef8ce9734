package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import java.io.Serializable
import java.util.UUID

/**
 * The profile wants to be reminded of the birthday of the reminder profile.
 */
@Entity
@IdClass(DbBirthdayReminder::class)
data class DbBirthdayReminder(
    @Id val profileId: UUID,
    @Id val reminderProfileId: UUID
) : Serializable
