package com.dorrolia.rnt.options;

import com.dorrolia.names.parameters.Parameters;

/**
 * An option to specify whether Japanese names are recognized as partial names.
 */
public class PartialNameOption extends Option<Boolean> {

    public static final String PARTIAL_NAMES_PARAM_NAME = "jpnUsePartialNames";

    /**
     * Instantiates a PartialNameOption and specifies whether Japanese names
     * are recognized as partial names.
     *
     * @param newValue if {@code true}, recognize partial names. If {@code false},
     *                 do not recognize partial names.
     */
    public PartialNameOption(boolean newValue) {
        this.value = newValue;
    }

    /**
     * Instantiates a PartialNameOption and sets it to the default value.
     */
    public PartialNameOption() {
        // Unlike NoKanaPersonReadingsOption, the default is not fixed. It is read from the
        // jpnUsePartialNames parameter at construction time.
        this.value = Parameters.getBoolean(PARTIAL_NAMES_PARAM_NAME);
    }

    @Override
    public int nativeOption() {
        // This is bit 13 (0x2000), next to NoKanaPersonReadingsOption's bit 12, so both options
        // can share one flags word.
        return 1 << 13;
    }

    /**
     * Only bit 13 changes. For example, 0x0001 with true becomes 0x2001.
     */
    @Override
    public int setFlags(int flags) {
        if (this.value) {
            flags = flags | nativeOption();
        } else {
            flags = flags & (~ nativeOption());
        }
        return (flags);
    }

    @Override
    public void setValueFromFlags(int flags) {
        this.value = (flags & nativeOption()) != 0 ? true : false;
    }

}
