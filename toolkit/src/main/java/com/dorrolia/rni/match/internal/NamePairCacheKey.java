/*
 * Builds a map key for an ordered pair of names under one parameter profile; the constructor
 * snapshots twelve name fields and caches their list hash, which equals and hashCode then reuse.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.Name;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public class NamePairCacheKey {
    private final String profileName;

    private final int nameHash;

    private final List<Object> nameFields;

    public NamePairCacheKey(ParameterProfile profile, Name n1, Name n2) {
        this.profileName = profile.getName();
        // Both names' fields are kept with their hash, and equality compares the fields, not only
        // the hash. The order of the names counts.
        this.nameFields = Arrays.asList(
            n1.getData(), n1.getScript(), n1.getLanguage(), n1.getLanguageOfOrigin(), n1.getEntityType(), n1.getGender(),
            n2.getData(), n2.getScript(), n2.getLanguage(), n2.getLanguageOfOrigin(), n2.getEntityType(), n2.getGender()
        );
        // Computed once here so hashCode and equals reuse it instead of rehashing twelve fields on
        // each call.
        this.nameHash = nameFields.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NamePairCacheKey that = (NamePairCacheKey)o;
        // The int comparison runs before the list comparison, so keys whose hashes differ are
        // rejected without walking the fields.
        return profileName.equals(that.profileName) && nameHash == that.nameHash && nameFields.equals(that.nameFields);
    }

    @Override
    public int hashCode() {
        // Equal keys share profileName and nameHash, so this stays consistent with equals.
        return Objects.hash(profileName, nameHash);
    }
}
