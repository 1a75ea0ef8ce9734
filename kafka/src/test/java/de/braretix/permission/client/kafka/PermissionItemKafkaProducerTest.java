/*
 * Tests the item producer against a MockProducer. It covers the JSON sent for items and deletions,
 * a null producer that sends nothing and fails nothing, and which keys a republish tombstones.
 */
package de.braretix.permission.client.kafka;

import static de.braretix.permission.client.kafka.KafkaMocks.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.kafka.client.KafkaCleaningProducer;

import java.time.Clock;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.clients.producer.MockProducer;
import org.junit.jupiter.api.Test;

class PermissionItemKafkaProducerTest {
    private final MockProducer<String, String> _kafka = KafkaMocks.producer();

    @Test
    void publishesItemsWithParentAndParamsAndDeletions() {
        final PermissionItemKafkaProducer producer = new PermissionItemKafkaProducer(
                new KafkaCleaningProducer<>(_kafka, () -> null), (offsets, deadline) -> true, Clock.systemUTC());

        // The null param is left out and the parent is kept: params a, null, b become ["a","b"],
        // while an item with neither parent nor params becomes {}.
        assertTrue(producer.publishItem("userGroup,1", Optional.of("tenant,1"), "a", null, "b").waitForOffsets());
        producer.publishItem("tenant,1", Optional.empty());
        producer.publishDeletedItem("userGroup,2");

        assertEquals(List.of("userGroup,1={\"parent\":\"tenant,1\",\"params\":[\"a\",\"b\"]}", "tenant,1={}",
                "userGroup,2=null"), sent(_kafka));
    }

    @Test
    void doesNothingWithoutProducer() {
        final PermissionItemKafkaProducer producer = new PermissionItemKafkaProducer(null, (o, d) -> false,
                Clock.systemUTC());
        // The expected true, despite a checker that answers false, shows the checker's answer is
        // not what decides here.
        assertTrue(producer.publishItem("userGroup,1", Optional.empty()).waitForOffsets());
        producer.republish("userGroup", () -> { });
    }

    @Test
    void republishDeletesTheLiveItemsOfTheTypeThatWereNotSentAgain() {
        // The topic holds stale and again as live userGroup items and gone as deleted by its later
        // null. It also holds tenant,1 of another type and noType with no type.
        final PermissionItemKafkaProducer producer = new PermissionItemKafkaProducer(
                new KafkaCleaningProducer<>(_kafka, () -> KafkaMocks.topic(PermissionItemKafkaProducer.TOPIC,
                        "userGroup,stale", "{}", "userGroup,gone", "{}", "userGroup,gone", null,
                        "userGroup,again", "{}", "tenant,1", "{}", "noType", "{}")),
                (offsets, deadline) -> true, Clock.systemUTC());

        producer.republish("userGroup", () -> producer.publishItem("userGroup,again", Optional.empty()));
        producer.publishItem("userGroup,later", Optional.empty());

        // Only stale gets a tombstone, sent after the re-published again. later is sent after the
        // refill has ended and is not tombstoned.
        assertEquals(List.of("userGroup,again={}", "userGroup,stale=null", "userGroup,later={}"), sent(_kafka));
    }
}
