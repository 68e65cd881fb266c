/**
 * Sets the default XML namespace and the prefix-to-namespace mappings that JAXB applies to
 * annotated classes in this package when writing or reading XML.
 */
@XmlSchema(namespace = "http://match.address.dorrolia.com", xmlns = {@XmlNs(prefix = "btrniaddrws", namespaceURI = "http://ws.address.dorrolia.com"),
        @XmlNs(prefix = "btrniaddrs", namespaceURI = "http://address.dorrolia.com"),
        @XmlNs(prefix = "btrniaddr", namespaceURI = "http://address.index.dorrolia.com"),
        @XmlNs(prefix = "btaddrm", namespaceURI = "http://match.address.dorrolia.com")})
package com.dorrolia.rni.match.internal;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
