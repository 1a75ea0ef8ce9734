/*
 * Serves birthday reminders and absence data for profiles, checking the caller's
 * AuthorizationContext before absence reads and writes. Reads work in bulk, and the single-profile
 * read goes through the bulk one. Every write goes through changeAbsence. It compares the target
 * with the caller's profile, loads or creates the row, applies the given copy and saves it.
 */
package de.braretix.people.application

import de.braretix.people.application.model.AbsenceDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.model.ProfileId
import de.braretix.people.persistence.AbsenceRepository
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.persistence.model.DbAbsence
import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.permission.client.model.Role
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.web.server.ResponseStatusException

@Service
class ProfileApplicationService(
    private val birthdayReminderRepository: BirthdayReminderRepository,
    private val absenceRepository: AbsenceRepository
) {

    /**
     * Reminds the profile of the authorization context of the birthday of the given profile.
     */
    fun saveBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        // The row pairs the reminding profile, taken from the caller, with the reminded one.
        // Delete builds the same pair.
        birthdayReminderRepository.save(DbBirthdayReminder(authCtx.profileId.id, reminderProfileId.id))
    }

    fun deleteBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        birthdayReminderRepository.delete(DbBirthdayReminder(authCtx.profileId.id, reminderProfileId.id))
    }

    /**
     * Gets the absence of the profile; needs read on the tenant.
     */
    fun getAbsenceInformation(authCtx: AuthorizationContext, profileId: ProfileId): AbsenceDto =
        getAbsenceInformation(authCtx, setOf(profileId)).getValue(profileId)

    fun getAbsenceInformation(authCtx: AuthorizationContext, profileIds: Set<ProfileId>): Map<ProfileId, AbsenceDto> =
        authCtx.check(Role.read(authCtx.tenantId.asString())).run {
            // Profiles without a stored row are simply missing from this map.
            val absences = absenceRepository.findAllById(profileIds.map { it.id }).associateBy { it.profileId }
            // Every requested id gets an entry, so the single read's getValue always finds its
            // key. A missing row maps to not absent with no note.
            profileIds.associateWith { toDto(absences[it.id]) }
        }

    /**
     * Changes the absence status of the profile; a profile changes only its own.
     */
    fun changeAbsenceStatus(authCtx: AuthorizationContext, profileId: ProfileId, isAbsent: Boolean): AbsenceDto =
        changeAbsence(authCtx, profileId) { it.copy(absent = isAbsent) }

    fun changeAbsenceNote(authCtx: AuthorizationContext, profileId: ProfileId, absenceNote: String?): AbsenceDto =
        changeAbsence(authCtx, profileId) { it.copy(absenceNote = absenceNote) }

    private fun changeAbsence(authCtx: AuthorizationContext, profileId: ProfileId, change: (DbAbsence) -> DbAbsence): AbsenceDto {
        if (profileId != authCtx.profileId) {
            throw ResponseStatusException(HttpStatus.FORBIDDEN, "A profile changes only its own absence")
        }
        // With no row yet, the change starts from not absent and no note, so the first change
        // creates the row.
        val absence = absenceRepository.findById(profileId.id).orElse(DbAbsence(profileId.id, false, null))
        return toDto(absenceRepository.save(change(absence)))
    }

    companion object {
        private fun toDto(absence: DbAbsence?) = AbsenceDto(absence?.absent ?: false, absence?.absenceNote)
    }
}
