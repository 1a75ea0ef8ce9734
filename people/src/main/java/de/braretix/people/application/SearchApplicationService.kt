package de.braretix.people.application

import com.google.common.collect.Maps
import de.braretix.people.application.model.FacetFilterModel
import de.braretix.people.application.model.ProfileCsvInputStream
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.application.utils.PagedResults
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.profile.ProfileAttributeTranslationService
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import java.time.LocalDate
import java.util.Optional
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Every public method except getProfile, getProfileGroups and getBirthdayList checks a role before
 * calling SearchService; the search itself is then narrowed by the caller's search roles.
 */
@Service
class SearchApplicationService @Autowired constructor(
    private val searchService: SearchService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val externalLinkService: ExternalLinkService,
    private val profileAttributeTranslationService: ProfileAttributeTranslationService,
) {

    /**
     * Gets the specified users and user groups for the given tenant and authorization context.
     */
    fun allProfilesAndUserGroups(authCtx: AuthorizationContext, tenantId: TenantId, searchString: String, offset: Int, limit: Int): PagedResult<SearchModel> =
        authCtx.check(Role.read(tenantId.asString())).run {
            searchService.allProfilesAndUserGroups(
                tenantId,
                searchString,
                authCtx.searchRoles(),
                offset,
                limit
            )
        }

    /**
     * Searches for the specified users and user groups in the names for the given tenant and authorization context.
     */
    fun searchInNames(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        types: Set<String>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> =
        authCtx.check(Role.read(tenantId.asString())).run {
            searchService.searchInNames(tenantId, searchString, authCtx.searchRoles(), types, offset, limit)
        }

    /**
     * Filters profiles for the given tenant and authorization context. If a user group is given, read access to that
     * group is checked, otherwise read access to the tenant. Without any search criteria the profiles of the given
     * user group are returned. For each profile it is determined whether it belongs to the context user group.
     */
    fun allProfiles(
        authCtx: AuthorizationContext,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        facetFilterModel: FacetFilterModel?,
        contextGroupId: UserGroupId?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchResult> {

        // A caller who may read the group but not the tenant can still filter profiles within that
        // group.
        if (groupId != null) {
            authCtx.check(StaticAction.READ, groupId)
        } else {
            authCtx.check(Role.read(authCtx.tenantId.asString()))
        }

        val searchableFields = searchService.searchableFields
        // uniqueIndex fails with IllegalArgumentException if two searchable fields share an id, so
        // field ids must stay unique.
        val searchableFieldsByName = Maps.uniqueIndex(searchableFields, SearchField::id)

        // Each filter id must name a searchable field, otherwise the whole request fails with
        // IllegalArgumentException; an empty list means no field filter.
        val searchFilter = searchFilterModel.map { filter ->
            SearchFilter(
                getValidSearchableField(searchableFieldsByName, filter.id),
                filter.values
            )
        }

        // A null facet filter stays null; otherwise the field must be facetable and support search
        // in facets.
        val facetFilter = getValidFacetContains(facetFilterModel, searchableFieldsByName)
        val tenantId = authCtx.tenantId
        val externalLinks = externalLinkService.getConfiguredLinks(tenantId)

        // The group listing is used only when a group is given and there are no criteria at all;
        // any search text, field filter or facet filter goes through the full search, still
        // limited to the group.
        val allProfiles: PagedResult<ProfileSearchReadModel> =
            if (groupId != null && searchString.isEmpty() && searchFilter.isEmpty() && facetFilter == null) {
                searchService.profilesInUserGroup(groupId, offset, limit, authCtx.may(Role.manage(authCtx.tenantId.toString())))
            } else {
                searchService.allProfiles(
                    authCtx.tenantId,
                    searchString,
                    searchFilter,
                    authCtx.searchRoles(),
                    facetFilter,
                    groupId,
                    offset,
                    limit
                )
            }

        // isInContextGroup is true when the profile's user group ids contain contextGroupId.
        return PagedResults.map(allProfiles) { profile ->
            ProfileSearchResult(
                profileService.getProfile(profile, externalLinks),
                profile.userGroupIds.contains(contextGroupId)
            )
        }
    }

    /**
     * Gets a birthday list for the tenant of the authorization context and the given date. This includes the
     * determination of the active birthday reminders of the profiles.
     */
    fun getBirthdayList(authCtx: AuthorizationContext, currentDate: LocalDate, offset: Int, limit: Int): PagedResult<BirthdayProfile> =
        searchService.birthdayList(authCtx.tenantId, currentDate, authCtx.searchRoles(), offset, limit).let {
            // Reminders are looked up for the caller's own profile, and only among the profiles on
            // this page.
            val profileId = authCtx.profileId
            val activeReminderProfileIds = profileService.getBirthdayReminderProfiles(
                profileId,
                it.rows.mapToSet(ProfileSearchReadModel::id)
            )
            // Rows for which toBirthdayProfile gives null are left out, so a page may hold fewer
            // rows than the limit.
            return@let it.mapNotNull { profileModel ->
                BirthdayProfile.toBirthdayProfile(profileModel, activeReminderProfileIds)
            }
        }

    /**
     * Exports the list of profiles as CSV using the specified parameters.
     */
    fun exportProfiles(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        groupId: UserGroupId?,
        locale: String,
    ): ProfileCsvInputStream {
        // Exporting needs the export role for the people app on the tenant, not just read.
        authCtx.check(Role.exportApp(CoreApp.PEOPLE, tenantId.id))
        // The header and every row are built from this one list, so the columns stay aligned.
        val attributeConfigList = getAttributeConfigList()
        val headerRow = getTranslatedHeaderRow(locale, attributeConfigList)

        val searchFields = searchService.getSearchableFields()
        val searchFieldsByName = Maps.uniqueIndex(searchFields) { it.id }

        val searchFilter = searchFilterModel.map { filter ->
            SearchFilter(
                getValidSearchableField(searchFieldsByName, filter.id),
                filter.values
            )
        }

        val externalLinks = externalLinkService.getConfiguredLinks(tenantId)

        // Pages are fetched only as the stream is read, with EXPORT_PAGE_LIMIT as both limit and
        // step. The export applies no facet filter, and the Long offset is narrowed to Int.
        return ProfileCsvInputStream(headerRow, { offset ->
            PagedResults.map(
                searchService.allProfiles(
                    tenantId,
                    searchString,
                    searchFilter,
                    authCtx.searchRoles(),
                    null,
                    groupId,
                    offset.toInt(),
                    EXPORT_PAGE_LIMIT
                )
            ) { profileService.getProfile(it, externalLinks) }
        }, attributeConfigList, EXPORT_PAGE_LIMIT.toLong())
    }

    /**
     * Gets the header row with the attribute names translated into the specified locale. The header row will
     * contain the names as specified in the backend without translation (used as fallback) if a translation is not
     * available.
     */
    private fun getTranslatedHeaderRow(locale: String, attributeConfigs: List<ProfileAttributeConfig>): String {
        // An unknown locale gives an empty map, and every header then falls back to the attribute
        // name.
        val translatedAttributes = profileAttributeTranslationService.getTranslatedAttributes(locale)
        // Joined with ";" to match the separator of the data rows.
        return attributeConfigs.map(ProfileAttributeConfig::name)
            .map { attr: String -> translatedAttributes.getOrDefault(attr, attr) }
            .map { attr: String? -> JustCsvUtils.csvEscape(attr) }
            .joinToString(";")
    }

    /**
     * Gets a list of export profile attributes. A list of default attributes is extended by the configured attributes
     * that are visible on the badge and not yet contained in the list.
     */
    private fun getAttributeConfigList(): List<ProfileAttributeConfig> {
        // Columns are the five defaults in this order, then badge-visible configured attributes in
        // configuration order. A configured attribute that shares a name with a default is not
        // added twice.
        return arrayListOf(
            ProfileAttributeConfig.TITLE,
            ProfileAttributeConfig.FIRST_NAME,
            ProfileAttributeConfig.LAST_NAME,
            ProfileAttributeConfig.ADDITIONAL_TITLE,
            ProfileAttributeConfig.ACTIVE
        ).apply {
            addAll(
                searchService.searchConfiguration
                    .filter(ProfileAttributeConfig::isVisibleOnBadge)
                    .filter { attributeConfig -> stream().noneMatch { config -> config.name == attributeConfig.name } }
            )
        }
    }

    /**
     * Creates and validates facet filter.
     */
    private fun getValidFacetContains(
        facetFilter: FacetFilterModel?,
        searchFieldsById: Map<String, SearchField>,
    ): FacetFilter? {
        if (facetFilter == null) {
            return null
        }
        val searchFieldId: String = facetFilter.searchFieldId
        val facetFilterField = getValidSearchableField(searchFieldsById, searchFieldId)
        // A field without an attribute config ends up failing the require below.
        val configs = searchService.getSearchConfiguration(facetFilterField)
        val isFacetable: Optional<ProfileAttributeConfig> =
            configs.filter(ProfileAttributeConfig::isFacetable)
        // The attribute must be facetable and also support search in facets; otherwise this throws
        // IllegalArgumentException naming the id.
        require(isFacetable.filter(ProfileAttributeConfig::isSearchInFacetsSupported).isPresent) {
            "Invalid facet filter id ${facetFilter.searchFieldId}"
        }
        return FacetFilter(facetFilterField, facetFilter.value)
    }

    /**
     * Validates a mapped search identified by the given ID by retrieving it from the specified mapping.
     */
    private fun getValidSearchableField(searchFields: Map<String, SearchField>, searchFieldId: String) =
        searchFields[searchFieldId]
            ?: throw IllegalArgumentException("Invalid search field id: $searchFieldId")

    /**
     * Gets the profile with the specified ID if it can be found with the search roles of the authorization context.
     */
    fun getProfile(authCtx: AuthorizationContext, profileId: ProfileId): Profile =
        searchService.findProfile(profileId, authCtx.searchRoles())?.let(profileService::getProfile)
            ?: throw NotFoundException("Profile not found", profileId.asString())

    /**
     * Gets the user groups of the profile identified by the specified profile-ID that the authorization context may
     * read, excluding the groups of all tenant users.
     */
    fun getProfileGroups(authCtx: AuthorizationContext, profileId: ProfileId): Set<UserGroup> =
        searchService.findProfile(profileId, authCtx.searchRoles())?.run {
            // Only the group read roles the caller holds are kept, and the group id is taken from
            // the role text.
            val userGroups = userGroupIds.map { Role.read(it.asString()) }.let(authCtx::filterRoles)
                .mapNotNull {
                    // roles whose part after '@' is no valid user group id are skipped
                    try {
                        // Without an '@', indexOf gives -1 and the whole role text is parsed.
                        UserGroupId.parse((it.toString().substring(it.toString().indexOf('@') + 1)))
                    } catch (ex: IllegalArgumentException) {
                        null
                    }
                }
                .toSet()
            // The group of all tenant users is never returned here.
            userGroupService.getUserGroups(userGroups).values.filter { !it.isAllTenantUsers }.toSet()
        } ?: throw NotFoundException("Profile not found", profileId.asString())


    /**
     * Gets the current search configuration for the specified tenant-ID and authorization context.
     */
    fun getSearchConfiguration(authCtx: AuthorizationContext, tenantId: TenantId): List<ProfileAttributeConfig> =
        authCtx.check(Role.read(tenantId.asString())).run {
            searchService.searchConfiguration
        }

    companion object {
        /**
         * For example, 400 matching profiles load pages at offsets 0, 200 and 400. The third,
         * empty page ends the stream.
         */
        private const val EXPORT_PAGE_LIMIT = 200
    }
}
