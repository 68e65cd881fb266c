package com.dorrolia.rosette.internal.take5build;

import java.io.IOException;

/**
 * A Take5 dictionary cannot be built from the content given. It is an IOException, as a failure
 * to produce the dictionary file is.
 */
public class Take5BuildException extends IOException {
    private static final long serialVersionUID = 1L;

    public Take5BuildException(String message) {
        super(message);
    }
}
