package de.braretix.permission.client;

import de.braretix.permission.client.util.Deadline;

import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/** Waits until the permission service has processed the given offsets (by topic partition). */
@FunctionalInterface
@ParametersAreNonnullByDefault
public interface PermissionOffsetChecker {
    /**
     * Keys are "topic-partition" and values the highest offset sent there. Returns false if the
     * offsets are not processed by the deadline.
     */
    boolean waitForOffsets(Map<String, Long> offsets, Deadline deadline);
}
