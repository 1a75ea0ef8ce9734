/*
 * Answers profile and user-group searches and keeps the user-group documents of the index in step
 * with the database. Several query methods hand their arguments, including the caller's search
 * roles, straight to SolrIntegration, and the configuration queries go to
 * ProfileAttributeConfigService. profilesInUserGroup instead pages the membership rows itself and
 * loads just that page from the index. Group indexing turns database groups into
 * UserGroupSearchIndexModel, with visibility roles from getVisibleForRoles, and reindexAllGroups
 * deletes all group documents before writing them again.
 */
package de.braretix.people.business.search;

import de.braretix.people.business.profile.ProfileAttributeConfigService;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.business.search.model.FacetFilter;
import de.braretix.people.business.search.model.SearchField;
import de.braretix.people.business.search.model.SearchFilter;
import de.braretix.people.business.search.model.SearchId;
import de.braretix.people.business.search.solr.SolrIntegration;
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel;
import de.braretix.people.business.search.solr.model.SearchModel;
import de.braretix.people.business.search.solr.model.UserGroupSearchIndexModel;
import de.braretix.people.business.search.solr.model.UserGroupSearchModel;
import de.braretix.people.model.PagedResult;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;
import de.braretix.people.persistence.UserGroupMemberRepository;
import de.braretix.people.persistence.UserGroupPermissionRepository;
import de.braretix.people.persistence.UserGroupRepository;
import de.braretix.people.persistence.model.DbUserGroup;
import de.braretix.permission.client.model.Role;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

/**
 * <p>Searches profiles and user groups in the search index and keeps the user groups there up to date.</p>
 */
@Service
@ParametersAreNonnullByDefault
public class SearchService {

	/**
	 * Index queries and writes go through this.
	 */
	private final SolrIntegration _solrIntegration;
	private final ProfileAttributeConfigService _profileAttributeConfigService;
	/**
	 * Source of every group for a full reindex.
	 */
	private final UserGroupRepository _userGroupRepository;
	/**
	 * Membership rows, used to page the members of a group.
	 */
	private final UserGroupMemberRepository _userGroupMemberRepository;
	/**
	 * Permission rows whose role texts make a group visible.
	 */
	private final UserGroupPermissionRepository _userGroupPermissionRepository;

	public SearchService(
			final SolrIntegration solrIntegration,
			final ProfileAttributeConfigService profileAttributeConfigService,
			final UserGroupRepository userGroupRepository,
			final UserGroupMemberRepository userGroupMemberRepository,
			final UserGroupPermissionRepository userGroupPermissionRepository) {
		_solrIntegration = solrIntegration;
		_profileAttributeConfigService = profileAttributeConfigService;
		_userGroupRepository = userGroupRepository;
		_userGroupMemberRepository = userGroupMemberRepository;
		_userGroupPermissionRepository = userGroupPermissionRepository;
	}

	/**
	 * Passes through unchanged; visibility depends on the given search roles.
	 */
	@Nonnull
	public PagedResult<SearchModel> allProfilesAndUserGroups(final TenantId tenantId, final String searchString,
			final Set<Role> searchRoles, final int offset, final int limit) {
		return _solrIntegration.allProfilesAndUserGroups(tenantId, searchString, searchRoles, offset, limit);
	}

	/**
	 * Passes through unchanged, also restricted by the given type texts.
	 */
	@Nonnull
	public PagedResult<SearchModel> searchInNames(final TenantId tenantId, final String searchString,
			final Set<Role> searchRoles, final Set<String> types, final int offset, final int limit) {
		return _solrIntegration.searchInNames(tenantId, searchString, searchRoles, types, offset, limit);
	}

	/**
	 * The search fields of the searchable attributes.
	 */
	@Nonnull
	public List<SearchField> getSearchableFields() {
		// Keeps configured order; unsearchable attributes yield an empty Optional that flatMap
		// drops, e.g. dept searchable and room not gives one field.
		return _profileAttributeConfigService.getProfileAttributes().stream()
				.map(ProfileAttributeConfig::getSearchField)
				.flatMap(Optional::stream)
				.collect(Collectors.toList());
	}

	/**
	 * One page of the members of the user group, in the order of their ids. Without {@code mayManage}, blocked
	 * profiles are left out of the page.
	 */
	@Nonnull
	public PagedResult<ProfileSearchReadModel> profilesInUserGroup(final UserGroupId groupId, final int offset,
			final int limit, final boolean mayManage) {
		// All member ids are read in profile id order, so the total and the page come from one
		// query.
		final List<ProfileId> memberIds = _userGroupMemberRepository.findByUserGroupIdOrderByProfileId(groupId.getId())
				.stream()
				.map(member -> new ProfileId(member.getProfileId()))
				.collect(Collectors.toList());
		// Paging happens in memory; e.g. 25 members, offset 20, limit 10 gives members 21 to 25.
		// The set drops repeated ids.
		final Set<ProfileId> page = memberIds.stream()
				.skip(offset)
				.limit(limit)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Blocked profiles are removed after paging, so without mayManage a page can hold fewer
		// rows than limit.
		final List<ProfileSearchReadModel> profiles = _solrIntegration.getProfiles(page).getRows().stream()
				.filter(profile -> mayManage || !profile.getBlocked())
				.collect(Collectors.toList());
		// The total counts every member, including ones left out of the page above.
		return new PagedResult<>(offset, memberIds.size(), profiles);
	}

	@Nonnull
	public PagedResult<ProfileSearchReadModel> allProfiles(final TenantId tenantId, final String searchString,
			final List<SearchFilter> searchFilter, final Set<Role> searchRoles, @Nullable final FacetFilter facetFilter,
			@Nullable final UserGroupId groupId, final int offset, final int limit) {
		// Passes through; a null facet filter or group id is forwarded as null.
		return _solrIntegration.allProfiles(tenantId, searchString, searchFilter, searchRoles, facetFilter, groupId,
				offset, limit);
	}

	@Nonnull
	public PagedResult<ProfileSearchReadModel> birthdayList(final TenantId tenantId, final LocalDate currentDate,
			final Set<Role> searchRoles, final int offset, final int limit) {
		// The date comes from the caller rather than the clock, so callers choose the reference
		// day.
		return _solrIntegration.birthdayList(tenantId, currentDate, searchRoles, offset, limit);
	}

	/**
	 * The configured profile attributes.
	 */
	@Nonnull
	public List<ProfileAttributeConfig> getSearchConfiguration() {
		// Returns the config service's list in configured order.
		return _profileAttributeConfigService.getProfileAttributes();
	}

	@Nonnull
	public Optional<ProfileAttributeConfig> getSearchConfiguration(final SearchField searchField) {
		// Empty when no attribute in the list has that search field.
		return _profileAttributeConfigService.configFor(searchField);
	}

	@Nullable
	public ProfileSearchReadModel findProfile(final ProfileId profileId, final Set<Role> searchRoles) {
		// May return null, as annotated, so callers must check.
		return _solrIntegration.findProfile(profileId, searchRoles);
	}

	@Nonnull
	public PagedResult<UserGroupSearchModel> allUserGroups(final TenantId tenantId, final String nameFilter,
			final Set<Role> searchRoles, final int offset, final int limit) {
		// Passes the name filter and roles through unchanged.
		return _solrIntegration.allUserGroups(tenantId, nameFilter, searchRoles, offset, limit);
	}

	/**
	 * Rebuilds the user groups of the search index from the database.
	 */
	public void reindexAllGroups() {
		// Deleting first also removes groups gone from the database; between the two calls no
		// groups are found.
		_solrIntegration.deleteAllUserGroups();
		// Loads every group into memory at once.
		indexUserGroups(_userGroupRepository.findAll());
	}

	public void indexUserGroups(final Collection<DbUserGroup> userGroups) {
		// Sends all models in one index call; an empty collection still makes the call.
		_solrIntegration.index(userGroups.stream()
				.map(group -> {
					// Wraps the raw database ids so getVisibleForRoles can take them.
					final UserGroupId id = new UserGroupId(group.getId());
					final TenantId tenantId = new TenantId(group.getTenantId());
					// Roles are stored as texts; each group costs one permission query.
					return new UserGroupSearchIndexModel(id, group.getName(), tenantId,
							getVisibleForRoles(id, tenantId).stream().map(Role::asString).collect(Collectors.toList()),
							group.getAllTenantUsers(), group.getImported());
				})
				.collect(Collectors.toList()));
	}

	public void deleteUserGroup(final UserGroupId userGroupId) {
		// Removes only the document with this group's id.
		_solrIntegration.delete(Set.of(new SearchId(userGroupId)));
	}

	/**
	 * The roles for which a user group is visible: the roles of its permissions, read on the group and manage on its
	 * tenant.
	 */
	@Nonnull
	public Set<Role> getVisibleForRoles(final UserGroupId userGroupId, final TenantId tenantId) {
		// Role texts of the stored permissions in stored order; the set drops repeats.
		final Set<Role> roles = _userGroupPermissionRepository.findByUserGroupId(userGroupId.getId()).stream()
				.map(permission -> Role.create(permission.getRole()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Read on the group is added even when the group has no permissions.
		roles.add(Role.read(userGroupId.asString()));
		// Manage on the tenant comes last; a permission already holding either role keeps one
		// copy, so two permissions give at most four roles.
		roles.add(Role.manage(tenantId.asString()));
		return roles;
	}
}
