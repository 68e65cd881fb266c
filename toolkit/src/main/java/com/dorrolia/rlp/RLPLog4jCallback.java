package com.dorrolia.rlp;

import org.apache.log4j.Logger;

/**
 * A logging callback that routes all the messages to a specific {@link org.apache.log4j.Logger}.
 *
 * Each RLP logging channel is routed to a {@code log4j} level:
 * <dl>
 *  <dt>Channel 0</dt>
 *    <dd>invokes {@code logger.warn()}</dd>
 *  <dt>Channel 1</dt>
 *    <dd>invokes {@code logger.error()}</dd>
 *  <dt>Channel 2</dt>
 *    <dd>invokes {@code logger.info()}</dd>
 *  <dt>Any other channel</dt>
 *    <dd>invokes {@code logger.debug()}</dd>
 * </dl>
 *
 * @see RLPJavaUtilLogCallback
 */
public class RLPLog4jCallback implements RLPEnvironment.LogCallback {
    private Logger logger;

    /**
     * Constructs a new {@code RLPLog4jCallback} that routes messages to a given {@code logger}. You must specify a
     * {@link org.apache.log4j.Logger} object in order to construct an {@code RLPLog4jCallback}.
     *
     * @param logger
     */
    public RLPLog4jCallback(Logger logger) {
        this.logger = logger;
    }

    /**
     * With this constructor logger stays null, so message() would throw; it is private and never
     * called in this class.
     */
    private RLPLog4jCallback() {
    }

    @Override
    public void message(int channel, String message) {
        // Channel 1 goes to error, and unknown channels go to debug.
        switch (channel) {
            case 0:
                logger.warn(message);
                break;
            case 2:
                logger.info(message);
                break;
            case 1:
                logger.error(message);
                break;
            default:
                logger.debug(message);
                break;
        }
    }
}
