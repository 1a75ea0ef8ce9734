package de.braretix.permission.client.kafka;

import javax.annotation.ParametersAreNonnullByDefault;

/** The permission config can't be calculated yet. */
@ParametersAreNonnullByDefault
public class PermissionConfigNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public PermissionConfigNotAvailableException(String message) {
        super(message);
    }
}
