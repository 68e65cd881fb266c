package com.dorrolia.rlp;

/**
 * Keeps track of the contexts of an environment, so that they can be cleaned up.
 */
interface ContextTracker {
    public void initialize(RLPEnvironment environment);

    public void shutdown(boolean bGracefulShutdown);

    /**
     * Registers a context created by the environment so that it can be cleaned up later.
     */
    public void newContext(ContextImplementation context);

    public void deleteContext(ContextImplementation context);
}
