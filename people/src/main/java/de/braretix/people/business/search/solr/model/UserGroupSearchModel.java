/*
 * Immutable value holding a user group's id, name and two flags for the search layer, always
 * reporting the constant type "USER_GROUP" through the SearchModel interface.
 */
package de.braretix.people.business.search.solr.model;

import de.braretix.people.model.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * <p>Search model for a user group</p>
 */
@ParametersAreNonnullByDefault
public class UserGroupSearchModel implements SearchModel {

	public static final String USER_GROUP = "USER_GROUP";
	private final UserGroupId _id;
	private final String _name;
	private final boolean _allTenantUsers;
	private final boolean _imported;

	/**
	 * Arguments come in the order imported, then allTenantUsers, which differs from the field
	 * order, so callers swapping the two booleans would compile yet store each flag in the other's
	 * place.
	 */
	public UserGroupSearchModel(
			final UserGroupId id,
			final String name,
			final boolean imported,
			final boolean allTenantUsers) {
		_id = id;
		_name = name;
		_allTenantUsers = allTenantUsers;
		_imported = imported;
	}

	@Nonnull
	public UserGroupId getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

	/* (non-Javadoc)
	 * @see de.braretix.people.business.search.solr.model.SearchModel#getType()
	 */
	@Override
	public String getType() {
		return USER_GROUP;
	}

	public boolean isAllTenantUsers() {
		return _allTenantUsers;
	}

	public boolean isImported() {
		return _imported;
	}
}
