/*
 * Runtime exception type whose four deprecated constructors pass a message, a cause, both or
 * neither straight to RosetteRuntimeException; it adds no fields or behavior of its own.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.RosetteRuntimeException;

/**
 * Internal. Do not use.
 *
 */
public final class InvalidFactoryCreateOptionException extends RosetteRuntimeException {
    @Deprecated
    public InvalidFactoryCreateOptionException() {
    }

    @Deprecated
    public InvalidFactoryCreateOptionException(String message, Throwable cause) {
        super(message, cause);
    }

    @Deprecated
    public InvalidFactoryCreateOptionException(String message) {
        super(message);
    }

    @Deprecated
    public InvalidFactoryCreateOptionException(Throwable cause) {
        super(cause);
    }
}
