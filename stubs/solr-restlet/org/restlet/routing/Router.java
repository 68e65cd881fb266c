/*
 * STAND-IN for restlet 2.1.1 (org.restlet.jee:org.restlet), which Solr 4.10.4 depends on and the
 * Maven registry does not serve. Only the members that Solr 4.10.4 touches when it loads a core
 * (its RestManager, ManagedResource and REST API classes); on the test class path only, never
 * in toolkit.jar.
 */
package org.restlet.routing;

import org.restlet.Restlet;

/**
 * Routes REST calls to the resources attached to it.
 */
public class Router extends Restlet {
}
