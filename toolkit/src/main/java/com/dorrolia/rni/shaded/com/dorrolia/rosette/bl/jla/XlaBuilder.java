package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/** XlaBuilders configure things by adding unspecified set of opaque 'options'.
 * @param <T> the type of the builder derived from this interface
 */
public interface XlaBuilder<T extends XlaBuilder<T>> {
    /**
     * @param option the name of the option to set, one of the enums.
     * @param value typically "true".
     * @return this builder.
     */
    T addOption(XlaOption option, String value);
}
