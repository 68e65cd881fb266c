package com.dorrolia.rnt.options;

/**
 * An option to specify whether to perform kana reading generation for Japanese person names.
 */
public class NoKanaPersonReadingsOption extends Option<Boolean> {

    /**
     * Instantiates an NoKanaPersonReadingsOption, and specifies whether to perform kana reading
     * generation for Japanese person names.
     *
     * @param newValue if {@code true}, do not perform kana reading generation. if {@code false},
     *                 perform kana reading generation.
     */
    public NoKanaPersonReadingsOption(boolean newValue) {
        this.value = newValue;
    }

    /**
     * Instantiates an NoKanaPersonReadingsOption and sets it to the default value.
     */
    public NoKanaPersonReadingsOption() {
        // The default of false means kana readings are generated.
        this.value = false;
    }

    @Override
    public int nativeOption() {
        // This is bit 12 (0x1000).
        return 1 << 12;
    }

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
        // This reads back only bit 12 and ignores every other flag.
        this.value = (flags & nativeOption()) != 0 ? true : false;
    }

}
