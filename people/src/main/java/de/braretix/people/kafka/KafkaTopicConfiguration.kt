/*
 * Declares five Kafka topics as Spring beans, active in every profile except test. Four go through
 * defaultTopicFactory, which builds compacted topics with replication factor one and seven-day
 * delete retention and segment roll. The search index topic keeps the same timings and a single
 * partition but uses the delete cleanup policy, so old records expire by age instead of being
 * compacted by key.
 */
package de.braretix.people.kafka

import com.google.common.collect.ImmutableMap
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.common.config.TopicConfig
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Configuration
@Profile("!test")
class KafkaTopicConfiguration {

    @Bean
    fun userGroupImportTopic(): NewTopic {
        return defaultTopicFactory("just.people.import.userGroup", 1)
    }

    @Bean
    fun userGroupMembersImportTopic(): NewTopic {
        return defaultTopicFactory("just.people.import.userGroupMembers", 1)
    }

    @Bean
    fun searchIndexTopic(): NewTopic {
        return NewTopic("just.people.search.index", 1, 1.toShort())
            .configs(mapOf(
                TopicConfig.DELETE_RETENTION_MS_CONFIG to SEVEN_DAYS_IN_MS,
                TopicConfig.SEGMENT_MS_CONFIG to SEVEN_DAYS_IN_MS,
                TopicConfig.CLEANUP_POLICY_CONFIG to TopicConfig.CLEANUP_POLICY_DELETE
            ))
    }

    @Bean
    fun userGroupTopic(): NewTopic {
        // Five partitions let up to five consumers in one group read in parallel; ordering holds
        // only within a partition.
        return defaultTopicFactory("just.people.userGroup", 5)
    }

    @Bean
    fun userGroupMembersTopic(): NewTopic {
        return defaultTopicFactory("just.people.userGroupMembers", 5)
    }

    private fun defaultTopicFactory(name: String, partitions: Int): NewTopic {
        // Compaction keeps the latest record per key, and delete.retention.ms bounds how long
        // tombstones stay readable.
        val defaultTopicConfig = ImmutableMap.of(
            TopicConfig.DELETE_RETENTION_MS_CONFIG, SEVEN_DAYS_IN_MS,
            TopicConfig.SEGMENT_MS_CONFIG, SEVEN_DAYS_IN_MS,
            TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT
        )
        return NewTopic(name, partitions, 1.toShort())
            .configs(defaultTopicConfig)
    }

    companion object {
        /**
         * Topic configs take string values: 7 × 24 × 3600 × 1000 = 604800000 ms.
         */
        private const val SEVEN_DAYS_IN_MS = "604800000"
    }
}
