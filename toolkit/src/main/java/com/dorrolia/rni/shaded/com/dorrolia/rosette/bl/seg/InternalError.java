/*
 * Package-private unchecked exception whose four constructors only forward an optional message and
 * cause to RuntimeException.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

class InternalError extends RuntimeException {

    InternalError() {
        super();
    }

    InternalError(String msg) {
        super(msg);
    }

    InternalError(Throwable cause) {
        super(cause);
    }

    InternalError(String message, Throwable cause) {
        super(message, cause);
    }
}
