/*
 * Checks that sendConfig keeps asking getConfig while it throws
 * PermissionConfigNotAvailableException. The first call throws, the second returns the config, and
 * one record is sent.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.MockProducer;
import org.junit.jupiter.api.Test;

class PermissionConfigProducerTest {
    @Test
    void sendsTheConfigOnceItIsAvailable() {
        final MockProducer<String, String> kafka = KafkaMocks.producer();
        final AtomicInteger calls = new AtomicInteger();
        new PermissionConfigProducer(kafka) {
            @Override
            public ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException {
                if (calls.incrementAndGet() == 1) {
                    throw new PermissionConfigNotAvailableException("not yet");
                }
                return ImmutableMap.of("userGroup", "{}");
            }
        }.sendConfig();

        // Exactly two calls: no call follows the one that succeeded, and the only record sent is
        // userGroup={}.
        assertEquals(2, calls.get());
        assertEquals(List.of("userGroup={}"), KafkaMocks.sent(kafka));
    }
}
