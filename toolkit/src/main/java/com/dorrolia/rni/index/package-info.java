/**
 * Sets the default XML namespace for JAXB binding of this package's classes and fixes the prefixes
 * written for the four related namespaces during marshalling.
 */
@XmlSchema(namespace = "http://index.rni.dorrolia.com", xmlns = {@XmlNs(prefix = "btrniws", namespaceURI = "http://ws.index.rni.dorrolia.com"),
        @XmlNs(prefix = "btrnm", namespaceURI = "http://match.rni.dorrolia.com"),
        @XmlNs(prefix = "btrni", namespaceURI = "http://index.rni.dorrolia.com"),
        @XmlNs(prefix = "btutil", namespaceURI = "http://util.dorrolia.com")})
package com.dorrolia.rni.index;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
