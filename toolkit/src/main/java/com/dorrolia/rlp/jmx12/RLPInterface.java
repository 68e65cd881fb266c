/*
 * Holds one environment and returns it through the published management interface; only this
 * package can construct it.
 */
package com.dorrolia.rlp.jmx12;

import com.dorrolia.rlp.RLPEnvironment;

class RLPInterface implements RLPInterfaceMBean {
    RLPEnvironment environment;
    RLPInterface(RLPEnvironment env) {
        environment = env;
    }
    public RLPEnvironment getRLPEnvironment() {
        return environment;
    }
}
