/*
 * JPA entity holding one tenant's three feature flags. ConfigService changes them one setter at a
 * time before saving.
 */
package de.braretix.people.persistence.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.UUID;

/**
 * <p>The features enabled for a tenant; all are off until enabled.</p>
 */
@Entity
public class DbFeatureConfig {

	@Id
	private UUID tenantId;
	private boolean birthdayListEnabled;
	private boolean absenceStatusEnabled;
	private boolean absenceNoteEnabled;

	/**
	 * The protected no-argument constructor is there for JPA, which fills in the fields when it
	 * loads a row.
	 */
	protected DbFeatureConfig() {
	}

	/**
	 * Leaves all three flags at Java's boolean default of false. ConfigService uses this
	 * constructor for tenants without a row.
	 */
	public DbFeatureConfig(final UUID tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isBirthdayListEnabled() {
		return birthdayListEnabled;
	}

	public void setBirthdayListEnabled(final boolean enabled) {
		birthdayListEnabled = enabled;
	}

	public boolean isAbsenceStatusEnabled() {
		return absenceStatusEnabled;
	}

	public void setAbsenceStatusEnabled(final boolean enabled) {
		absenceStatusEnabled = enabled;
	}

	public boolean isAbsenceNoteEnabled() {
		return absenceNoteEnabled;
	}

	public void setAbsenceNoteEnabled(final boolean enabled) {
		absenceNoteEnabled = enabled;
	}
}
