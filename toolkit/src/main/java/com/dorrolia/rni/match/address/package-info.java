/**
 * Declares the default XML namespace for JAXB-bound types in this package, and the four namespace
 * prefixes that marshalled XML declares and uses for these namespaces.
 */
@XmlSchema(namespace = "http://address.vendor.example", xmlns = {@XmlNs(prefix = "btrniaddrws", namespaceURI = "http://ws.address.vendor.example"),
        @XmlNs(prefix = "btrniaddrs", namespaceURI = "http://address.vendor.example"),
        @XmlNs(prefix = "btrniaddr", namespaceURI = "http://address.index.vendor.example"),
        @XmlNs(prefix = "btaddrm", namespaceURI = "http://match.address.vendor.example")})
package com.dorrolia.rni.match.address;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
