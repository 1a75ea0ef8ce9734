/*
 * Derives two batch listener container factories from the shared consumer factory's settings, each
 * with its own key and value deserializers. The group import reads its keys as id text; the
 * membership import reads JSON Membership keys and JSON IsMember values.
 */
package de.braretix.people.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.people.business.usergroup.model.IsMember
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel
import de.braretix.people.model.UserGroupId
import org.apache.kafka.common.serialization.Deserializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JsonDeserializer

/**
 * The batch listener container factories of the imports. A record whose key or value can't be read arrives with the
 * deserializer's exception header, and the rest of the batch is imported.
 */
@Configuration
class KafkaConsumerConfiguration(private val kafkaConsumerFactory: ConsumerFactory<Any, Any>) {

    @Bean
    fun userGroupImportConsumerFactory() = batchFactory(
        Deserializer { _, data -> UserGroupId.parse(String(data)) },
        json(UserGroupKafkaModel::class.java)
    )

    @Bean
    fun userGroupMemberImportConsumerFactory() = batchFactory(json(Membership::class.java), json(IsMember::class.java))

    /**
     * Uses a plain ObjectMapper of its own, with useHeadersIfPresent false, so type headers on a
     * record are ignored and the given class is always the target.
     */
    private fun <T> json(type: Class<T>): Deserializer<T> = JsonDeserializer(type, ObjectMapper(), false)

    private fun <K, V> batchFactory(keyDeserializer: Deserializer<K>, valueDeserializer: Deserializer<V>) =
        ConcurrentKafkaListenerContainerFactory<K, V>().apply {
            // Only the configuration properties of the injected factory are taken over, so its
            // deserializer settings give way to these two wrappers.
            consumerFactory = DefaultKafkaConsumerFactory(
                kafkaConsumerFactory.configurationProperties,
                ErrorHandlingDeserializer(keyDeserializer),
                ErrorHandlingDeserializer(valueDeserializer)
            )
            // Listeners on these factories receive each poll as one list.
            isBatchListener = true
        }
}
