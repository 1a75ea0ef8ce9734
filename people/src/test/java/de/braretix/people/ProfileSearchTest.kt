/*
 * Drives the profile and search endpoints through MockMvc, with profiles indexed straight into
 * Solr and groups created over HTTP. It checks result order, flags, facets, CSV export, birthday
 * lists and the status codes for missing or wrong roles.
 */
package de.braretix.people

import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.util.UUID
import org.hamcrest.Matchers.containsInAnyOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.delete
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

class ProfileSearchTest : PeopleTest() {

    @Test
    fun `searches profiles by text, phonetically, and tells the members of the context group`() {
        // This group is never stored: only Anna's index entry names it, and she is expected to be
        // marked as in the context group.
        val group = UserGroupId(UUID.randomUUID())
        profile("Anna", "Meier", groups = setOf(group))
        profile("Bernd", "Meyer")
        profile("Carla", "Schmidt")

        // Meyer is expected for the query Meier with Meier first, and Schmidt is expected to be
        // absent.
        mockMvc.get("/api/profiles?query=Meier&contextGroupId=$group") { caller(read) }.andExpect {
            jsonPath("$.rows[*].profile.lastName") { value(arrayListOf("Meier", "Meyer")) }
            jsonPath("$.rows[*].inContextGroup") { value(arrayListOf(true, false)) }
        }
        // A request without the profile and roles headers gets 401, and the manage role alone gets
        // 403.
        mockMvc.get("/api/profiles") { header("X-Tenant-Id", tenant.asString()) }.andExpect { status { isUnauthorized() } }
        mockMvc.get("/api/profiles") { caller(manage) }.andExpect { status { isForbidden() } }
    }

    @Test
    fun `filters profiles and answers facets, each without its own filter`() {
        profile("Anna", "Meier", mapOf("department" to listOf("Sales"), "location" to listOf("HAM")))
        profile("Bernd", "Meyer", mapOf("department" to listOf("IT"), "location" to listOf("BER")))
        // A JSON fragment that is wrapped in braces below and filters department to Sales.
        val byDepartment = """"searchFilter":[{"id":"profile_dynamic_department","values":["Sales"]}]"""

        // Only Anna matches, yet the department facet still lists IT and Sales because it ignores
        // its own filter. The location facet is narrowed to Anna's HAM.
        mockMvc.post("/api/profiles") { caller(read); json("{$byDepartment}") }.andExpect {
            jsonPath("$.rows[*].profile.firstName") { value(arrayListOf("Anna")) }
            jsonPath("$.facets.profile_dynamic_department") { value(arrayListOf("IT", "Sales")) }
            jsonPath("$.facets.profile_dynamic_location") { value(arrayListOf("HAM")) }
        }
        // The facet filter narrows one facet's values by text: sal is expected to match Sales.
        mockMvc.post("/api/profiles") {
            caller(read); json("""{"facetFilter":{"searchFieldId":"profile_dynamic_department","value":"sal"}}""")
        }.andExpect { jsonPath("$.facets.profile_dynamic_department") { value(arrayListOf("Sales")) } }

        // An unknown search field id is expected to give 400.
        mockMvc.post("/api/profiles") { caller(read); json("""{"searchFilter":[{"id":"nope","values":["x"]}]}""") }
            .andExpect { status { isBadRequest() } }
        // This facet filter on location with value H is expected to give 400, unlike the
        // department filter above.
        mockMvc.post("/api/profiles") {
            caller(read); json("""{"facetFilter":{"searchFieldId":"profile_dynamic_location","value":"H"}}""")
        }.andExpect { status { isBadRequest() } }
    }

    @Test
    fun `answers the search configuration`() {
        mockMvc.get("/api/profiles/searchConfig") { caller(read) }.andExpect {
            // Three attributes are expected but only two field ids, so phone has none. Phone is
            // the only attribute marked as a phone number.
            jsonPath("$[*].name") { value(arrayListOf("department", "location", "phone")) }
            jsonPath("$[*].searchFieldId") { value(arrayListOf("profile_dynamic_department", "profile_dynamic_location")) }
            jsonPath("$[*].phoneNumber") { value(arrayListOf(false, false, true)) }
        }
    }

    @Test
    fun `answers one profile with the links of its tenant`() {
        // A fixed tenant whose expected external link holds the profile's bare UUID, not its
        // prefixed text.
        val linkedTenant = TenantId.parse("tenant,11111111-1111-1111-1111-111111111111")
        val id = profile("Anna", "Meier", tenantId = linkedTenant)

        mockMvc.get("/api/profiles/$id") { caller("read@$linkedTenant") }.andExpect {
            jsonPath("$.externalLinks[0].url") { value("https://chat.example.com/users/${id.id}") }
        }
        // A caller of the test tenant gets 404, not 403, for another tenant's profile.
        mockMvc.get("/api/profiles/$id") { caller(read) }.andExpect { status { isNotFound() } }
        // An id text of the wrong type in the profile path is expected to give 400.
        mockMvc.get("/api/profiles/$tenant") { caller(read) }.andExpect { status { isBadRequest() } }
    }

    @Test
    fun `lists the groups of a profile that the caller may read, without the all-users group`() {
        val readable = createGroup("Readable")
        val hidden = createGroup("Hidden")
        // The answer is a quoted JSON string, so trim removes the quotes before parse.
        val allUsers = UserGroupId.parse(mockMvc.get("/internal/$tenant/allUsersGroup").andReturn().response.contentAsString.trim('"'))
        val id = profile("Anna", "Meier", groups = setOf(readable, hidden, allUsers))

        // The caller can read Readable and the all-users group but not Hidden. Only Readable is
        // expected, so both Hidden and the all-users group are left out.
        mockMvc.get("/api/profiles/$id/groups") { caller(read, "read@$readable", "read@$allUsers") }.andExpect {
            jsonPath("$[*].name") { value(arrayListOf("Readable")) }
        }
    }

    @Test
    fun `exports every page as CSV with a translated header, narrowed by search filters`() {
        // With Anna this makes 202 profiles, so the CSV must hold 202 rows plus the header: 203
        // non-empty lines.
        repeat(201) { profile("P$it", "Export") }
        profile("Anna", "Meier", mapOf("department" to listOf("Sales; Marketing")))
        // Export needs this role on top of read; without it the last request expects 403.
        val export = "export_people@$tenant"

        val csv = mockMvc.get("/api/profiles/export?locale=de") { caller(read, export) }.andReturn().response.contentAsString
        // The header with locale de. The last three columns are the configured attributes.
        assertEquals("Titel;Vorname;Nachname;Namenszusatz;Aktiv;Abteilung;Standort;Telefon", csv.lines().first())
        assertEquals(203, csv.lines().filter { it.isNotEmpty() }.size)

        mockMvc.get("/api/profiles/export") {
            // The filter text is a field id, a colon, then values split by a vertical bar: IT or
            // Sales; Marketing. Only Anna matches both the query and the filter.
            caller(read, export); param("locale", "en"); param("query", "Meier"); param("searchFilters", "profile_dynamic_department:IT|Sales; Marketing")
        }.andExpect {
            // The value holding the separator is quoted, empty columns stay empty, and the row
            // ends with a newline.
            content { string("Title;First name;Last name;Additional title;Active;Department;Location;Phone\n;Anna;Meier;;true;\"Sales; Marketing\";;\n") }
        }
        mockMvc.get("/api/profiles/export?locale=de") { caller(read) }.andExpect { status { isForbidden() } }
    }

    @Test
    fun `lists birthdays, the coming ones first, and marks the reminders the caller set`() {
        // With the reference date of 10 June, 20 June is still to come and listed first, 1 March
        // has passed and comes after it, and the profile without a birthday is left out.
        profile("Passed", "A", birthDay = 1, birthMonth = 3)
        val coming = profile("Coming", "B", birthDay = 20, birthMonth = 6)
        profile("None", "C")

        // The caller sets a reminder for Coming only, so only that row shows reminderActive true.
        mockMvc.post("/api/profiles/birthdayList/reminder/$coming") { caller(read) }
        mockMvc.get("/api/profiles/birthdayList?currentDate=2026-06-10") { caller(read) }.andExpect {
            jsonPath("$.rows[*].firstName") { value(arrayListOf("Coming", "Passed")) }
            jsonPath("$.rows[*].reminderActive") { value(arrayListOf(true, false)) }
        }
        // After the reminder is deleted, both rows are expected to show false.
        mockMvc.delete("/api/profiles/birthdayList/reminder/$coming") { caller(read) }
        mockMvc.get("/api/profiles/birthdayList?currentDate=2026-06-10") { caller(read) }.andExpect {
            jsonPath("$.rows[*].reminderActive") { value(arrayListOf(false, false)) }
        }
    }

    @Test
    fun `searches profiles and groups together, and names by type`() {
        // The lower-case query meier is expected to find both the profile and the group. The order
        // of the two types isn't fixed, hence containsInAnyOrder.
        profile("Anna", "Meier")
        createGroup("Meier fans")

        mockMvc.get("/api/search?query=meier") { caller(read, manage) }.andExpect {
            jsonPath("$.rows[*].type", containsInAnyOrder("PROFILE", "USER_GROUP"))
        }
        // The name search for meyer is limited to USER_GROUP, so only the group Meier fans is
        // expected and Anna Meier is left out.
        mockMvc.get("/api/search/names?query=meyer&types=USER_GROUP") { caller(read, manage) }.andExpect {
            jsonPath("$.rows[*].name") { value(arrayListOf("Meier fans")) }
        }
    }
}
