/*
 * Builds Kafka test doubles: a MockProducer whose sends complete at once, a readable list of what
 * it sent, and a MockConsumer that looks like a one-partition topic holding the given records.
 */
package de.braretix.permission.client.kafka;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;

final class KafkaMocks {
    private KafkaMocks() {
    }

    static MockProducer<String, String> producer() {
        return new MockProducer<>(true, new StringSerializer(), new StringSerializer());
    }

    /** The records sent, as {@code key=value}. */
    static List<String> sent(MockProducer<String, String> producer) {
        // A tombstone prints with the text null: key k with a null value gives k=null.
        return producer.history().stream().map(r -> r.key() + "=" + r.value()).collect(Collectors.toList());
    }

    /** A consumer of a topic with one partition that holds the given keys and values. */
    static MockConsumer<String, String> topic(String topic, String... keysAndValues) {
        final MockConsumer<String, String> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
        final TopicPartition partition = new TopicPartition(topic, 0);
        consumer.updatePartitions(topic, List.of(new PartitionInfo(topic, 0, null, null, null)));
        consumer.updateBeginningOffsets(Map.of(partition, 0L));
        // Arguments alternate key and value, so six arguments mean three records and an end offset
        // of 3.
        consumer.updateEndOffsets(Map.of(partition, (long) keysAndValues.length / 2));
        // Records are added on the first poll, at offsets 0, 1, 2 and so on, after the reader has
        // assigned and sought, so a reading loop reaches the end offset.
        consumer.schedulePollTask(() -> {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                consumer.addRecord(new ConsumerRecord<>(topic, 0, i / 2, keysAndValues[i], keysAndValues[i + 1]));
            }
        });
        return consumer;
    }
}
