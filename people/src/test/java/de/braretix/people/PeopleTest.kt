/*
 * Base class of the integration tests. It boots the whole application against embedded Kafka and a
 * temporary Solr core. Its helpers create groups over HTTP, index profiles straight into Solr and
 * send requests as a caller with chosen roles.
 */
package de.braretix.people

import com.jayway.jsonpath.JsonPath
import de.braretix.people.business.search.solr.SolrIntegration
import de.braretix.people.business.search.solr.model.ProfileSearchIndexModel
import de.braretix.people.business.usergroup.UserGroupImportService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.model.DynamicProfileFields
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.nio.file.Files
import java.util.UUID
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Primary
import org.springframework.core.io.ClassPathResource
import org.springframework.http.MediaType
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.web.servlet.MockHttpServletRequestDsl
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.post

/**
 * The service with in-process Kafka, Solr (on the shipped configset) and H2. Each test works in a tenant of its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@EmbeddedKafka(
    kraft = true, bootstrapServersProperty = "spring.kafka.bootstrap-servers",
    topics = [UserGroupImportService.USER_GROUP_TOPIC, UserGroupImportService.USER_GROUP_MEMBER_TOPIC, UserGroupService.USER_GROUP_TOPIC]
)
@Import(PeopleTest.EmbeddedSolr::class)
abstract class PeopleTest {

    @TestConfiguration
    class EmbeddedSolr {
        @Bean
        @Primary
        fun embeddedSolrClient(): SolrClient {
            // A new temporary directory each time the bean is built, so every Spring context
            // starts with an empty index.
            val home = Files.createTempDirectory("solr")
            // A minimal solr.xml, and core.properties naming the core people so that Solr's core
            // discovery finds it under the home directory.
            Files.writeString(home.resolve("solr.xml"), "<solr/>")
            Files.createDirectories(home.resolve("people/conf"))
            Files.writeString(home.resolve("people/core.properties"), "name=people")
            // If either resource is missing from the classpath, inputStream throws and the test
            // context fails to start.
            listOf("solrconfig.xml", "schema.xml").forEach {
                ClassPathResource("solr/people/conf/$it").inputStream.use { input -> Files.copy(input, home.resolve("people/conf/$it")) }
            }
            // the service commits without waiting for the new searcher; the tests read right after a change
            return object : EmbeddedSolrServer(home, "people") {
                override fun commit(waitFlush: Boolean, waitSearcher: Boolean, softCommit: Boolean) =
                    super.commit(waitFlush, true, softCommit)
            }
        }
    }

    @Autowired
    lateinit var mockMvc: MockMvc

    @Autowired
    lateinit var solrIntegration: SolrIntegration

    /**
     * New random ids for each test instance. The role texts come from the tenant's text: read
     * becomes read@tenant,<uuid>.
     */
    val tenant = TenantId(UUID.randomUUID())
    val me = ProfileId(UUID.randomUUID())
    val read = "read@$tenant"
    val manage = "manage@$tenant"

    /** Creates a group through the service, as a caller who manages the tenant. */
    fun createGroup(name: String): UserGroupId = UserGroupId.parse(JsonPath.read(
        mockMvc.post("/api/usergroups") { caller(manage); json("""{"name":"$name"}""") }.andReturn().response.contentAsString, "$.id"
    ))

    /** Indexes a profile of the tenant, visible for read on the tenant, as the profile indexer does. */
    fun profile(
        firstName: String, lastName: String, fields: Map<String, List<String>> = emptyMap(), birthDay: Int? = null,
        birthMonth: Int? = null, blocked: Boolean = false, groups: Set<UserGroupId> = emptySet(), tenantId: TenantId = tenant
    ): ProfileId {
        val id = ProfileId(UUID.randomUUID())
        // Writes to Solr only, with no database row. The read role comes from tenantId, so a
        // profile of another tenant stays hidden from callers who hold only read on this tenant.
        solrIntegration.index(listOf(ProfileSearchIndexModel(
            id, null, tenantId, firstName, lastName, "", "", "", "", birthDay, birthMonth, blocked, true,
            DynamicProfileFields(fields), groups, listOf("read@$tenantId")
        )))
        return id
    }

    /** The gateway's headers of a caller of the tenant with the roles. */
    fun MockHttpServletRequestDsl.caller(vararg roles: String) {
        // The tenant and profile headers always carry this test's own ids. Only the roles vary,
        // joined by spaces into one header.
        header("X-Tenant-Id", tenant.asString())
        header("X-Profile-Id", me.asString())
        header("X-Roles", roles.joinToString(" "))
    }

    fun MockHttpServletRequestDsl.json(body: String) {
        // Sets the JSON content type as well as the body, so that request bodies are read as JSON.
        contentType = MediaType.APPLICATION_JSON
        content = body
    }
}
