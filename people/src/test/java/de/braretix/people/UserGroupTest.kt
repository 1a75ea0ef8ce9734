/*
 * Covers user groups across HTTP, the search index and Kafka: creating, renaming and deleting
 * groups, permissions deciding who sees a group, the all-users group, membership, rebuild and
 * republish, and import from Kafka topics. `publishedNames` reads the outgoing group topic, and
 * `groupNames` reads names back from the search listing as a given caller. Publishing and
 * importing are asynchronous, so assertions on Kafka effects run inside `await().untilAsserted`,
 * which retries until they pass.
 */
package de.braretix.people

import com.jayway.jsonpath.JsonPath
import de.braretix.people.business.usergroup.UserGroupImportService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import java.time.Duration
import java.util.UUID
import org.apache.kafka.common.serialization.StringDeserializer
import org.awaitility.Awaitility.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.test.web.servlet.delete
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.put

class UserGroupTest : PeopleTest() {

    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    @Autowired
    lateinit var kafkaTemplate: KafkaTemplate<String, String>

    /** The names the group was published with, `null` for a tombstone. */
    private fun publishedNames(group: UserGroupId): List<String?> =
        DefaultKafkaConsumerFactory(
            KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", broker), StringDeserializer(), StringDeserializer()
        ).createConsumer().use { consumer ->
            broker.consumeFromAnEmbeddedTopic(consumer, UserGroupService.USER_GROUP_TOPIC)
            // Each call uses a new random consumer group, so it reads the topic from its start,
            // and `getRecords` polls up to two seconds. Records of other groups are filtered out
            // by key, and a tombstone's null value maps to null through `?.let`.
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(2)).filter { it.key() == group.asString() }
                .map { record -> record.value()?.let { JsonPath.read<String>(it, "$.name") } }
        }

    /**
     * Asks for the first ten rows with the given roles; an empty `query` lists every group the
     * caller may see.
     */
    private fun groupNames(vararg roles: String, query: String = "") =
        JsonPath.read<List<String>>(mockMvc.get("/api/usergroups?offset=0&limit=10&query=$query") { caller(*roles) }
            .andReturn().response.contentAsString, "$.rows[*].name")

    @Test
    fun `creates, renames and deletes a group, and the search index and the topic follow`() {
        val group = createGroup("Team")
        mockMvc.get("/api/usergroups/$group") { caller(manage) }.andExpect { jsonPath("$.name") { value("Team") } }

        // A caller holding only `read` may not rename, so the 403 leaves the name unchanged for
        // the next step.
        mockMvc.put("/api/usergroups/$group") { caller(read); json("""{"name":"Renamed"}""") }.andExpect { status { isForbidden() } }
        mockMvc.put("/api/usergroups/$group") { caller(manage); json("""{"name":"Renamed"}""") }
        // The lowercase query "renamed" finds "Renamed", so the group search matches regardless of
        // case.
        assertEquals(listOf("Renamed"), groupNames(read, manage, query = "renamed"))

        mockMvc.delete("/api/usergroups/$group") { caller(manage) }.andExpect { status { isOk() } }
        mockMvc.get("/api/usergroups/$group") { caller(manage) }.andExpect { status { isNotFound() } }
        // Deleting also removes the group from the search listing.
        assertEquals(listOf<String>(), groupNames(read, manage))
        // The topic holds one record per change in order: creation "Team", rename "Renamed", then
        // the deletion tombstone as null.
        await().untilAsserted { assertEquals(listOf("Team", "Renamed", null), publishedNames(group)) }
    }

    @Test
    fun `sets the permissions of a group, and who sees it follows`() {
        val group = createGroup("Team")
        // A new group starts with one permission: READER for the role string "member@" followed by
        // the group id.
        mockMvc.get("/api/usergroups/$group/permissions") { caller(manage) }.andExpect {
            jsonPath("$.permissions") { value(hashMapOf("member@$group" to "READER")) }
        }
        assertEquals(listOf<String>(), groupNames(read))

        // The PUT replaces the whole map: the response holds only the new entry, and the member
        // entry is gone.
        mockMvc.put("/api/usergroups/$group/permissions") { caller(manage); json("""{"$read":"READER"}""") }.andExpect {
            jsonPath("$.permissions") { value(hashMapOf(read to "READER")) }
        }
        assertEquals(listOf("Team"), groupNames(read))
        mockMvc.put("/api/usergroups/$group/permissions") { caller(read); json("{}") }.andExpect { status { isForbidden() } }
    }

    @Test
    fun `creates the all-users group once and answers it to those who may see or manage it`() {
        // The body is the id as a JSON string, quotes included, which is why it is trimmed below;
        // the second call must answer the same body, so the group is created once.
        val allUsers = mockMvc.get("/internal/$tenant/allUsersGroup").andReturn().response.contentAsString
        mockMvc.get("/internal/$tenant/allUsersGroup").andExpect { content { string(allUsers) } }

        mockMvc.get("/api/usergroups/allUsers") { caller(read) }.andExpect { jsonPath("$.allTenantUsers") { value(true) } }
        // With `mayInteract=true`, a caller holding only `read` gets an empty body, while a manage
        // role on that group gets the group.
        mockMvc.get("/api/usergroups/allUsers?mayInteract=true") { caller(read) }.andExpect { content { string("") } }
        mockMvc.get("/api/usergroups/allUsers?mayInteract=true") { caller("manage@${allUsers.trim('"')}") }
            .andExpect { jsonPath("$.name") { value("All users") } }
    }

    @Test
    fun `adds and removes members and lists them, from the database without a query`() {
        val group = createGroup("Team")
        // Anna is already a member through her profile, and Bernd is blocked.
        val anna = profile("Anna", "Meier", groups = setOf(group))
        val bernd = profile("Bernd", "Blocked", blocked = true)
        val checksum = mockMvc.get("/internal/userGroupMembershipChecksum").andReturn().response.contentAsString

        // Anna is added again although already a member; `totalCount` 2 shows that the duplicate
        // isn't counted twice.
        mockMvc.put("/api/usergroups/$group/members") { caller(manage); json("""{"add":["$anna","$bernd"],"remove":[]}""") }
        // With only the group's read role, the rows show just Anna while `totalCount` still counts
        // 2; adding `manage` brings the blocked Bernd into the rows.
        mockMvc.get("/api/usergroups/$group/members?offset=0&limit=10") { caller("read@$group") }.andExpect {
            jsonPath("$.totalCount") { value(2) }
            jsonPath("$.rows[*].firstName") { value(arrayListOf("Anna")) }
        }
        mockMvc.get("/api/usergroups/$group/members?offset=0&limit=10") { caller("read@$group", manage) }.andExpect {
            jsonPath("$.rows[*].firstName") { value(arrayListOf("Bernd", "Anna")) }
        }
        mockMvc.post("/api/usergroups/$group/members") { caller("read@$group", read); json("""{"searchString":"anna"}""") }
            .andExpect { jsonPath("$.rows[*].firstName") { value(arrayListOf("Anna")) } }
        // The tenant-wide member search with only `read` finds Anna by last name and the blocked
        // Bernd by first name.
        mockMvc.get("/api/usergroups/members?offset=0&limit=10&query=Meier") { caller(read) }
            .andExpect { jsonPath("$.rows[*].firstName") { value(arrayListOf("Anna")) } }
        mockMvc.post("/api/usergroups/members") { caller(read); json("""{"searchString":"bernd"}""") }
            .andExpect { jsonPath("$.rows[*].firstName") { value(arrayListOf("Bernd")) } }
        // Any membership change alters the checksum taken before it.
        assertNotEquals(checksum, mockMvc.get("/internal/userGroupMembershipChecksum").andReturn().response.contentAsString)

        mockMvc.put("/api/usergroups/$group/members") { caller(manage); json("""{"add":[],"remove":["$bernd"]}""") }
        mockMvc.get("/api/usergroups/$group") { caller(manage) }.andExpect { jsonPath("$.memberCount") { value(1) } }
        mockMvc.put("/api/usergroups/$group/members") { caller(read); json("""{"add":[],"remove":["$anna"]}""") }
            .andExpect { status { isForbidden() } }
    }

    @Test
    fun `publishes every group again and rebuilds the groups of the search index from the database`() {
        val group = createGroup("Team")
        // Clearing the index empties the listing; the reindex call restores it from the database.
        solrIntegration.deleteAllUserGroups()
        assertEquals(listOf<String>(), groupNames(read, manage))

        mockMvc.post("/internal/reindex/groups")
        assertEquals(listOf("Team"), groupNames(read, manage))
        mockMvc.post("/internal/publish/groups")
        // Republishing adds a second "Team" record after the one written at creation.
        await().untilAsserted { assertEquals(listOf("Team", "Team"), publishedNames(group)) }
    }

    @Test
    fun `imports groups and members from Kafka, dropping records that can't be read`() {
        val imported = UserGroupId(UUID.randomUUID())
        val early = UserGroupId(UUID.randomUUID())
        // The member record's key pairs `early` with a random profile; a value of "{}" adds the
        // membership and a null value removes it.
        val membership = """{"userGroupId":"$early","profileId":"${ProfileId(UUID.randomUUID())}"}"""
        fun group(name: String) = """{"name":"$name","tenantId":"$tenant","importMethod":"LDAP"}"""

        kafkaTemplate.send(UserGroupImportService.USER_GROUP_MEMBER_TOPIC, membership, "{}").get()
        // This member record arrives before any group record for `early`, yet the group becomes
        // readable, so a membership for an unknown group must create it.
        await().untilAsserted { mockMvc.get("/api/usergroups/$early") { caller("read@$early") }.andExpect { status { isOk() } } }
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_TOPIC, imported.asString(), group("Imported")).get()
        // A key that isn't a group id is dropped, so "Unreadable" never shows in the listing.
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_TOPIC, "no id", group("Unreadable")).get()
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_TOPIC, early.asString(), group("Early")).get()
        // A second record under the same key renames `imported`, leaving ["Early", "Renamed"].
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_TOPIC, imported.asString(), group("Renamed")).get()
        await().untilAsserted { assertEquals(listOf("Early", "Renamed"), groupNames(read, manage)) }
        mockMvc.get("/api/usergroups/$early") { caller(manage) }.andExpect { jsonPath("$.memberCount") { value(1) } }

        // Null values are tombstones: the membership is removed and `imported` is deleted, so both
        // checks below wait together.
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_MEMBER_TOPIC, membership, null).get()
        kafkaTemplate.send(UserGroupImportService.USER_GROUP_TOPIC, imported.asString(), null).get()
        await().untilAsserted {
            assertEquals(listOf("Early"), groupNames(read, manage))
            mockMvc.get("/api/usergroups/$early") { caller(manage) }.andExpect { jsonPath("$.memberCount") { value(0) } }
        }
    }
}
