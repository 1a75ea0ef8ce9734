/*
 * Holds the futures of sent records and waits, within a deadline, first for their acknowledgements
 * and then for the offset checker given the highest acknowledged offset per topic partition.
 * Handles from single sends can be merged into one, which requires all non-empty parts to share
 * one checker and one clock. The result is the checker's answer, true at once when there is
 * nothing to wait for, and false on a timeout. Other failures are rethrown as
 * WaitForOffsetException.
 */
package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreCollectors;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

@ParametersAreNonnullByDefault
public class WaitForOffsets {
    /**
     * Has no futures, so waiting on it returns true at once without a real checker.
     */
    public static final WaitForOffsets EMPTY = new WaitForOffsets(Stream.empty());
    private final ImmutableList<Future<RecordMetadata>> _recordMetadataFutures;
    private final PermissionOffsetChecker _permissionOffsetChecker;
    private final Clock _clock;

    WaitForOffsets(Future<RecordMetadata> recordMetadataFuture,
            PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
        this(Stream.of(recordMetadataFuture), permissionOffsetChecker, clock);
    }

    WaitForOffsets(Stream<? extends Future<RecordMetadata>> recordMetadataFutures,
            PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
        // Collecting drains the stream eagerly, so a lazy stream of sends runs at this point.
        _recordMetadataFutures = recordMetadataFutures.collect(ImmutableList.toImmutableList());
        _permissionOffsetChecker = permissionOffsetChecker;
        _clock = clock;
    }

    public WaitForOffsets(Stream<WaitForOffsets> waitForOffsets) {
        Stream.Builder<PermissionOffsetChecker> permissionOffsetCheckers = Stream.builder();
        Stream.Builder<Clock> clocks = Stream.builder();
        ImmutableList.Builder<Future<RecordMetadata>> recordMetadataFutures = ImmutableList.builder();
        waitForOffsets.forEach(wfo -> {
            recordMetadataFutures.addAll(wfo._recordMetadataFutures);
            // Empty parts such as EMPTY add neither a checker nor a clock, so they merge with any
            // other handle.
            if (!wfo._recordMetadataFutures.isEmpty()) {
                permissionOffsetCheckers.add(wfo._permissionOffsetChecker);
                clocks.add(wfo._clock);
            }
        });
        _recordMetadataFutures = recordMetadataFutures.build();
        if (_recordMetadataFutures.isEmpty()) {
            // With nothing to wait for there is no real checker or clock, so an always-true
            // checker and the system clock serve as defaults.
            _permissionOffsetChecker = (offsets, deadline) -> {
                return true;
            };
            _clock = Clock.systemDefaultZone();
        } else {
            // onlyElement throws IllegalArgumentException if the non-empty parts carry more than
            // one distinct checker by equals, and the same holds for the clocks below.
            _permissionOffsetChecker = permissionOffsetCheckers.build()
                    .distinct()
                    .collect(MoreCollectors.onlyElement());
            _clock = clocks.build()
                    .distinct()
                    .collect(MoreCollectors.onlyElement());
        }
    }

    public boolean waitForOffsets() {
        // Default budget of one second.
        return waitForOffsets(Duration.ofSeconds(1));
    }

    public boolean waitForOffsets(Duration duration) {
        return waitForOffsets(() -> _clock, new Deadline(_clock.instant().plus(duration)));
    }

    public boolean waitForOffsets(Supplier<Clock> clockSupplier, Deadline deadline) {
        try {
            final Map<String, Long> offsets = new HashMap<>();
            for (Future<RecordMetadata> future : _recordMetadataFutures) {
                // Each record's metadata is obtained through the shared deadline, using a clock
                // fetched afresh from the supplier.
                final RecordMetadata recordMetadata = deadline.resolveFuture(clockSupplier.get(), future);
                final String topicPartition = new TopicPartition(recordMetadata.topic(), recordMetadata.partition())
                        .toString();
                final Long current = offsets.get(topicPartition);
                // Keeps the highest offset per partition, so offsets 5 and 9 on
                // "just.permission.item-0" leave 9.
                if (current == null || current < recordMetadata.offset()) {
                    offsets.put(topicPartition, recordMetadata.offset());
                }
            }
            if (offsets.isEmpty()) {
                // nothing to do
                return true;
            }
            // The acknowledgements may already have used up the budget, in which case the checker
            // is not called at all.
            if (!deadline.isTimeLeft(clockSupplier.get())) {
                return false;
            }
            return _permissionOffsetChecker.waitForOffsets(offsets, deadline);
        } catch (TimeoutException | org.apache.kafka.common.errors.TimeoutException e) {
            return false;
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            throw new WaitForOffsetException(e);
        }
    }
}
