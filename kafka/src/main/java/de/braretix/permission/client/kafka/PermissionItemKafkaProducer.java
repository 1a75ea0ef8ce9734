/*
 * Publishes items as records keyed by item id on a fixed topic. The value is a small JSON object
 * with an optional parent and parameter list, or null for a deleted item. Each send returns a
 * WaitForOffsets over its single record. Republish runs the caller's callback inside a refill
 * state on the topic and filters keys by the item type before the first comma. Without a producer,
 * sends return WaitForOffsets.EMPTY and republish does nothing.
 */
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;

/** Publishes the tree structure to kafka. */
@ParametersAreNonnullByDefault
public class PermissionItemKafkaProducer implements PermissionItemProducer {
    @VisibleForTesting
    static final String TOPIC = "just.permission.item";

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final PermissionOffsetChecker _permissionOffsetChecker;
    private final Clock _clock;

    public PermissionItemKafkaProducer(@Nullable KafkaCleaningProducer<String, String> kafkaProducer,
            PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
        _kafkaProducer = kafkaProducer;
        _permissionOffsetChecker = permissionOffsetChecker;
        _clock = clock;
    }

    @Override
    public WaitForOffsets publishDeletedItem(String itemId) {
        // A null value is Kafka's tombstone form for the key.
        return send(itemId, null);
    }

    @Override
    public void republish(Predicate<String> itemTypePredicate, Runnable doRepublish) {
        if (_kafkaProducer == null) {
            return;
        }
        try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
            doRepublish.run();
            state.finishRefill(key -> {
                // The item type is the text before the first comma, so key "doc,17" yields "doc".
                // A key without a comma never matches.
                int comma = key.indexOf(',');
                return comma >= 0 && itemTypePredicate.test(key.substring(0, comma));
            });
        }
    }

    @Override
    public WaitForOffsets publishItem(String item, Optional<String> parent, @Nullable String... params) {
        // Builds for example {"parent":"folder,2","params":["a","b"]}. An absent parent, no params
        // or only null params leave those fields out, giving "{}".
        final ObjectNode node = JSON_MAPPER.createObjectNode();
        parent.ifPresent(parentId -> node.set("parent", TextNode.valueOf(parentId)));
        if (params != null && params.length > 0) {
            final ArrayNode array = JSON_MAPPER.createArrayNode();
            // Null entries are dropped so the array holds only strings, and the order of the rest
            // is kept.
            Arrays.stream(params).filter(Objects::nonNull).forEach(array::add);
            if (array.size() > 0) {
                node.set("params", array);
            }
        }
        try {
            return send(item, JSON_MAPPER.writeValueAsString(node));
        } catch (JsonProcessingException e) {
            // should never happen
            throw new IllegalArgumentException(e);
        }
    }

    @Nonnull
    private WaitForOffsets send(String item, @Nullable String message) {
        if (_kafkaProducer == null) {
            return WaitForOffsets.EMPTY;
        }
        // No callback is passed, so a failed send shows only through the returned future.
        return new WaitForOffsets(_kafkaProducer.send(new ProducerRecord<>(TOPIC, item, message)), _permissionOffsetChecker,
                _clock);
    }
}
