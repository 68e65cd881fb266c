/*
 * Represents a named parameter universe, compared by name alone. Public construction requires a
 * name matching the pattern below, while the shared STANDARD value comes from the private
 * constructor and has a null name.
 */
package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.RuntimeParameterException;

import java.util.Objects;
import java.util.regex.Pattern;

public final class ParameterUniverse {
    public static final ParameterUniverse STANDARD = new ParameterUniverse();

    private static final Pattern UNIVERSE_NAME = Pattern.compile("[a-zA-Z\\#][a-zA-Z0-9_]*");

    private final String name;

    public ParameterUniverse(String name) {
        // matches() requires the whole name to fit, so "#en_1" passes but "1en" or "a-b" throws.
        if (!UNIVERSE_NAME.matcher(name).matches()) {
            throw new RuntimeParameterException("Illegal parameter universe name: " + name);
        }
        this.name = name;
    }

    private ParameterUniverse() {
        name = null;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null name equals only another null name, so STANDARD never equals a named universe.
        return obj instanceof ParameterUniverse && Objects.equals(this.name, ((ParameterUniverse) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name);
    }
}
