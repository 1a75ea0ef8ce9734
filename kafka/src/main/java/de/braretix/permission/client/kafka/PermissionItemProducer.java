/*
 * Contract for publishing items and their deletion, each returning a WaitForOffsets handle, and
 * for republishing all items of selected types.
 */
package de.braretix.permission.client.kafka;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/** Publishes the tree structure to kafka. */
@ParametersAreNonnullByDefault
public interface PermissionItemProducer {
    @Nonnull
    WaitForOffsets publishItem(String item, Optional<String> parent, @Nullable String... params);

    @Nonnull
    WaitForOffsets publishDeletedItem(String item);

    void republish(Predicate<String> itemTypePredicate, Runnable doRepublish);

    /**
     * Selects exactly one item type by string equality, so "doc" does not match "docs".
     */
    default void republish(String itemType, Runnable doRepublish) {
        republish(itemType::equals, doRepublish);
    }
}
