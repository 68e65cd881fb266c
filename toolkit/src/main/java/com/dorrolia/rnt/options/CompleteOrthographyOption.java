/*
 * Boolean option, true by default, held in the lowest flag bit (1). setFlags turns that bit on or
 * off and leaves the others alone, so true maps 0x6 to 0x7. setValueFromFlags tests the bit.
 */
package com.dorrolia.rnt.options;

public class CompleteOrthographyOption extends Option<Boolean> {

    public CompleteOrthographyOption(boolean value) {
        this.value = value;
    }

    public CompleteOrthographyOption() {
        this.value = true;
    }

    @Override
    public int nativeOption() {
        return 1;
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
