/*
 * Publishes each single role-to-replacement pair as its own record on a fixed topic. The key is
 * "role;replacement", and the value is "t" for an added pair or null for a deleted one. Every send
 * returns a WaitForOffsets over its one record. Republish runs the caller's callback inside a
 * refill state and filters keys by the role before the first semicolon. A null producer makes
 * sends return WaitForOffsets.EMPTY and makes republish a no-op.
 */
package de.braretix.permission.client.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Publishes the result of permission calculation to kafka. */
@ParametersAreNonnullByDefault
public class SingleRoleAssignmentKafkaProducer implements SingleRoleAssignmentProducer {
    @VisibleForTesting
    static final String TOPIC = "just.permission.singleRoleAssignment";
    private static final Logger LOG = LoggerFactory.getLogger(SingleRoleAssignmentKafkaProducer.class);

    private final KafkaCleaningProducer<String, String> _kafkaProducer;
    private final PermissionOffsetChecker _permissionOffsetChecker;
    private final Clock _clock;

    public SingleRoleAssignmentKafkaProducer(@Nullable KafkaCleaningProducer<String, String> kafkaProducer,
            PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
        _kafkaProducer = kafkaProducer;
        _permissionOffsetChecker = permissionOffsetChecker;
        _clock = clock;
    }

    /**
     * Logs failed sends only.
     */
    private void logErrorCallback(RecordMetadata metadata, @Nullable Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish share to topic "
                    + metadata.topic(), exception);
        }
    }

    @Override
    public WaitForOffsets addRoleReplacement(Role role, Role replacement) {
        return sendRoleReplacement(role, replacement, false);
    }

    @Override
    @Nonnull
    public WaitForOffsets deleteRoleReplacement(Role role, Role replacement) {
        return sendRoleReplacement(role, replacement, true);
    }

    @Nonnull
    private WaitForOffsets sendRoleReplacement(Role role, Role replacement, boolean delete) {
        if (_kafkaProducer == null) {
            return WaitForOffsets.EMPTY;
        }
        // The null value is Kafka's tombstone for the pair's key, while "t" is only a non-null
        // marker.
        String value = delete ? null : "t";
        // The key uses toString of both roles, so roles r1 and r2 give "r1;r2". The same pair
        // always maps to the same key, which lets a delete target the earlier add.
        String key = role + ";" + replacement;
        return new WaitForOffsets(
                _kafkaProducer.send(new ProducerRecord<>(TOPIC, key, value), this::logErrorCallback),
                _permissionOffsetChecker, _clock);
    }

    @Override
    public void republish(Predicate<Role> rolePredicate, Runnable doRepublish) {
        if (_kafkaProducer == null) {
            return;
        }
        try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
            doRepublish.run();
            state.finishRefill(key -> {
                // Only the text before the first ';' is parsed back into a Role, so from "r1;r2"
                // only r1 is tested. Keys without ';' are rejected.
                int semicolon = key.indexOf(';');
                return semicolon >= 0 && rolePredicate.test(Role.create(key.substring(0, semicolon)));
            });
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
            // This is a prefix match: "admin" with "doc" accepts "admin@doc,7" but not
            // "admin@docs,7". An empty set matches nothing.
            if (role.asString().startsWith(roleName + "@" + itemType + ",")) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    static boolean roleContainsItemType(Role role, String itemType) {
        // Any role name matches as long as "@itemType," occurs somewhere in the role string.
        return role.asString().contains("@" + itemType + ",");
    }
}
