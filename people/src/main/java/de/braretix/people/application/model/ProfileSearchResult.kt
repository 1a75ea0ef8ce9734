/*
 * Pairs a profile with whether it is in the context group.
 */
package de.braretix.people.application.model

import de.braretix.people.business.profile.model.Profile

data class ProfileSearchResult(val profile: Profile, val isInContextGroup: Boolean)
