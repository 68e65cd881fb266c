/*
 * Boolean option, true by default, spanning the two bits 32 and 64 (96). true sets both bits and
 * false clears both, while setValueFromFlags reports true if either one is set.
 */
package com.dorrolia.rnt.options;

public class VariantSpellingOption extends Option<Boolean> {
    

    public VariantSpellingOption(boolean value) {
        this.value = value;
    }

    public VariantSpellingOption() {
        this.value = true;
    }

    @Override
    public int nativeOption() {
        return 96;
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
