/*
 * Holds one running refill of a topic. _sentKeys is the same concurrent set that
 * KafkaCleaningProducer.send fills while the refill is registered. finishRefill reads the topic
 * from its start to find the live keys, then sends a tombstone through _sendTombstone for each
 * live, matching key not in that set. close runs _onClose, which removes the registration only if
 * it still maps to this set. Sends made after close are no longer recorded.
 */
package de.braretix.kafka.client;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

/** A running refill of a topic, started by {@link KafkaCleaningProducer#beginRefill}. */
@ParametersAreNonnullByDefault
public class KafkaCleaningProducerState<K> implements AutoCloseable {
    private final String _topic;
    private final Set<K> _sentKeys;
    private final Supplier<? extends Consumer<K, ?>> _consumerFactory;
    private final java.util.function.Consumer<K> _sendTombstone;
    private final Runnable _onClose;

    KafkaCleaningProducerState(String topic, Set<K> sentKeys, Supplier<? extends Consumer<K, ?>> consumerFactory,
            java.util.function.Consumer<K> sendTombstone, Runnable onClose) {
        _topic = topic;
        _sentKeys = sentKeys;
        _consumerFactory = consumerFactory;
        _sendTombstone = sendTombstone;
        _onClose = onClose;
    }

    /** Sends a tombstone for every live key of the topic that matches the predicate and was not sent again. */
    public void finishRefill(Predicate<K> keyPredicate) {
        // The predicate narrows the tombstones, for example to the keys of one item type. A key
        // sent during the refill is never tombstoned.
        liveKeys().stream()
                .filter(key -> !_sentKeys.contains(key) && keyPredicate.test(key))
                .forEach(_sendTombstone);
    }

    /** Reads the topic up to its end offsets: the keys whose latest value is not null. */
    private Set<K> liveKeys() {
        try (Consumer<K, ?> consumer = _consumerFactory.get()) {
            final List<TopicPartition> partitions = consumer.partitionsFor(_topic).stream()
                    .map(info -> new TopicPartition(_topic, info.partition()))
                    .collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // End offsets are taken once, so records written after this call are not waited for.
            final Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
            final Set<K> liveKeys = new HashSet<>();
            while (partitions.stream().anyMatch(tp -> consumer.position(tp) < endOffsets.get(tp))) {
                for (ConsumerRecord<K, ?> record : consumer.poll(Duration.ofMillis(100))) {
                    // Replaying in order keeps only the latest state: a key written as {} and then
                    // as null ends up not live.
                    if (record.value() == null) {
                        liveKeys.remove(record.key());
                    } else {
                        liveKeys.add(record.key());
                    }
                }
            }
            return liveKeys;
        }
    }

    @Override
    public void close() {
        _onClose.run();
    }
}
