package com.dorrolia.rlp;

/**
 * A class to destroy a context w/o keeping any tracking data.
 */
class NullContextTracker implements ContextTracker {

    @Override
    public void initialize(RLPEnvironment environment) {

    }

    @Override
    public void shutdown(boolean logOutstandingContext) {

    }

    @Override
    public void newContext(ContextImplementation contextImplementation) {

    }

    /**
     * Tracks nothing, so the handle is destroyed directly on explicit delete; unreleased contexts
     * are never destroyed here.
     */
    @Override
    public void deleteContext(ContextImplementation contextImplementation) {
        long thisContextHandle = contextImplementation.handle;
        // set this to 0 immediately to prevent
        // subsequent double-close from being fatal.
        contextImplementation.handle = 0L;
        // A zero handle means it was already destroyed or was never created.
        if (thisContextHandle != 0L) {
            jni.context_destroy(thisContextHandle);
        }

    }
}
