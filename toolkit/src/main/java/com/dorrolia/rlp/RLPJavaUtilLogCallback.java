package com.dorrolia.rlp;

import java.util.logging.Logger;

/**
 * A logging callback that routes all the messages to a specific {@link Logger} from a
 * java.util.logging package.
 *
 * Each RLP logging channel is routed to a {@code java.util.logging} level:
 * <dl>
 *  <dt>Channel 0</dt>
 *    <dd>invokes {@code logger.warning()}</dd>
 *  <dt>Channel 2</dt>
 *    <dd>invokes {@code logger.info()}</dd>
 *  <dt>Any other channel</dt>
 *    <dd>invokes {@code logger.severe()}</dd>
 * </dl>
 *
 * @see RLPLog4jCallback
 */
public class RLPJavaUtilLogCallback implements RLPEnvironment.LogCallback {

    private Logger logger;

    /**
     * Constructs a logging callback that routes all the messages to a specific {@link Logger} from a
     * java.util.logging package.
     *
     * @param logger
     */
    public RLPJavaUtilLogCallback(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void message(int channel, String message) {
        // Unlike RLPEnvironmentBean's callback, channel 1 and every unknown channel go to severe
        // here.
        switch (channel) {
            case 0:
                logger.warning(message);
                break;
            case 2:
                logger.info(message);
                break;
            default:
                logger.severe(message);
                break;
        }
    }

}
