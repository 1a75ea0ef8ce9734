/*
 * Stores one absence row per profile UUID, using only the inherited CRUD methods.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbAbsence
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface AbsenceRepository : JpaRepository<DbAbsence, UUID>
