/**
 * Binds this package's JAXB XML types to one namespace, written with the btrnt prefix.
 */
@XmlSchema(namespace = "http://rnt.dorrolia.com", xmlns = @XmlNs(prefix = "btrnt", namespaceURI = "http://rnt.dorrolia.com"))
package com.dorrolia.rnt;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
