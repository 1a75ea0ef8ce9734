/*
 * Serves the profile API under api/profiles, covering paged listing and search, a CSV export, the
 * searchable-attribute configuration, and a profile's groups, birthday reminders and absence data.
 * Every handler receives an AuthorizationContext and forwards it unchanged. Reads and searches go
 * to SearchApplicationService, while reminders and absence reads and changes go to
 * ProfileApplicationService. Each paged endpoint defaults to offset 0 and limit 50. The only local
 * work is defaulting missing inputs, mapping search configuration to DTOs, and copying the export
 * stream into the response.
 */
package de.braretix.people.controller

import com.google.common.base.Strings
import de.braretix.people.application.ProfileApplicationService
import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.model.AbsenceDto
import de.braretix.people.application.model.AbsenceNoteUpdateDto
import de.braretix.people.application.model.AbsenceStatusUpdateDto
import de.braretix.people.application.model.ProfileSearchModel
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.controller.model.ProfileAttributeSearchConfigurationDto
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import jakarta.servlet.http.HttpServletResponse
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.http.HttpHeaders
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.io.BufferedOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Optional

@RestController
@RequestMapping("api/profiles")
class ProfileController(private val searchApplicationService: SearchApplicationService,
                        private val profileApplicationService: ProfileApplicationService) {

    @GetMapping
    fun getProfiles(authCtx: AuthorizationContext, @RequestParam(value = "query", required = false) query: String?,
                    @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
                    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                    @RequestParam(value = "limit", defaultValue = "50") limit: Int): PagedResult<ProfileSearchResult> {
        // The GET form supports only free text and a context group: filters are passed as an empty
        // list, the facet filter and the sixth argument as null, and a missing query becomes an
        // empty string. The PagedResult is returned as is.
        return searchApplicationService.allProfiles(
                authCtx, Strings.nullToEmpty(query), emptyList(), null, contextGroupId, null, offset, limit)
    }

    @PostMapping
    fun searchProfiles(authCtx: AuthorizationContext,
                       @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                       @RequestParam(value = "limit", defaultValue = "50") limit: Int,
                       @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
                       @RequestBody(required = false) requestSearchModel: ProfileSearchModel?): PagedResultModel<ProfileSearchResult> {
        // A missing body falls back to ProfileSearchModel.EMPTY, so the property reads below never
        // touch null.
        val profileSearchModel: ProfileSearchModel = Optional.ofNullable(requestSearchModel).orElse(ProfileSearchModel.EMPTY)
        // Unlike the GET variant, this passes both filter kinds from the body and converts the
        // result to PagedResultModel.
        return searchApplicationService.allProfiles(
                authCtx, profileSearchModel.searchString, profileSearchModel.searchFilter,
                profileSearchModel.facetFilter, contextGroupId, null, offset, limit)
                .toPagedResultModel()
    }

    @GetMapping("/export")
    fun exportProfiles(authCtx: AuthorizationContext,
                       @RequestParam("locale") locale: String,
                       @RequestParam(value = "groupId", required = false) groupId: UserGroupId?,
                       @RequestParam(value = "query", required = false) query: String?,
                       @RequestParam(value = "searchFilters", required = false) searchFilters: List<SearchFilterModel>?,
                       response: HttpServletResponse) {
        // The tenant is taken from the auth context, not the request. A missing query becomes an
        // empty string, and missing filters become an empty list.
        val pagedResultInputStream = searchApplicationService.exportProfiles(
                authCtx, authCtx.tenantId, query.orEmpty(), searchFilters.orEmpty(), groupId, locale)
        val now = LocalDateTime.now()
        // The server's local clock and the pattern below give a prefix of 8 date digits, an
        // underscore and 6 time digits, so each export gets a fresh filename.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"${DATE_TIME_FORMATTER.format(now)}_people_export.csv\"")
        response.setHeader(HttpHeaders.CONTENT_TYPE, "text/csv")
        response.setHeader("Content-Transfer-Encoding", "binary")
        // use closes the buffered stream, and with it the servlet output stream, whether the copy
        // finishes or throws.
        BufferedOutputStream(response.outputStream).use { bos ->
            val bufferLength = 1024
            val buf = ByteArray(bufferLength)
            while (true) {
                val read = pagedResultInputStream.read(buf)
                // read returns -1 at end of stream. With a 1024-byte buffer it does not return 0,
                // so the loop ends only at end of stream.
                if (read <= 0) break
                bos.write(buf, 0, read)
                // Flushing after every chunk sends each block of up to 1024 bytes to the client at
                // once instead of letting the buffer accumulate.
                bos.flush()
            }
        }
        response.flushBuffer()
    }

    @GetMapping("/searchConfig")
    fun getSearchConfiguration(authCtx: AuthorizationContext): List<ProfileAttributeSearchConfigurationDto> {
        // Each config becomes one DTO. An empty searchField Optional maps to null, and the phone
        // flag is true if either isPhoneNumber is set or the attribute type is TEXT_PHONE.
        return searchApplicationService.getSearchConfiguration(authCtx, authCtx.tenantId).map { c ->
            ProfileAttributeSearchConfigurationDto(c.name, c.isVisibleOnBadge, c.isSearchable, c.isFacetable, c.isClickable, c.searchField.map(SearchField::id).orElse(null), c.isSearchInFacetsSupported, c.isTranslated, c.isPhoneNumber || c.type == ProfileAttributeConfig.AttributeType.TEXT_PHONE)
        }
    }

    @GetMapping("/{profileId}")
    fun getProfile(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Profile {
        return searchApplicationService.getProfile(authCtx, profileId)
    }

    @GetMapping("/{profileId}/groups")
    fun getProfileGroups(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Set<UserGroup> {
        // The profile's group memberships come back as a Set, so a group appears at most once.
        return searchApplicationService.getProfileGroups(authCtx, profileId)
    }

    @PostMapping("/birthdayList/reminder/{reminderProfileId}")
    fun saveBirthdayReminderForProfile(authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId) {
        // The target profile comes from the path; the acting user is conveyed only by authCtx.
        profileApplicationService.saveBirthdayReminderForProfile(authCtx, reminderProfileId)
    }

    @DeleteMapping("/birthdayList/reminder/{reminderProfileId}")
    fun deleteBirthdayReminderForProfile(authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId) {
        profileApplicationService.deleteBirthdayReminderForProfile(authCtx, reminderProfileId)
    }

    @GetMapping("/birthdayList")
    fun getBirthdayProfiles(authCtx: AuthorizationContext, @RequestParam("currentDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) currentDate: LocalDate,
                            @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                            @RequestParam(value = "limit", defaultValue = "50") limit: Int): PagedResult<BirthdayProfile> {
        // currentDate must be an ISO date such as yyyy-MM-dd and is passed through with the paging
        // values unchanged.
        return searchApplicationService.getBirthdayList(authCtx, currentDate, offset, limit)
    }

    @GetMapping("/{profileId}/absence")
    fun getAbsenceInformation(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): AbsenceDto {
        return profileApplicationService.getAbsenceInformation(authCtx, profileId)
    }

    @PostMapping("/{profileId}/absence/status")
    fun changeAbsenceStatus(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId, @RequestBody absenceStatusUpdate: AbsenceStatusUpdateDto): AbsenceDto {
        // Only isAbsent is taken from the body; the updated AbsenceDto is returned to the caller.
        return profileApplicationService.changeAbsenceStatus(authCtx, profileId, absenceStatusUpdate.isAbsent)
    }

    @PostMapping("/{profileId}/absence/note")
    fun changeAbsenceNote(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId, @RequestBody absenceNoteUpdate: AbsenceNoteUpdateDto): AbsenceDto {
        // Only absenceNote is taken from the body and forwarded as is.
        return profileApplicationService.changeAbsenceNote(authCtx, profileId, absenceNoteUpdate.absenceNote)
    }

    @PostMapping("/absence")
    fun getAbsenceInformation(authCtx: AuthorizationContext, @RequestBody profileIds: Set<ProfileId>): Map<ProfileId, AbsenceDto> {
        return profileApplicationService.getAbsenceInformation(authCtx, profileIds)
    }

    companion object {
        /**
         * Uses u (year) rather than y (year-of-era). The pattern renders as 15 characters: 8
         * digits, an underscore and 6 digits.
         */
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss")
    }
}
