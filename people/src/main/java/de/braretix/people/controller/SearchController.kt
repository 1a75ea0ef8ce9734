/*
 * Offers two GET searches under api/search. Both pass the caller's context and that context's
 * tenant to SearchApplicationService and fill in defaults for absent parameters.
 */
package de.braretix.people.controller

import de.braretix.people.application.SearchApplicationService
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.model.PagedResult
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("api/search")
class SearchController(private val searchApplicationService: SearchApplicationService) {

    /**
     * A missing query becomes the empty string, offset defaults to 0 and limit to 50. The tenant
     * comes from the authorization context, never from a request parameter.
     */
    @GetMapping
    fun searchProfilesAndUserGroups(authCtx: AuthorizationContext, @RequestParam(value = "query", required = false) query: String?,
                                    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                                    @RequestParam(value = "limit", defaultValue = "50") limit: Int): PagedResult<SearchModel> {
        return searchApplicationService.allProfilesAndUserGroups(authCtx, authCtx.tenantId, query.orEmpty(), offset, limit)
    }

    /**
     * Here query is required. A missing types parameter is passed on as an empty set, and the
     * other defaults match the general search.
     */
    @GetMapping("/names")
    fun searchInNames(authCtx: AuthorizationContext, @RequestParam("query") query: String,
                      @RequestParam(value = "types", required = false) types: Set<String>?,
                      @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                      @RequestParam(value = "limit", defaultValue = "50") limit: Int): PagedResult<SearchModel> {
        return searchApplicationService.searchInNames(authCtx, authCtx.tenantId, query, types.orEmpty(), offset, limit)
    }
}
