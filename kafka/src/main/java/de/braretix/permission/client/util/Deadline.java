/*
 * A fixed instant, measured against whichever Clock each call receives, so callers and tests
 * choose the time source.
 */
package de.braretix.permission.client.util;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.ParametersAreNonnullByDefault;

/** A point in time until which to wait. */
@ParametersAreNonnullByDefault
public class Deadline {
    private final Instant _deadline;

    public Deadline(Instant deadline) {
        _deadline = deadline;
    }

    /** Waits on the future for the time left until the deadline. */
    public <T> T resolveFuture(Clock clock, Future<T> future)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (!isTimeLeft(clock)) {
            throw new TimeoutException("deadline " + _deadline + " passed");
        }
        // The check above keeps the wait from starting past the deadline. With 1500 ms left, get
        // waits at most 1500 ms and then throws TimeoutException.
        return future.get(Duration.between(clock.instant(), _deadline).toMillis(), TimeUnit.MILLISECONDS);
    }

    public boolean isTimeLeft(Clock clock) {
        return clock.instant().isBefore(_deadline);
    }
}
