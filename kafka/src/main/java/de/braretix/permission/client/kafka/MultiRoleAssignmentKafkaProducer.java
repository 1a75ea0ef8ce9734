/*
 * Publishes, for each role, its list of replacement roles as one JSON string record on a fixed
 * topic. It returns a WaitForOffsets that can later wait for the written offsets. Republishing
 * opens a refill state on the same topic, runs the caller's republish callback, and then gives the
 * state a key predicate built from a role filter. The two static helpers build such filters by
 * matching a role's text against "name@itemType," patterns.
 */
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Publishes the result of permission calculation to kafka. */
@ParametersAreNonnullByDefault
public class MultiRoleAssignmentKafkaProducer implements MultiRoleAssignmentProducer {
    @VisibleForTesting
    static final String TOPIC = "just.permission.multiRoleAssignment";
    private static final Logger LOG = LoggerFactory.getLogger(MultiRoleAssignmentKafkaProducer.class);

    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final PermissionOffsetChecker _permissionOffsetChecker;
    private final Clock _clock;

    private final ObjectMapper _objectMapper = new ObjectMapper();

    public MultiRoleAssignmentKafkaProducer(
            KafkaCleaningProducer<String, String> kafkaProducer,
            PermissionOffsetChecker permissionOffsetChecker,
            Clock clock) {
        _kafkaProducer = kafkaProducer;
        _permissionOffsetChecker = permissionOffsetChecker;
        _clock = clock;
    }

    /**
     * Send callback that logs only failures; successful sends pass silently.
     */
    private void logErrorCallback(RecordMetadata metadata, @Nullable Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish share to topic "
                    + metadata.topic(), exception);
        }
    }

    @Override
    @Nonnull
    public WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacements) {
        // The key is the role's toString and the value is a JSON array of the replacements'
        // asString forms, so a role with replacements r1 and r2 gets the value ["r1","r2"].
        // Collectors.toMap throws IllegalStateException if two roles give the same key.
        final Map<String, String> stringifiedReplacements = roleReplacements.entrySet().stream()
                .collect(Collectors.toMap(replacements -> replacements.getKey().toString(), replacements -> {
                    try {
                        return _objectMapper.writeValueAsString(replacements.getValue().stream()
                                .map(Role::asString)
                                .collect(Collectors.toList()));
                    } catch (JsonProcessingException e) {
                        // The unchecked wrapper lets the checked JSON error leave the lambda.
                        // Because the whole map is built first, this aborts the call before any
                        // record is sent.
                        throw new RoleProcessingException(e);
                    }
                }));
        // This stream is lazy, so the records are actually sent when the WaitForOffsets
        // constructor collects it, not here.
        Stream<Future<RecordMetadata>> futures = stringifiedReplacements.entrySet()
                .stream()
                .map(replacement -> new ProducerRecord<String, String>(TOPIC, replacement.getKey(),
                        replacement.getValue()))
                .map(record -> _kafkaProducer.send(record, this::logErrorCallback));
        return new WaitForOffsets(futures, _permissionOffsetChecker, _clock);
    }

    @Override
    public void republish(Predicate<Role> rolePredicate, Runnable doRepublish) {
        // Try-with-resources closes the refill state even if the callback or finishRefill throws.
        try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
            doRepublish.run();
            // Each key is parsed back into a Role and tested against the filter. This runs only
            // after the callback has returned normally.
            state.finishRefill(key -> rolePredicate.test(Role.create(key)));
        }
    }

    @Override
    public void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish) {
        republish(role -> roleContainsItemTypeAndRole(role, itemType, roles), doRepublish);
    }

    @Override
    public void republishForAllItemRoles(String itemType, Runnable doRepublish) {
        republish(role -> roleContainsItemType(role, itemType), doRepublish);
    }

    @VisibleForTesting
    static boolean roleContainsItemTypeAndRole(Role role, String itemType, Set<String> roleNames) {
        for (String roleName : roleNames) {
            // This is a prefix match: roleName "admin" with itemType "doc" accepts "admin@doc,7"
            // but rejects "admin@docs,7" and "x-admin@doc,7". An empty set matches nothing.
            if (role.asString().startsWith(roleName + "@" + itemType + ",")) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    static boolean roleContainsItemType(Role role, String itemType) {
        // The pattern may occur anywhere, so any role name qualifies; "@doc," is found in
        // "editor@doc,3".
        return role.asString().contains("@" + itemType + ",");
    }
}
