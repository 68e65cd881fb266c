/*
 * STAND-IN for restlet 2.1.1 (org.restlet.jee:org.restlet), which Solr 4.10.4 depends on and the
 * Maven registry does not serve. Only the members that Solr 4.10.4 touches when it loads a core
 * (its RestManager, ManagedResource and REST API classes); on the test class path only, never
 * in toolkit.jar.
 */
package org.restlet.data;

/**
 * An HTTP status: its code and reason phrase.
 */
public final class Status {
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

    private final int code;
    private final String reasonPhrase;

    private Status(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public String toString() {
        return reasonPhrase + " (" + code + ")";
    }
}
