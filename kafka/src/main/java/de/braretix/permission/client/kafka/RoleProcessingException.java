/*
 * Unchecked wrapper that lets a checked cause be thrown from lambdas such as stream collectors.
 */
package de.braretix.permission.client.kafka;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class RoleProcessingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RoleProcessingException(Throwable e) {
        super(e);
    }
}
