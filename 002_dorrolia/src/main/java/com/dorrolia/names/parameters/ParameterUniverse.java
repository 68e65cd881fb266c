package com.dorrolia.names.parameters;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A universe of parameters.
 * This class is essentially a container for a String name, a single instance of which is used to indicate
 * " the standard universe" of parameters that are declared, configured, finalized, and used to
 * make decisions in any one run of a Names application.
 * 
 * {@link ParameterProfile}s can hold not only one or more parameters, but also potentially several
 * alternative universes of parameters from among which to choose one for operation as the standard universe
 * at runtime.
 * <p>
 * The {@link ParameterUniverse} constructor only takes names made of letters, digits and underscores,
 * optionally starting with '#'.
 * The {@link #STANDARD} universe has a null name, so it can't be constructed by that constructor.
 */
public final class ParameterUniverse {
    
    /**
     * The default universe of parameters used in any application run:
     * the one to which all parameters that don't state otherwise 
     * belong.
     * Its name is null so that it will be different from any other universe that may be constructed.
     */
    public static final ParameterUniverse STANDARD = new ParameterUniverse();
    
    /**
     * Pattern that universe names, in order to be
     * deemed legitimate, must match.
     */
    private static final Pattern UNIVERSE_NAME = Pattern.compile("[a-zA-Z\\#][a-zA-Z0-9_]*");
    
    /**
     * Name of the universe; null for the standard universe.
     */
    private final String name;
    
    /**
     * Constructor.
     * 
     * @param name a name for this universe: must start with a letter or '#'
     * (no leading underscore or numeral)
     */
    public ParameterUniverse(final String name) {
        // A null name throws NullPointerException from the matcher before the check; the pattern
        // allows '#' only as the first character, e.g. "#alt_2" is legal but "a#b" and "_x" are
        // not.
        if (!UNIVERSE_NAME.matcher(name).matches()) {
            throw new RuntimeException("Illegal parameter universe name: " + name);
        }
        this.name = name;
    }
    
    /**
     * Construct the default {@link ParameterUniverse}.
     */
    private ParameterUniverse() {
        // Only STANDARD uses this constructor, so a null name identifies the standard universe.
        this.name = null;
    }

    /**
     * Getter for {@link #name}.
     * @return name.
     */
    public String getName() {
        return name;
    }

    // equals and hashcode come from name.
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Objects.equals handles the null name, so STANDARD equals only universes with a null
        // name, which only this class can make.
        return ((obj instanceof ParameterUniverse) && Objects.equals(name, ((ParameterUniverse) obj).name));
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for STANDARD's null name, consistent with equals.
        return Objects.hashCode(name);
    }
    
}
