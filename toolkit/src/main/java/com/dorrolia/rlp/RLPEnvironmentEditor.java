package com.dorrolia.rlp;

import java.beans.PropertyEditorSupport;

/**
 * Utility that maps an {@link com.dorrolia.rlp.RLPEnvironmentBean Spring Bean} to an {@link
 * com.dorrolia.rlp.RLPEnvironment}.
 *
 * @see com.dorrolia.rlp.RLPEnvironmentBean
 * @see com.dorrolia.rlp.RLPEnvironment
 * @see org.springframework.beans.factory.config.CustomEditorConfigurer
 */
public class RLPEnvironmentEditor extends PropertyEditorSupport {
    @Override
    public void setValue(Object value) {
        // Only an RLPEnvironmentBean is accepted, and null is rejected too. The stored value is
        // the bean's environment, which is null if the bean has not been initialized.
        if (value instanceof RLPEnvironmentBean) {
            super.setValue(((RLPEnvironmentBean) value).getEnvironment());
        } else {
            throw new IllegalArgumentException("Cannot convert " + value + " to an RLPEnvironment");
        }
    }
}
