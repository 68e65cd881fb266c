/**
 * Makes JAXB-bound types in the match package use its namespace by default, and declares four
 * fixed prefixes for this and related namespaces in marshalled XML.
 */
@XmlSchema(namespace = "http://match.rni.dorrolia.com", xmlns = {@XmlNs(prefix = "btrniws", namespaceURI = "http://ws.index.rni.dorrolia.com"),
        @XmlNs(prefix = "btrnm", namespaceURI = "http://match.rni.dorrolia.com"),
        @XmlNs(prefix = "btrni", namespaceURI = "http://index.rni.dorrolia.com"),
        @XmlNs(prefix = "btutil", namespaceURI = "http://util.dorrolia.com")})
package com.dorrolia.rni.match;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
