package de.braretix.people.business.externallink

import de.braretix.people.model.TenantId
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Service

/**
 * A link to another application; `{profileId}` in its url stands for the profile it is shown on.
 */
data class ExternalLink(val name: String, val url: String)

/**
 * The external links configured per tenant (`people.external-links.<tenant uuid>`).
 */
@Service
@ConfigurationProperties("people")
class ExternalLinkService {

    /**
     * Bound from configuration; empty when nothing is configured.
     */
    var externalLinks: Map<String, List<ExternalLink>> = emptyMap()

    /**
     * The key is the tenant's id as text; a tenant without an entry gets no links.
     */
    fun getConfiguredLinks(tenantId: TenantId): List<ExternalLink> = externalLinks[tenantId.id.toString()].orEmpty()
}
