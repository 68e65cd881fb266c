/*
 * Boolean option, true by default, held in the bit valued 128 (0x80) of a flags integer. setFlags
 * sets or clears only that bit, so false maps 0x81 to 0x01, and setValueFromFlags reads it.
 */
package com.dorrolia.rnt.options;

public class StatisticalMethodsOption extends Option<Boolean> {

    public StatisticalMethodsOption(boolean value) {
        this.value = value;
    }

    public StatisticalMethodsOption() {
        this.value = true;
    }

    @Override
    public int nativeOption() {
        return 128;
    }

    @Override
    public int setFlags(int flags) {
        if (value) {
            flags |= nativeOption();
        } else {
            flags &= ~nativeOption();
        }
        return flags;
    }

    @Override
    public void setValueFromFlags(int flags) {
        value = (flags & nativeOption()) != 0;
    }

}
