/*
 * Turns one XML stream into a language-to-PerLanguageConfig map by combining a StAX reader with
 * Jackson. The reader walks the children of the root element, and for each one it reads the
 * language attribute and hands that element to an XmlMapper bound to PerLanguageConfig. The mapper
 * is built on the same input factory, so both use the same reader settings.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.shaded.com.ctc.wstx.stax.WstxInputFactory;
import com.dorrolia.shaded.com.ctc.wstx.stax.WstxOutputFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.MapperFeature;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads per-language configuration from an XML document whose root element
 * holds one element per language, each carrying a <code>language</code> attribute.
 */
final class ConfigurationParser {

    XMLInputFactory factory = new WstxInputFactory();

    private ConfigurationParser() {
        // The StAX reader does not load external entities, so the config XML is parsed from its
        // own content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    /**
     * A fresh parser, with its own factory, is made for each call; Configuration asks for one per
     * resource.
     */
    static ConfigurationParser newParser() {
        return new ConfigurationParser();
    }

    Map<LanguageCode, PerLanguageConfig> parse(InputStream content) throws IOException, XMLStreamException {
        XMLStreamReader reader = factory.createXMLStreamReader(content);
        Map<LanguageCode, PerLanguageConfig> results = new HashMap<>();
        XmlMapper mapper = new XmlMapper(factory, new WstxOutputFactory());
        // Jackson will not reach non-public members of PerLanguageConfig or set final fields, so
        // the class must expose its properties through accessible members.
        mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
        mapper.disable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS);

        // nextTag skips whitespace and comments and stops at the root start tag.
        reader.nextTag(); //  <root>
        int event = reader.nextTag();
        // The loop stops at the root's end tag, so an empty root yields an empty map.
        while (event == XMLStreamConstants.START_ELEMENT) {
            String language = reader.getAttributeValue(null, "language");
            // readValue consumes the whole element, ending on its end tag. If a language repeats,
            // the later element's value replaces the earlier one.
            results.put(LanguageCode.lookupByISO639(language), mapper.readValue(reader, PerLanguageConfig.class));
            // reader is at the end of that element; move on to the next one.
            event = reader.nextTag();
        }
        return results;
    }
}
