/**
 * Sets the default JAXB XML namespace for this package's classes and maps two namespace prefixes
 * used when marshalling.
 */
@XmlSchema(namespace = "urn:dorrolia.com:rnt.assistant", xmlns = {@XmlNs(prefix = "btrnta", namespaceURI = "urn:dorrolia.com:rnt.assistant"),
        @XmlNs(prefix = "iso15924", namespaceURI = "urn:www.unicode.org:iso15924")})
package com.dorrolia.rnt.assistant;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
