package com.dorrolia.rnt;

/**
 Error indicating that it was generated in the native code
 */
public class NativeCodeInternalError extends Error {
        /**
         * Construct from message.
         *
         * @param message The message.
         */
        public NativeCodeInternalError(String message) {
            super(message);
        }

    /**
     * Package private constructor
     */
    NativeCodeInternalError() {
    }

    private static final long serialVersionUID = 3509636788954211512L;
}
