/*
 * STAND-IN for restlet 2.1.1 (org.restlet.jee:org.restlet), which Solr 4.10.4 depends on and the
 * Maven registry does not serve. Only the members that Solr 4.10.4 touches when it loads a core
 * (its RestManager, ManagedResource and REST API classes); on the test class path only, never
 * in toolkit.jar.
 */
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * The failure of a REST resource, with the status it answers with.
 */
public class ResourceException extends RuntimeException {

    public ResourceException(Status status, String description) {
        this(status, description, null);
    }

    public ResourceException(Status status, String description, Throwable cause) {
        super(status + ": " + description, cause);
    }
}
