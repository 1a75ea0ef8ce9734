/*
 * A profile as the service layer hands it out, with its attribute values and external links.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.externallink.ExternalLink
import de.braretix.people.model.ProfileId

/**
 * Field value collections may hold nulls, which the CSV export and the index converter drop.
 */
data class Profile(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val title: String,
    val additionalTitle: String,
    val imageUrl: String,
    val isActive: Boolean,
    val isBlocked: Boolean,
    /** the configured attributes by name */
    val fields: Map<String, Collection<String?>>,
    val externalLinks: List<ExternalLink>
)
