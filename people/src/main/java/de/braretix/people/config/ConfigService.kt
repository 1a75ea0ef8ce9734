/*
 * Reads and changes per-tenant feature flags. A tenant with no stored row gets a new
 * DbFeatureConfig, and each setter loads that config, changes one flag and saves the whole row.
 */
package de.braretix.people.config

import de.braretix.people.model.TenantId
import de.braretix.people.persistence.FeatureConfigRepository
import de.braretix.people.persistence.model.DbFeatureConfig
import org.springframework.stereotype.Service

/**
 * The features enabled per tenant; all are off until enabled.
 */
@Service
class ConfigService(private val featureConfigRepository: FeatureConfigRepository) {

    /**
     * Reading never writes: the default object is stored only once a setter runs.
     */
    fun getFeatureConfig(tenantId: TenantId): DbFeatureConfig =
        featureConfigRepository.findById(tenantId.id).orElseGet { DbFeatureConfig(tenantId.id) }

    fun setBirthdayListEnabled(tenantId: TenantId, enabled: Boolean) = update(tenantId) { it.isBirthdayListEnabled = enabled }

    fun setAbsenceStatusEnabled(tenantId: TenantId, enabled: Boolean) = update(tenantId) { it.isAbsenceStatusEnabled = enabled }

    fun setAbsenceNoteEnabled(tenantId: TenantId, enabled: Boolean) = update(tenantId) { it.isAbsenceNoteEnabled = enabled }

    private fun update(tenantId: TenantId, change: (DbFeatureConfig) -> Unit) {
        // also applies the change to the loaded or new object before save, so a tenant's first
        // setter call inserts the row with just that flag set.
        featureConfigRepository.save(getFeatureConfig(tenantId).also(change))
    }
}
