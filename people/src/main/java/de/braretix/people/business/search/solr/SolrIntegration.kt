/*
 * Reads and writes profile and user group documents in a Solr index, exposed as a Spring
 * repository. Search methods build a SolrQuery, narrow it with filter queries on document type,
 * tenant and visible roles, send it through the shared SolrClient and map each returned
 * SolrDocument back into a read model. Most of them wrap IOException and SolrServerException in
 * RepositoryException. Writes go the other way: index models become SolrInputDocuments that use
 * the same field names the readers and filters rely on. After writes or deletes are sent, a soft
 * commit is requested, and a failure of that commit is only logged.
 */
package de.braretix.people.business.search.solr

import com.google.common.base.Joiner
import com.google.common.base.Strings
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import de.braretix.people.business.profile.ProfileAttributeConfigService
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.model.SearchId
import de.braretix.people.business.search.solr.SolrQueryHelper.addFacetFieldWithExclusion
import de.braretix.people.business.search.solr.SolrQueryHelper.queryFieldWithBoost
import de.braretix.people.business.search.solr.SolrQueryHelper.setFacetContains
import de.braretix.people.business.search.solr.SolrQueryHelper.setFacetFieldLimit
import de.braretix.people.business.search.solr.model.ProfileSearchIndexModel
import de.braretix.people.business.search.solr.model.ProfileSearchReadModel
import de.braretix.people.business.search.solr.model.SearchIndexModel
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.business.search.solr.model.UserGroupSearchIndexModel
import de.braretix.people.business.search.solr.model.UserGroupSearchModel
import de.braretix.people.exceptions.RepositoryException
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.Role
import java.io.IOException
import java.time.LocalDate
import java.util.function.Consumer
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.common.SolrDocument
import org.apache.solr.common.SolrException
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Repository

/**
 * Holds no mutable state of its own. Every method works on the injected client, and profile
 * indexing and faceting read the attribute configuration service at call time.
 */
@Repository
class SolrIntegration(
    private val solrClient: SolrClient,
    private val profileAttributeConfigService: ProfileAttributeConfigService
) {

    /**
     * Profile search with filters, facets and paging. The result carries the page of profiles
     * plus, for each facetable field, the facet values Solr found.
     */
    fun allProfiles(
        tenantId: TenantId?,
        searchString: String,
        searchFilter: List<SearchFilter>,
        searchRoles: Set<Role>,
        facetFilter: FacetFilter?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchReadModel> {
        try {
            // An empty search string matches all documents sorted by name_sort. Otherwise results
            // are ranked by score, with name_sort as the tie-break.
            val query = createSolrQuery(searchString, offset, limit)
            query.addFilterQuery(QUERY_FOR_TYPE + "PROFILE")

            // Fetched once, so the facets requested and the facets extracted below come from the
            // same list of fields.
            val facetableFields = profileAttributeConfigService.facetableFields()

            // add search filter
            searchFilter.forEach(Consumer { filter: SearchFilter ->
                SolrQueryHelper.addFilterQuery(
                    query,
                    filter.searchField.filter,
                    filter.values,
                    filter.searchField.tag
                )
            })

            // Must come after the search filters: each facet is added with its field's tag,
            // matching the tag given to that field's filter query, so a field's own filter can be
            // excluded when its facet values are counted.
            query.addFacetFields(facetableFields, profileAttributeConfigService)

            // add filter for autocomplete
            if (facetFilter != null) {
                // Autocomplete case: restricts the values of this one facet to those containing
                // the typed text, so the caller can offer matching values.
                setFacetContains(
                    query, facetFilter.searchField.id, facetFilter.value
                )
            }

            // add filter for group id
            if (groupId != null) {
                // Uses the group id's string form, the same form written into userGroupIds at
                // indexing time.
                query.addFilterQuery("userGroupIds:" + groupId.toString())
            }

            // add filter for tenant id
            query.addTenantIdFilter(tenantId)

            // add filter for access control
            query.addVisibleForRolesFilter(searchRoles)

            // Sent as POST so the query parameters travel in the request body rather than the URL,
            // since the filter and facet lists can grow long.
            val response = solrClient.query(query, SolrRequest.METHOD.POST)
            val profiles = response
                .results
                .map { document: SolrDocument ->
                    profileFromDocument(document)
                }
                .toList()

            // Fields whose facet is missing from the response, or which yield no non-empty values,
            // get no entry in this map.
            val facetValues =
                extractFacetResults(response, facetableFields)

            // start echoes the requested offset and numFound is the total match count, not the
            // size of this page.
            return PagedResult(
                response.results.start,
                response.results.numFound,
                profiles,
                facetValues
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load profiles from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load profiles from Solr", e)
        }
    }

    /**
     * Lists profiles that have a birthday, ordered as a calendar starting from currentDate, with
     * years ignored.
     */
    fun birthdayList(
        tenantId: TenantId,
        currentDate: LocalDate,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int
    ): PagedResult<ProfileSearchReadModel> {
        try {
            // Built directly rather than through createSolrQuery, because the birthday sort below
            // replaces the score and name ordering.
            val query = SolrQuery(DEFAULT_QUERY)
            query.setStart(offset).setRows(limit)

            // birthdays still to come this year sort before those already passed
            query.addSort(
                "lt(add(product(birthMonth, 100), birthDay), "
                        + (currentDate.monthValue * 100 + currentDate.dayOfMonth)
                        + ")",
                SolrQuery.ORDER.asc
            )
            // The first sort key is 0 for birthdays on or after today and 1 for earlier ones. For
            // example, on March 15 the key compares month*100+day with 315: April 2 gives 402, so
            // 0 and it comes first; January 20 gives 120, so 1 and it goes last. Within each
            // group, these keys order by month and day.
            query.addSort("birthMonth", SolrQuery.ORDER.asc)
            query.addSort("birthDay", SolrQuery.ORDER.asc)
            // Name and then id break ties between equal birthdays, so paging over the list gives a
            // stable order.
            query.addSort("firstName", SolrQuery.ORDER.asc)
            query.addSort("lastName", SolrQuery.ORDER.asc)
            query.addSort("id", SolrQuery.ORDER.asc)

            query.addFilterQuery(QUERY_FOR_TYPE + "PROFILE")
            // Profiles without birthDay or birthMonth could not be placed by the sort function, so
            // these range filters keep only documents where both fields exist.
            query.addFilterQuery("birthDay:[* TO *]") // exists birthDay
            query.addFilterQuery("birthMonth:[* TO *]") // exists birthMonth
            query.addTenantIdFilter(tenantId)
            query.addVisibleForRolesFilter(searchRoles)

            val response = solrClient.query(query, SolrRequest.METHOD.POST)
            val profiles = response
                .results
                .map { document: SolrDocument -> profileFromDocument(document) }

            return PagedResult(
                response.results.start,
                response.results.numFound,
                profiles
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load birthday list from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load birthday list from Solr", e)
        }
    }

    /**
     * Mixed search over all document types. Documents of types other than PROFILE and USER_GROUP
     * are dropped after the query.
     */
    fun allProfilesAndUserGroups(
        tenantId: TenantId?,
        searchString: String,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        try {
            // With no roles, no document could pass the visibility filter, so an empty page is
            // returned without calling Solr. Its start is the requested offset and its total is
            // zero.
            if (searchRoles.isEmpty()) {
                return PagedResult(offset.toLong(), 0, emptyList())
            }
            val solrQuery = createSolrQuery(searchString, offset, limit)
            solrQuery.addTenantIdFilter(tenantId)
            solrQuery.addVisibleForRolesFilter(searchRoles)
            val response = solrClient.query(solrQuery)
            // mapNotNull removes unknown types, so the page can hold fewer entries than numFound
            // and rows suggest.
            val searchModels = response
                .results
                .mapNotNull { searchModelFromDocument(it) }
            return PagedResult(
                response.results.start,
                response.results.numFound,
                searchModels
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load profiles and user groups from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load profiles and user groups from Solr", e)
        }
    }

    /**
     * Name search limited to the given document types, with matches in name weighted above
     * phonetic matches.
     */
    fun searchInNames(
        tenantId: TenantId,
        searchString: String,
        searchRoles: Set<Role>,
        types: Set<String>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        try {
            if (searchRoles.isEmpty()) {
                return PagedResult(offset.toLong(), 0, listOf())
            }
            // Builds the qf parameter from two fields: name with boost 2.0 and namePhonetic
            // without a boost.
            val queryFields = queryFieldWithBoost("name", 2.0f) + " " + "namePhonetic"
            val solrQuery = createSolrQuery(searchString, offset, limit, queryFields)
            // An empty types set adds no type restriction at all.
            solrQuery.addTypesFilter(types)
            solrQuery.addTenantIdFilter(tenantId)
            solrQuery.addVisibleForRolesFilter(searchRoles)
            // Excludes groups flagged as containing all tenant users, whichever types are
            // requested.
            solrQuery.addExcludeAllTenantUsersGroupFilter()
            val response = solrClient.query(solrQuery)
            val searchModels = response
                .results
                .mapNotNull { searchModelFromDocument(it) }
            return PagedResult(
                response.results.start,
                response.results.numFound,
                searchModels
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load profiles and user groups from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load profiles and user groups from Solr", e)
        }
    }

    /**
     * User-group listing with an optional name filter. An empty nameFilter lists all groups in
     * name_sort order.
     */
    fun allUserGroups(
        tenantId: TenantId?,
        nameFilter: String,
        searchRoles: Set<Role>,
        offset: Int,
        limit: Int
    ): PagedResult<UserGroupSearchModel> {
        if (searchRoles.isEmpty()) {
            return PagedResult(offset.toLong(), 0, ImmutableList.of())
        }
        // The query is built outside the try block. Only the Solr call and the mapping of its
        // results are wrapped in RepositoryException.
        val solrQuery = createSolrQuery(nameFilter, offset, limit)
        solrQuery.addFilterQuery(QUERY_FOR_TYPE + "USER_GROUP")
        solrQuery.addTenantIdFilter(tenantId)
        solrQuery.addVisibleForRolesFilter(searchRoles)
        try {
            val response = solrClient.query(solrQuery)
            val userGroups = response
                .results
                .map { document: SolrDocument ->
                    userGroupFromDocument(
                        document
                    )
                }
            return PagedResult(
                response.results.start,
                response.results.numFound,
                ImmutableList.copyOf(userGroups)
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load user groups from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load user groups from Solr", e)
        }
    }

    /**
     * Looks up a profile by id with only the role filter applied, and no tenant or type filter.
     * Returns null when the id is unknown or not visible for these roles.
     */
    fun findProfile(profileId: ProfileId, searchRoles: Set<Role>): ProfileSearchReadModel? {
        try {
            val query = SolrQuery("id:" + profileId.asString())
            query.addVisibleForRolesFilter(searchRoles)
            val response = solrClient.query(query)
            val profiles = response
                .results.map { document: SolrDocument ->
                    profileFromDocument(
                        document
                    )
                }
                .toList()
            return profiles.firstOrNull()
        } catch (e: IOException) {
            throw RepositoryException("Could not load profile from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load profile from Solr", e)
        }
    }

    /**
     * Fetches the given profiles by id in a single page sorted by name_sort.
     */
    fun getProfiles(
        profilesIds: Set<ProfileId>
    ): PagedResult<ProfileSearchReadModel> {
        try {
            // An empty set returns an empty page without calling Solr.
            if (profilesIds.isEmpty()) {
                return PagedResult(0L, 0, ImmutableList.of())
            }

            val query = SolrQuery(DEFAULT_QUERY)

            // Ids are joined by their string form into one OR clause; two ids a and b give id:(a
            // OR b).
            query.addFilterQuery("id:(" + Joiner.on(" " + OR + " ").join(profilesIds) + ")")
            // Rows equal the number of requested ids, so every match fits in this one page.
            query.setRows(profilesIds.size)
            query.setSort("name_sort", SolrQuery.ORDER.asc)

            val response = solrClient.query(query)
            val profiles: List<ProfileSearchReadModel> = response
                .results
                .map { document: SolrDocument -> profileFromDocument(document) }

            return PagedResult(
                response.results.start,
                response.results.numFound,
                ImmutableList.copyOf(profiles)
            )
        } catch (e: IOException) {
            throw RepositoryException("Could not load profiles from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not load profiles from Solr", e)
        }
    }

    /**
     * Converts each model to a Solr document and sends them together. An empty input sends nothing
     * and skips the commit.
     */
    fun index(searchIndexModels: Iterable<SearchIndexModel>) {
        sendToSolr(searchIndexModels.toSolrInputDocument())
    }

    /**
     * Deletes by canonical id. An empty set returns early, with no delete call and no commit.
     */
    fun delete(searchIds: Set<SearchId>) {
        if (searchIds.isEmpty()) {
            return
        }
        try {
            // An I/O or server error here is rethrown, so the commit below runs only after a
            // delete call that returned normally.
            solrClient.deleteById(searchIds.map { it.toCanonicalId() })
        } catch (e: IOException) {
            throw RepositoryException("Could not delete documents from Solr", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not delete documents from Solr", e)
        }
        commitIgnoreErrors(solrClient)
    }

    /**
     * Removes every USER_GROUP document in the index, across all tenants, through a
     * delete-by-query.
     */
    fun deleteAllUserGroups() {
        try {
            solrClient.deleteByQuery(QUERY_FOR_TYPE + "USER_GROUP")
        } catch (e: IOException) {
            throw RepositoryException("Could not delete user groups", e)
        } catch (e: SolrServerException) {
            throw RepositoryException("Could not delete user groups", e)
        }
        commitIgnoreErrors(solrClient)
    }

    /**
     * Tries to add all documents in one batch first. If the batch throws a SolrServerException or
     * SolrException, each document is retried on its own. An IOException is not caught here and
     * reaches the caller without a commit.
     */
    private fun sendToSolr(documents: List<SolrInputDocument>) {
        if (documents.isEmpty()) {
            return
        }
        try {
            solrClient.add(documents)
        } catch (e: SolrServerException) {
            sendToSolrSingly(documents)
        } catch (e: SolrException) {
            sendToSolrSingly(documents)
        }
        // Runs after either path, so documents added by the per-document fallback are committed
        // too, even if some of them failed.
        commitIgnoreErrors(solrClient)
    }

    // fallback when the batch fails: add each document on its own and log the failing ones
    private fun sendToSolrSingly(documents: List<SolrInputDocument>) {
        // Failures are logged with the document id and do not stop the loop, so one bad document
        // cannot block the rest. The caller is not told which documents failed.
        for (document in documents) {
            try {
                solrClient.add(document)
            } catch (e1: SolrServerException) {
                LOG.warn("Failed to update solr document " + document.get("id") + " in Solr", e1)
            } catch (e1: SolrException) {
                LOG.warn("Failed to update solr document " + document.get("id") + " in Solr", e1)
            }
        }
    }

    private fun Iterable<SearchIndexModel>.toSolrInputDocument() =
        map { it.toSolrInputDocument() }

    /**
     * This when has no else branch, so it compiles only because the two branches cover every
     * subtype of SearchIndexModel. Adding a subtype means adding a branch here.
     */
    private fun SearchIndexModel.toSolrInputDocument() =
        when (this) {
            is ProfileSearchIndexModel -> toSolrInputDocument()
            is UserGroupSearchIndexModel -> toSolrInputDocument()
        }

    /**
     * Field names here must match those read by userGroupFromDocument and those used by the type,
     * tenant, role and all-tenant-users filters.
     */
    private fun UserGroupSearchIndexModel.toSolrInputDocument(): SolrInputDocument {
        val document = SolrInputDocument()
        document.setField("id", id.asString())
        document.setField("userGroupName", name)
        document.setField("type", "USER_GROUP")
        // Stored as a single-element list, so groups match the same tenantIds filter as profiles.
        document.setField("tenantIds", listOf(tenantId.asString()))
        // Groups sort by their plain name, so groups and profiles sharing name_sort order together
        // in mixed results.
        document.setField("name_sort", name)
        document.setField("visible_for_roles", visibleForRoles)
        document.setField("userGroupAllTenantUsers", isAllTenantUsers)
        document.setField("userGroupImported", isImported)
        return document
    }

    private fun ProfileSearchIndexModel.toSolrInputDocument(): SolrInputDocument {
        val document = SolrInputDocument()
        // Built fresh for each profile from a copy of the current attribute configuration, so
        // configuration changes apply to the next indexed profile.
        val dynamicAttributeIndexer = ProfileDynamicAttributeIndexer(
            ImmutableMap.copyOf(
                profileAttributeConfigService.configuration
            )
        )

        document.setField("id", id.toString())
        document.setField("firstName", firstName)
        document.setField("lastName", lastName)
        document.setField("title", title)
        document.setField(
            "additionalTitle",
            additionalTitle
        )
        document.setField("profileHash", profileHash)
        document.setField("imageUrl", imageUrl)
        document.setField("birthDay", birthDay)
        document.setField("birthMonth", birthMonth)
        document.setField("blocked", blocked)
        document.setField("active", active)
        document.setField("userGroupIds", userGroupIds.map { it.toString() })
        document.setField("type", "PROFILE")
        // Last name first, so sorting on name_sort orders by last name: last name B and first name
        // A give "B A".
        document.setField("name_sort", lastName + " " + firstName)
        // A profile without a tenant gets an empty list, so no tenant filter can ever match it.
        // Only queries with a null tenant, which add no tenant filter, can find it.
        document.setField(
            "tenantIds",
            if (tenantId == null) emptyList() else listOf(tenantId.asString())
        )
        document.setField("visible_for_roles", visibleForRoles)
        // addField is used, so each dynamic attribute is added as a field holding all of its
        // values.
        dynamicAttributeIndexer.convertForSolrIndex(fields)
            .asMap()
            .forEach { (name: String?, value: Collection<String?>?) ->
                document.addField(
                    name,
                    value
                )
            }
        return document
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SolrIntegration::class.java)
        /**
         * Default for how many values each facet returns, unless a per-field limit overrides it in
         * addFacetFields.
         */
        const val DEFAULT_FACET_LIMIT = 100

        private const val DEFAULT_QUERY = "*:*"
        private const val QUERY_FOR_TYPE = "type:"
        private const val OR = "OR"

        /**
         * A null tenant adds no filter, so the query then spans all tenants. Otherwise the
         * tenant's string form is matched against tenantIds.
         */
        private fun SolrQuery.addTenantIdFilter(tenantId: TenantId?) {
            if (tenantId != null) {
                addFilterQuery("tenantIds" + ":" + tenantId)
            }
        }

        /**
         * The type field must be present and a String, or the cast fails. Unknown type values give
         * null, which callers filter out.
         */
        private fun searchModelFromDocument(document: SolrDocument): SearchModel? {
            val type = document.getFieldValue("type") as String
            return when (type) {
                "PROFILE" -> profileFromDocument(document)
                "USER_GROUP" -> userGroupFromDocument(document)
                else -> null
            }
        }

        /**
         * Rebuilds a profile from its stored fields. The string fields cast here must be present
         * in the document, or the non-null cast fails.
         */
        private fun profileFromDocument(document: SolrDocument): ProfileSearchReadModel {
            val dynamicFieldsMap =
                ImmutableMap.builder<String, List<String>>()
            // Collects every dynamic field into a map keyed by the name without its prefix,
            // holding all of that field's values.
            document.fieldNames.forEach(Consumer { fieldName: String ->
                // dynamic profile fields are stored with the prefix "profile_dynamic_" (16 characters)
                if (fieldName.startsWith("profile_dynamic_")) {
                    val values: Collection<Any> = document.getFieldValues(fieldName)
                    // Drops the 16-character prefix: a field named profile_dynamic_x becomes x.
                    val quicksearchFieldName: String =
                        fieldName.substring(16)
                    dynamicFieldsMap.put(
                        quicksearchFieldName,
                        values.map { it as String }
                    )
                }
            })

            // A profile with no group ids stored yields an empty set rather than null.
            val userGroupIdValues = document.getFieldValues("userGroupIds")
            val userGroupIds = userGroupIdValues?.mapToSet { userGroupIdValue ->
                UserGroupId.parse(userGroupIdValue as String)
            } ?: emptySet()

            return ProfileSearchReadModel(
                ProfileId.parse(document.getFieldValue("id") as String),
                null,
                (document.getFirstValue("tenantIds") as String?)?.let { TenantId.parse(it) },
                document.getFieldValue("firstName") as String,
                document.getFieldValue("lastName") as String,
                document.getFieldValue("title") as String,
                document.getFieldValue("additionalTitle") as String,
                document.getFieldValue("profileHash") as String,
                document.getFieldValue("imageUrl") as String,
                document.getFieldValue("birthDay") as Int?,
                document.getFieldValue("birthMonth") as Int?,
                document.getFieldValue("blocked") == true,
                document.getFieldValue("active") == true,
                DynamicProfileFields(dynamicFieldsMap.build()),
                ImmutableSet.copyOf(userGroupIds)
            )
        }

        private fun userGroupFromDocument(document: SolrDocument): UserGroupSearchModel {
            return UserGroupSearchModel(
                UserGroupId.parse(document.getFieldValue("id") as String),
                document.getFieldValue("userGroupName") as String,
                document.getFieldValue("userGroupImported") == true,
                document.getFieldValue("userGroupAllTenantUsers") == true
            )
        }

        /**
         * Soft commit without waiting for flush or a new searcher. Every exception is logged and
         * swallowed, so a failed commit never fails the write that came before it.
         */
        private fun commitIgnoreErrors(client: SolrClient) {
            try {
                client.commit(false, false, true)
            } catch (e: Exception) {
                LOG.error("Committing solr changes failed", e)
            }
        }

        /**
         * Requests a facet for each field, tagged for exclusion of that field's own filter. It
         * then sets facet options shared by all fields: values with zero matches are dropped, at
         * most DEFAULT_FACET_LIMIT values come back per field, and values are sorted by index
         * order rather than by count.
         */
        private fun SolrQuery.addFacetFields(
            facetFields: List<SearchField>,
            attributeConfigService: ProfileAttributeConfigService
        ) {
            facetFields
                .forEach(Consumer { field: SearchField ->
                    addFacetFieldWithExclusion(
                        this,
                        field.facet,
                        null,
                        field.tag
                    )
                    // For fields that do not support search in facets, the limit becomes the
                    // number of translated values, so a field with 7 translated values returns up
                    // to 7 facet values instead of the default limit.
                    attributeConfigService.configFor(field).ifPresent { config: ProfileAttributeConfig ->
                        if (!config.isSearchInFacetsSupported) {
                            setFacetFieldLimit(
                                this,
                                field.facet,
                                config.translatedValues.keys.size
                            )
                        }
                    }
                })
            this.setFacetMinCount(1)
            this.setFacetLimit(DEFAULT_FACET_LIMIT)
            this.setFacetSort("index")
        }

        /**
         * Joins the roles' string forms with OR; roles A and B give visible_for_roles:(A OR B).
         */
        private fun SolrQuery.addVisibleForRolesFilter(
            searchRoles: Set<Role>
        ) = addFilterQuery("visible_for_roles:(${Joiner.on(" $OR ").join(searchRoles)})")

        private fun SolrQuery.addTypesFilter(
            types: Set<String>
        ) = if (types.isEmpty()) {
            // nothing to do
        } else {
            // Types are joined with OR; PROFILE and USER_GROUP give type:(PROFILE OR USER_GROUP).
            addFilterQuery("type:(${types.joinToString(" $OR ")})")
        }

        /**
         * The leading minus makes this a negative filter, keeping every document whose
         * userGroupAllTenantUsers is not true, including documents without that field.
         */
        private fun SolrQuery.addExcludeAllTenantUsersGroupFilter() =
            addFilterQuery("-" + "userGroupAllTenantUsers" + ":true")

        private fun extractFacetResults(
            response: QueryResponse,
            facetableFields: List<SearchField>
        ): Map<SearchField, List<String>> {
            val facetResult = HashMap<SearchField, List<String>>()
            // Null or empty facet value names are skipped. A field is added to the result only if
            // at least one named value remains.
            facetableFields.forEach(Consumer { searchableField: SearchField ->
                val facetFieldName = searchableField.facet
                // if a field is not in the result, no entries were found
                response
                    .getFacetField(facetFieldName)
                    ?.let { facetField -> facetField.values.map { value -> value.name } }
                    ?.filter { entry -> Strings.isNullOrEmpty(entry).not() }
                    ?.let { entries ->
                        if (entries.isNotEmpty()) {
                            facetResult[searchableField] = entries
                        }
                    }
            })
            return facetResult
        }

        /**
         * Shared query setup for paged searches. The sort depends on whether there is a search
         * string, and an optional qf value chooses the fields to search.
         */
        private fun createSolrQuery(
            queryString: String,
            offset: Int,
            limit: Int,
            queryFields: String? = null
        ): SolrQuery {
            val query = if (Strings.isNullOrEmpty(queryString)) {
                SolrQuery(DEFAULT_QUERY).setSort("name_sort", SolrQuery.ORDER.asc)
            } else {
                SolrQuery(queryString)
                    .setSorts(
                        listOf(
                            SolrQuery.SortClause.desc("score"),
                            SolrQuery.SortClause.asc("name_sort")
                        )
                    )
            }
            query.setStart(offset).setRows(limit)
            // A null or empty queryFields adds no qf parameter, leaving field selection to Solr's
            // configured defaults.
            queryFields?.let {
                if (Strings.isNullOrEmpty(queryFields).not()) {
                    query.add("qf", queryFields)
                }
            }
            return query
        }
    }
}
