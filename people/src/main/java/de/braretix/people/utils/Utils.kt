package de.braretix.people.utils

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.LoggerFactory
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

private val LOG = LoggerFactory.getLogger("de.braretix.people.utils")
/**
 * A second logger of the same name, since SerializationUtils takes a LogAccessor.
 */
private val LOG_ACCESSOR = LogAccessor("de.braretix.people.utils")

/**
 * Insertion-ordered: each result is kept at its first occurrence.
 */
fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

/** The initial capacity of a hash set or map that holds as many elements as the collection. */
fun getDefaultSize(collection: Collection<*>): Int = maxOf(collection.size * 4 / 3 + 1, 16)

/**
 * Drops the records whose key or value could not be deserialized (the deserializer's exception headers) and logs
 * them. Tombstones stay.
 */
fun <K, V> filterAndLogDeserializationErrors(records: ConsumerRecords<K, V>): List<ConsumerRecord<K, V>> =
    records.filter { record ->
        val error = listOf(
            SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER,
            SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER
        ).firstNotNullOfOrNull { SerializationUtils.getExceptionFromHeader(record, it, LOG_ACCESSOR) }
        if (error != null) {
            // Prefers the message of the cause when there is one.
            LOG.warn("Dropped the record at offset {} of {}-{}: {}", record.offset(), record.topic(), record.partition(), error.cause?.message ?: error.message)
        }
        // Keeps only records with no exception in either header.
        error == null
    }
