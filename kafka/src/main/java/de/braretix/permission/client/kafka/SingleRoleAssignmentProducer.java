package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Publishes the result of permission calculation to kafka. */
@ParametersAreNonnullByDefault
public interface SingleRoleAssignmentProducer {
    /** Send the role replacement information for a role directly to the kafka topic. */
    @Nonnull
    WaitForOffsets addRoleReplacement(Role role, Role replacement);

    /** Send the deletion of a role replacement information for a role directly to the kafka topic. */
    @Nonnull
    WaitForOffsets deleteRoleReplacement(Role role, Role replacement);

    /**
     * Runs doRepublish as a refill. The predicate is tested on the role part of each existing key.
     */
    void republish(Predicate<Role> rolePredicate, Runnable doRepublish);

    /**
     * Limits the refill to the given role names under itemType; an empty set matches no role.
     */
    @Deprecated
    void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish);

    /**
     * Covers every role name under itemType.
     */
    void republishForAllItemRoles(String itemType, Runnable doRepublish);
}
