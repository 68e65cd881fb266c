package com.dorrolia.rlp.jmx12;

import com.dorrolia.rlp.RLPEnvironment;

/**
 * Management interface published under the name rlp.dorrolia.com:service=rlpinterface.
 */
public interface RLPInterfaceMBean {
    public RLPEnvironment getRLPEnvironment();
}
