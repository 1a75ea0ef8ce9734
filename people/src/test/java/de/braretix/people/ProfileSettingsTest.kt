/*
 * Exercises the profile settings API end to end through MockMvc. A profile sets its own absence
 * status and note, and reads them back singly and in a batch keyed by profile id. It is refused on
 * another profile's absence, and when calling without roles. The second test switches per-tenant
 * feature flags over the internal endpoints and checks that one tenant's switch leaves another
 * tenant at its default of off.
 */
package de.braretix.people

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import java.util.UUID
import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

class ProfileSettingsTest : PeopleTest() {

    @Test
    fun `a profile changes its own absence, and readers of the tenant see it`() {
        val other = ProfileId(UUID.randomUUID())
        mockMvc.post("/api/profiles/$me/absence/status") { caller(read); json("""{"absent":true}""") }
            .andExpect { jsonPath("$.absent") { value(true) } }
        // The absent flag asserted here was set by the previous request, so the note endpoint must
        // leave it untouched.
        mockMvc.post("/api/profiles/$me/absence/note") { caller(read); json("""{"absenceNote":"back on Monday"}""") }.andExpect {
            jsonPath("$.absent") { value(true) }
            jsonPath("$.absenceNote") { value("back on Monday") }
        }
        mockMvc.get("/api/profiles/$me/absence") { caller(read) }.andExpect { jsonPath("$.absenceNote") { value("back on Monday") } }
        // The batch lookup takes a JSON array of ids and answers an object keyed by id; `other`
        // never set anything and reads false.
        mockMvc.post("/api/profiles/absence") { caller(read); json("""["$me","$other"]""") }
            .andExpect {
                jsonPath("$['$me'].absent") { value(true) }
                jsonPath("$['$other'].absent") { value(false) }
            }

        mockMvc.post("/api/profiles/$other/absence/status") { caller(read); json("""{"absent":true}""") }
            .andExpect { status { isForbidden() } }
        mockMvc.get("/api/profiles/$me/absence") { caller() }.andExpect { status { isForbidden() } }
    }

    @Test
    fun `keeps the features of each tenant, off until enabled`() {
        val other = TenantId(UUID.randomUUID())
        // Each feature runs enable, check, check a fresh random tenant, disable, check again, so
        // the loop leaves every flag off for the next feature.
        for (feature in listOf("birthdayList", "absence/status", "absence/note")) {
            mockMvc.post("/internal/$tenant/$feature/enable")
            mockMvc.get("/internal/$tenant/$feature").andExpect { jsonPath("$.enabled") { value(true) } }
            mockMvc.get("/internal/$other/$feature").andExpect { jsonPath("$.enabled") { value(false) } }
            mockMvc.post("/internal/$tenant/$feature/disable")
            mockMvc.get("/internal/$tenant/$feature").andExpect { jsonPath("$.enabled") { value(false) } }
        }
        // A tenant path segment that isn't a UUID is answered with 400.
        mockMvc.get("/internal/nonsense/birthdayList").andExpect { status { isBadRequest() } }
        mockMvc.post("/internal/status").andExpect { status { isOk() } }
    }
}
