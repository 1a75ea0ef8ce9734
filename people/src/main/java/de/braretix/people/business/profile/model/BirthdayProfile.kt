/*
 * Reduces an indexed profile to the data shown for a birthday, including the caller's reminder
 * flag.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId

data class BirthdayProfile(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val title: String,
    val imageUrl: String,
    val birthDay: Int,
    val birthMonth: Int,
    /** whether the caller set a reminder for this birthday */
    val isReminderActive: Boolean
) {
    companion object {
        /** The birthday of the profile, `null` without one. */
        fun toBirthdayProfile(profile: ProfileSearchReadModel, activeReminderProfileIds: Set<ProfileId>): BirthdayProfile? {
            // A profile without a day is left out by returning null.
            val birthDay = profile.birthDay ?: return null
            // Likewise without a month, so both parts must be present.
            val birthMonth = profile.birthMonth ?: return null
            // Reminder flag is true only when this profile's id is in the given set; e.g. an empty
            // set gives false for every profile.
            return BirthdayProfile(
                profile.id, profile.firstName, profile.lastName, profile.title, profile.imageUrl, birthDay, birthMonth,
                profile.id in activeReminderProfileIds
            )
        }
    }
}
