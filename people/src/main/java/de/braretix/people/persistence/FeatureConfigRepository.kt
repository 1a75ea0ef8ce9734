/*
 * Feature flag rows keyed by tenant UUID. ConfigService supplies the default when no row exists.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbFeatureConfig
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface FeatureConfigRepository : JpaRepository<DbFeatureConfig, UUID>
