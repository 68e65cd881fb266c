/*
 * Sends log messages from the RLP environment to an SLF4J logger, picking the level from the
 * numeric channel.
 */
package com.dorrolia.rlp;

import org.slf4j.Logger;

public class RLPSlf4jLogCallback implements RLPEnvironment.LogCallback {
    private Logger logger;
    
    public RLPSlf4jLogCallback(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void message(int channel, String message) {
        // Channel 0 logs as warn, 1 as error and 2 as info; any other value, negatives included,
        // goes to debug.
        switch (channel) {
        case 0:
            logger.warn(message);
            break;
        case 1:
            logger.error(message);
            break;
        case 2:
            logger.info(message);
            break;
        default:
            logger.debug(message);
            break;
        }


    }
}
