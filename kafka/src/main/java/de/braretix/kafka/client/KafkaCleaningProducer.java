package de.braretix.kafka.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Sends records through a Kafka producer. During a refill of a topic it records the keys sent to it, so that
 * {@link KafkaCleaningProducerState#finishRefill} can delete the keys that were not sent again.
 */
@ParametersAreNonnullByDefault
public class KafkaCleaningProducer<K, V> {
    private final Producer<K, V> _producer;
    private final Supplier<Consumer<K, V>> _consumerFactory;
    /**
     * Maps a topic to the keys sent to it while a refill of that topic runs. It is concurrent
     * because sends and refills may run on different threads.
     */
    private final Map<String, Set<K>> _refills = new ConcurrentHashMap<>();

    /** @param consumerFactory creates a consumer that reads the keys of a topic during {@code finishRefill} */
    public KafkaCleaningProducer(Producer<K, V> producer, Supplier<Consumer<K, V>> consumerFactory) {
        _producer = producer;
        _consumerFactory = consumerFactory;
    }

    @Nonnull
    public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
        return send(record, null);
    }

    @Nonnull
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, @Nullable Callback callback) {
        // The key is recorded before sending, so it counts as sent again even if the send later
        // fails.
        final Set<K> sentKeys = _refills.get(record.topic());
        if (sentKeys != null) {
            sentKeys.add(record.key());
        }
        return _producer.send(record, callback);
    }

    /** Starts recording the keys sent to the topic, until the returned state is closed. */
    @Nonnull
    public KafkaCleaningProducerState<K> beginRefill(String topic) {
        // A second refill of the same topic replaces the set. From then on the earlier state no
        // longer sees new keys.
        final Set<K> sentKeys = ConcurrentHashMap.newKeySet();
        _refills.put(topic, sentKeys);
        return new KafkaCleaningProducerState<>(topic, sentKeys, _consumerFactory,
                key -> _producer.send(new ProducerRecord<>(topic, key, null)),
                () -> _refills.remove(topic, sentKeys));
    }
}
