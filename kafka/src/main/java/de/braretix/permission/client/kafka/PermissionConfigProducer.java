/*
 * Sends one record per item type, carrying that type's configuration string, to a fixed topic on a
 * background thread. It retries with growing delays until one full round is acknowledged.
 * Subclasses supply the configuration, and a null producer turns both starting and sending into
 * no-ops.
 */
package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public abstract class PermissionConfigProducer {
    @VisibleForTesting
    static final String TOPIC = "just.permission.config";
    /**
     * Upper bound for the backoff delay: ten minutes, in milliseconds.
     */
    private static final long MAX_RETRY_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
    private final Logger _log = LoggerFactory.getLogger(getClass());
    private final Producer<String, String> _producer;
    /**
     * Current backoff delay. It starts at one second, doubles after each failed round and is never
     * reset.
     */
    private long _retryTimeout;

    public PermissionConfigProducer(@Nullable Producer<String, String> producer) {
        _retryTimeout = TimeUnit.SECONDS.toMillis(1);
        _producer = producer;
    }

    @Nonnull
    public abstract ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException;

    @PostConstruct
    public void init() {
        if (_producer != null) {
            // Sending runs on its own thread so that init returns at once despite the unbounded
            // retries.
            final Thread t = new Thread(this::sendConfig);
            t.setName(getClass().getName());
            t.start();
        }
    }

    @VisibleForTesting
    void sendConfig() {
        if (_producer == null) {
            return;
        }
        // An interrupt during sleep or get ends the thread quietly, while any other runtime
        // exception escapes and ends it too.
        try {
            for (;;) {
                try {
                    final LinkedList<Future<RecordMetadata>> futures = new LinkedList<>();
                    // The config is fetched anew on each attempt, so a retry picks up
                    // configuration that has become available or has changed.
                    final ImmutableMap<String, String> configMap = getConfig();
                    configMap.forEach((itemType, config) -> futures.add(_producer.send(
                            new ProducerRecord<>(TOPIC, itemType, config))));
                    // wait for futures to complete or exception
                    for (Future<RecordMetadata> f : futures) {
                        // Blocks until each send is acknowledged. A failure surfaces as
                        // ExecutionException and restarts the whole round, resending entries that
                        // already succeeded.
                        f.get();
                    }
                    // futures complete now
                    _log.info("config for {} successfully sent", configMap.keySet());
                    return;
                } catch (ExecutionException // retry when send failed
                        | PermissionConfigNotAvailableException e) // retry when config calculation failed
                {
                    _log.warn("unable to send config to kafka, retrying in " + _retryTimeout + "ms ", e);
                    Thread.sleep(_retryTimeout);
                    // The delays run 1s, 2s, 4s and so on up to 512s, then stay at 600000 ms
                    // because 1024000 exceeds the cap.
                    _retryTimeout = Math.min(_retryTimeout * 2, MAX_RETRY_TIMEOUT);
                }
            }
        } catch (InterruptedException e) {
            // do nothing
        }
    }
}
