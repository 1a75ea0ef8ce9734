/*
 * Tests how WaitForOffsets combines send results, gives up at a deadline, reports a failed send,
 * and builds its deadline on the clock it was given. The checker records every offset map it is
 * handed.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.permission.client.PermissionOffsetChecker;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class WaitForOffsetsTest {
    private static final Clock CLOCK = Clock.systemUTC();
    private final Map<String, Long> _checked = new HashMap<>();
    private final PermissionOffsetChecker _checker = (offsets, deadline) -> {
        _checked.putAll(offsets);
        return true;
    };

    /**
     * Each future holds metadata for topic t, which the checker sees under the key t-<partition>.
     */
    private static Future<RecordMetadata> sent(int partition, long offset) {
        return CompletableFuture.completedFuture(
                new RecordMetadata(new TopicPartition("t", partition), offset, 0, 0, 0, 0));
    }

    @Test
    void combinesResultsIntoTheHighestOffsetPerPartition() {
        final WaitForOffsets first = new WaitForOffsets(Stream.of(sent(0, 5), sent(1, 2)), _checker, CLOCK);
        final WaitForOffsets second = new WaitForOffsets(sent(0, 7), _checker, CLOCK);

        // first has t-0 at 5 and t-1 at 2, second has t-0 at 7, and EMPTY adds nothing. Keeping
        // the highest offset per partition gives t-0=7 and t-1=2.
        assertTrue(new WaitForOffsets(Stream.of(first, WaitForOffsets.EMPTY, second)).waitForOffsets());
        assertEquals(Map.of("t-0", 7L, "t-1", 2L), _checked);
    }

    @Test
    void givesUpAtTheDeadlineAndFailsWhenASendFailed() {
        // The future never completes, so the 50 ms wait ends false and the checker is never
        // called.
        assertFalse(new WaitForOffsets(new CompletableFuture<>(), _checker, CLOCK)
                .waitForOffsets(Duration.ofMillis(50)));
        assertTrue(_checked.isEmpty());

        assertThrows(WaitForOffsetException.class,
                () -> new WaitForOffsets(CompletableFuture.failedFuture(new IOException()), _checker, CLOCK)
                        .waitForOffsets());
    }

    @Test
    void measuresTheDeadlineOnTheClockItWasGiven() {
        // The checker tests the deadline on a clock an hour ahead. It only has time left if the
        // deadline was set from that same clock.
        final Clock anHourAhead = Clock.offset(CLOCK, Duration.ofHours(1));
        final PermissionOffsetChecker checkerOnThatClock = (offsets, deadline) -> deadline.isTimeLeft(anHourAhead);

        assertTrue(new WaitForOffsets(sent(0, 1), checkerOnThatClock, anHourAhead).waitForOffsets());
    }
}
