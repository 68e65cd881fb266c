package com.dorrolia.rlp;

/**
 * Client code can fetch the current log level thresholds
 * from RLP and re-set them later. The state is opaque.
 */
public class LogLevelState {
    /**
     * Opaque value; it only means something when handed back unchanged to the code that produced
     * it.
     */
    private long state;

    /**
     * Create a LogLevelState, given a value for it.
     * This is only meaningful as a round trip from a state
     * obtained from RLP.
     * @param state the actual state.
     */
    LogLevelState(long state) {
        // Package-private, so only code in this package can build a state.
        this.state = state;
    }

    /**
     * @return the state.
     */
    long getState() {
        return state;
    }
}
