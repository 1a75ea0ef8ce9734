/*
 * Holds attribute labels bound from settings, keyed by locale and then by attribute name.
 */
package de.braretix.people.business.profile

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Service

/**
 * The labels of the profile attributes per locale (`people.attribute-translations.<locale>.<attribute>`).
 */
@Service
@ConfigurationProperties("people")
class ProfileAttributeTranslationService {

    var attributeTranslations: Map<String, Map<String, String>> = emptyMap()

    /**
     * Exact key lookup; an unknown locale gives an empty map, not null.
     */
    fun getTranslatedAttributes(locale: String): Map<String, String> = attributeTranslations[locale].orEmpty()
}
