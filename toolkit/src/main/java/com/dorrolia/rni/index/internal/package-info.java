/**
 * Sets the XML namespace that JAXB uses for this package's types and declares four fixed namespace
 * prefixes, so marshalled output carries these prefixes instead of generated ones.
 */
@XmlSchema(namespace = "http://address.index.dorrolia.com", xmlns = {@XmlNs(prefix = "btrniaddrws", namespaceURI = "http://ws.address.dorrolia.com"),
        @XmlNs(prefix = "btrniaddrs", namespaceURI = "http://address.dorrolia.com"),
        @XmlNs(prefix = "btrniaddr", namespaceURI = "http://address.index.dorrolia.com"),
        @XmlNs(prefix = "btaddrm", namespaceURI = "http://match.address.dorrolia.com")})
package com.dorrolia.rni.index.internal;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
