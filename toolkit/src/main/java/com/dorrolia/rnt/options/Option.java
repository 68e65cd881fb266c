package com.dorrolia.rnt.options;

/**
 * Superclass for configuration parameters.
 *
 * @param <E> Java type of the option
 */
public abstract class Option<E> {

    /**
     * Set by every subclass constructor. For boolean options it is unboxed in setFlags, so a null
     * passed to setValue throws there.
     */
    protected E value;

    /**
     * For boolean options this is a fixed bit. For enum options it is the current value's bitmap,
     * so it can be 0.
     */
    public abstract int nativeOption();

    /**
     * Returns the value of the given option.
     *
     * @return value of the given option
     */
    public E getValue() {
        return value;
    }

    /**
     * Sets a value for the given option.
     */
    public void setValue(E value) {
        this.value = value;
    }

    /**
     * Update a flags option to reflect the current value of the Option instance.
     * @param flags The int to be updated.
     * @return The updated flags value.
     */
    public abstract int setFlags(int flags);

    /**
     * Update the option instance to reflect the value of the flags.
     * In particular, set Option.value accordingly.
     * @param flags The int that was updated.
     */
    public abstract void setValueFromFlags(int flags);

}
