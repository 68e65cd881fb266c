/**
 * Sets the default XML namespace for JAXB-bound types in this package and declares four fixed
 * prefixes for the namespaces used in marshalled output.
 */
@XmlSchema(namespace = "http://util.dorrolia.com", xmlns = {@XmlNs(prefix = "btrniws", namespaceURI = "http://ws.index.rnm.dorrolia.com"),
        @XmlNs(prefix = "btrnm", namespaceURI = "http://rnm.dorrolia.com"),
        @XmlNs(prefix = "btrni", namespaceURI = "http://index.rnm.dorrolia.com"),
        @XmlNs(prefix = "btutil", namespaceURI = "http://util.dorrolia.com")})
package com.dorrolia.names.internal;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
