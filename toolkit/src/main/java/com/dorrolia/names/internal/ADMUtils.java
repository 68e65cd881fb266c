/*
 * Converts names between the document-model Name and the match Name, in both directions. Entity
 * types move between the two as NEConstants integers and their string forms. Script and both
 * languages are copied field by field. convertNamesWithUid adds sequential UIDs to a converted
 * list.
 */
package com.dorrolia.names.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.List;

public final class ADMUtils {
    private ADMUtils() {
    }

    /**
     * Builds a match Name from a document-model Name; a missing type becomes NE_TYPE_PERSON, an unparseable
     * one fails with IllegalArgumentException instead of the checked exception.
     */
    public static Name convertName(com.dorrolia.rosette.dm.Name input) {
        int type;
        // A null type defaults to person, while a non-null type that fails to parse is an error.
        if (input.getType() == null) {
            type = NEConstants.NE_TYPE_PERSON;
        } else {
            try {
                type = NEConstants.parse(input.getType());
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new IllegalArgumentException("Invalid name type parameter " + input.getType());
            }
        }

        // Only text, type, script and both languages are transferred; the result carries no UID.
        return NameBuilder.data(input.getText())
                .entityType(type)
                .script(input.getScript())
				.languageOfOrigin(input.getLanguageOfOrigin())
				.language(input.getLanguageOfUse())
                .build();
    }

    public static List<Name> convertNamesWithUid(List<com.dorrolia.rosette.dm.Name> input) {

        List<Name> ret = new ArrayList<>();
        // UIDs follow list order starting at 1, so three names get "1", "2" and "3". Each UID is
        // set after build, on the finished Name.
        int uid = 1;
        for (com.dorrolia.rosette.dm.Name admName : input) {
            Name convertedName = convertName(admName);
            convertedName.setUID(Integer.toString(uid));
            ret.add(convertedName);
            uid++;
        }
        return ret;
    }

    /**
     * The entity type is written back as its NEConstants string form. Match-only fields such as
     * UID are not carried over.
     */
    public static List<com.dorrolia.rosette.dm.Name> namesToADM(List<com.dorrolia.rni.match.Name> names) {
        List<com.dorrolia.rosette.dm.Name> rv = new ArrayList<>();
        for (com.dorrolia.rni.match.Name name : names) {
            rv.add(new com.dorrolia.rosette.dm.Name.Builder(name.getData())
                    .type(NEConstants.toString(name.getEntityType()))
                    .script(name.getScript())
                    .languageOfUse(name.getLanguage())
                    .languageOfOrigin(name.getLanguageOfOrigin())
                    .build());
        }
        return rv;
    }

}
