/*
 * Reminder rows use the entity itself as their composite id. The finder picks, among the given
 * profiles, those whose birthday the profile set a reminder for.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbBirthdayReminder
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface BirthdayReminderRepository : JpaRepository<DbBirthdayReminder, DbBirthdayReminder> {
    fun findByProfileIdAndReminderProfileIdIn(profileId: UUID, reminderProfileIds: Collection<UUID>): List<DbBirthdayReminder>
}
