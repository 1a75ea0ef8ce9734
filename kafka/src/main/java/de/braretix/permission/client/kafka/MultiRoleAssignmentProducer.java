package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Publishes the result of permission calculation to kafka. */
@ParametersAreNonnullByDefault
public interface MultiRoleAssignmentProducer {
    /** Send the role replacement information for a role directly to the kafka topic. */
    @Nonnull
    WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacements);

    /**
     * Runs doRepublish as a refill of the topic. rolePredicate decides which existing keys belong
     * to that refill.
     */
    void republish(Predicate<Role> rolePredicate, Runnable doRepublish);

    void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish);

    /**
     * Covers every role name defined for itemType.
     */
    void republishForAllItemRoles(String itemType, Runnable doRepublish);
}
