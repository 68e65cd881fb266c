/*
 * Checks that two name-pair cache keys under one profile differ when their first names differ,
 * even though those names' strings share a hash code.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.Name;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

class NamePairCacheKeyTest {

    @Test
    void pairsWhoseHashesCollideAreDifferentKeys() {
        // "Aa" and "BB" have the same String hash code.
        ParameterProfile profile = ParameterProfile.lookup("TEST_pairkey");
        Name n1 = new Name();
        n1.setData("Aa");
        Name n2 = new Name();
        n2.setData("BB");
        // The keys differ only in their first name, so this fails if key equality goes by hash
        // alone.
        assertNotEquals(new NamePairCacheKey(profile, n1, n1), new NamePairCacheKey(profile, n2, n1));
    }
}
