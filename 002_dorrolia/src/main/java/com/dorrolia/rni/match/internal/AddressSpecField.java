/*
 * Presents a single field of an AddressSpec as an ITranslatable. Each getter passes its field to
 * the spec at call time, so results follow the spec rather than a stored value.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 *  Lightweight "view" of a single field of an AddressSpec as a piece of ITranslatable
 */
public class AddressSpecField implements ITranslatable {
    /**
     * Package-private so AddressToken.getField can read the field directly.
     */
    final AddressSpec addr;
    final AddressField field;

    AddressSpecField(AddressSpec addr, AddressField field) {
        this.addr = addr;
        this.field = field;
    }

    @Override
    public int getEntityType() {
        return field.getEntityType();
    }

    @Override
    public String getData() {
        return addr.get(field);
    }

    @Override
    public ISO15924 getScript() {
        return addr.getScript(field);
    }

    @Override
    public LanguageCode getLanguage() {
        return addr.getLanguage(field);
    }

    @Override
    public LanguageCode getLanguageOfOrigin() {
        return addr.getLanguageOfOrigin(field);
    }
}
