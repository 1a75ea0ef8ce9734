package de.braretix.people.business.profile

import de.braretix.people.business.externallink.ExternalLink
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.model.ProfileId
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.utils.mapToSet
import org.springframework.stereotype.Service

/**
 * getProfile replaces every "{profileId}" in a link URL with the numeric profile id, so
 * "/people/{profileId}" becomes "/people/42" for id 42. A profile without a tenant gets no links,
 * and the link service is not called. The reminder lookup covers only the ids passed in.
 */
@Service
class ProfileService(
    private val externalLinkService: ExternalLinkService,
    private val birthdayReminderRepository: BirthdayReminderRepository
) {

    /** The profile with the given links, filled in for it. */
    fun getProfile(profile: ProfileSearchReadModel, externalLinks: List<ExternalLink>): Profile =
        Profile(
            profile.id, profile.firstName, profile.lastName, profile.title, profile.additionalTitle, profile.imageUrl,
            profile.active, profile.blocked, profile.fields,
            externalLinks.map { it.copy(url = it.url.replace("{profileId}", profile.id.id.toString())) }
        )

    /** The profile with the links configured for its tenant. */
    fun getProfile(profile: ProfileSearchReadModel): Profile =
        getProfile(profile, profile.tenantId?.let(externalLinkService::getConfiguredLinks).orEmpty())

    /** The ids among the given ones for whose birthday the profile set a reminder. */
    fun getBirthdayReminderProfiles(profileId: ProfileId, profileIds: Set<ProfileId>): Set<ProfileId> =
        birthdayReminderRepository.findByProfileIdAndReminderProfileIdIn(profileId.id, profileIds.map { it.id })
            .mapToSet { ProfileId(it.reminderProfileId) }
}
