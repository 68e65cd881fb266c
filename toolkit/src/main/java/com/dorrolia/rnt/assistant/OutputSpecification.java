package com.dorrolia.rnt.assistant;

import com.dorrolia.util.TextDomain;

import java.io.Serializable;

/**
 * Pairs a text domain and an options object.
 *
 *
 */
public class OutputSpecification implements Serializable {

    private static final long serialVersionUID = -8927525873982418141L;

    /**
     * Stays null when the package-private no-argument constructor is used.
     */
    private TextDomain domain;
    private Options options;

    /**
     * Constructor.
     */
    OutputSpecification() {

    }

    /**
     * Constructor.
     *
     * @param outputDomain
     * @param options
     */
    public OutputSpecification(TextDomain outputDomain, Options options) {
        // Both fields are stored as given, with no null checks, so either getter may return null.
        domain = outputDomain;
        this.options = options;
    }

    /**
     * Returns the {@code TextDomain} domain.
     *
     * @return domain
     */
    public TextDomain getDomain() {
        return domain;
    }

    /**
     * Sets the {@code TextDomain} domain.
     *
     * @param outputDomain
     */
    void setDomain(TextDomain outputDomain) {
        this.domain = outputDomain;
    }

    /**
     * Returns the options for this output specification.
     *
     * @return The options for this output specification.
     */
    public Options getOptions() {
        return options;
    }

    /**
     * Sets the options for this output specification.
     *
     * @param options
     */
    void setOptions(Options options) {
        this.options = options;
    }

}
