package de.braretix.permission.client.kafka;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Wraps an interrupt, a failed send or a runtime error while waiting. Running out of time returns
 * false instead.
 */
@ParametersAreNonnullByDefault
public class WaitForOffsetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WaitForOffsetException(Throwable e) {
        super(e);
    }
}
