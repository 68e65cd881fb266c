/*
 * Boolean option, true by default, held in the bit valued 2 of a flags integer. setFlags sets or
 * clears just that bit, and setValueFromFlags reads it back into the value.
 */
package com.dorrolia.rnt.options;

public class SegmentOption extends Option<Boolean> {

    public SegmentOption(boolean value) {
        this.value = value;
    }

    public SegmentOption() {
        this.value = true;
    }

    @Override
    public int nativeOption() {
        return 2;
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
