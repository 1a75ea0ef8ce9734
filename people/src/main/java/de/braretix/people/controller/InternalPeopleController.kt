/*
 * Exposes an HTTP surface under /internal, hidden from the generated OpenAPI documentation by
 * @Hidden, through which callers trigger user-group publishing and search reindexing, read a
 * membership checksum, resolve a tenant's all-users group, and read or toggle three per-tenant
 * feature flags. Each endpoint makes a single call to one of the injected services or the event
 * publisher, and the controller holds no state of its own. Flag reads wrap the boolean in a small
 * data class, so the response is an object with an enabled property rather than a bare value.
 */
package de.braretix.people.controller

import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.config.ConfigService
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Hidden
@RequestMapping("/internal")
class InternalPeopleController(private val userGroupService: UserGroupService,
                               private val searchService: SearchService,
                               private val applicationEventPublisher: ApplicationEventPublisher,
                               private val configService: ConfigService) {

    /**
     * Response body for the birthday-list flag, serialized as an object with a single enabled
     * property.
     */
    data class BirthdayListConfig(val enabled: Boolean)
    /**
     * Shared by both the absence-status and absence-note getters, so a client reads the same shape
     * for either flag.
     */
    data class AbsenceConfig(val enabled: Boolean)

    @PostMapping("publish/groups")
    fun publishUserGroups() {
        /**
         * The controller passes itself as the event source, does no work of its own, and returns
         * once publishEvent returns; what happens next depends on the listeners registered for
         * this event type.
         */
        applicationEventPublisher.publishEvent(InternalPublishAllUsergroupsEvent(this))
    }

    @PostMapping("reindex/groups")
    fun reindexUserGroups() {
        // Runs inside the request, so the POST completes only when reindexAllGroups returns.
        searchService.reindexAllGroups()
    }

    @PostMapping("status")
    fun status() { // Dummy operation to query the status of the internal API
    }

    @GetMapping("version", produces = [MediaType.TEXT_PLAIN_VALUE])
    fun version(): String {
        // Fixed literal, sent as text/plain rather than JSON because of the produces setting.
        return "25.7.14-4645"
    }

    @GetMapping("/{tenantId}/allUsersGroup")
    fun getAllTenantUsersGroup(@PathVariable tenantId: TenantId): UserGroupId {
        // The tenant id comes from the path and the service's returned group id becomes the
        // response body.
        return userGroupService.createOrGetAllTenantUsersGroup(tenantId)
    }

    @GetMapping("/userGroupMembershipChecksum", produces = [MediaType.TEXT_PLAIN_VALUE])
    fun getUserGroupMembershipChecksum(): String {
        // Read as a property of the service and sent as text/plain.
        return userGroupService.userGroupMembershipChecksum
    }

    @GetMapping("/{tenantId}/birthdayList")
    fun getBirthdayListConfig(@PathVariable tenantId: TenantId): BirthdayListConfig {
        // The birthday flag is read through a method call, while the absence flags below are read
        // as properties of the same feature config.
        return BirthdayListConfig(configService.getFeatureConfig(tenantId).isBirthdayListEnabled())
    }

    @PostMapping("/{tenantId}/birthdayList/enable")
    fun enableBirthdayList(@PathVariable tenantId: TenantId) {
        // Enable and disable call the same setter and differ only in the boolean passed.
        configService.setBirthdayListEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/birthdayList/disable")
    fun disableBirthdayList(@PathVariable tenantId: TenantId) {
        configService.setBirthdayListEnabled(tenantId, false)
    }

    @GetMapping("/{tenantId}/absence/status")
    fun getAbsenceStatusConfig(@PathVariable tenantId: TenantId): AbsenceConfig {
        // Reads only the status flag; the note flag has its own endpoint below, although both
        // return AbsenceConfig.
        return AbsenceConfig(configService.getFeatureConfig(tenantId).isAbsenceStatusEnabled)
    }

    @PostMapping("/{tenantId}/absence/status/enable")
    fun enableAbsence(@PathVariable tenantId: TenantId) {
        configService.setAbsenceStatusEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/absence/status/disable")
    fun disableAbsence(@PathVariable tenantId: TenantId) {
        configService.setAbsenceStatusEnabled(tenantId, false)
    }

    @GetMapping("/{tenantId}/absence/note")
    fun getAbsenceNoteConfig(@PathVariable tenantId: TenantId): AbsenceConfig {
        return AbsenceConfig(configService.getFeatureConfig(tenantId).isAbsenceNoteEnabled)
    }

    @PostMapping("/{tenantId}/absence/note/enable")
    fun enableAbsenceNote(@PathVariable tenantId: TenantId) {
        configService.setAbsenceNoteEnabled(tenantId, true)
    }

    @PostMapping("/{tenantId}/absence/note/disable")
    fun disableAbsenceNote(@PathVariable tenantId: TenantId) {
        configService.setAbsenceNoteEnabled(tenantId, false)
    }

}
