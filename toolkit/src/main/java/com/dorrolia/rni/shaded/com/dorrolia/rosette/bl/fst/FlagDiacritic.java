package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

/**
 * Specify a flag diacritic that controls whether multiple paths for a
 * particular token are admissible.  This class' constructor is
 * purposely made non-public since instances will be created by a
 * {@link FlagDiacriticIntern}.
 */
public class FlagDiacritic {

    enum Action {
        /** Clear flag */
        CLEAR,
        /** Set flag to a specific value */
        POSITIVE,
        /** Unify flag */
        UNIFY,
        /** Disallow flag equal to a value */
        DISALLOW,
        /** Require flag equal to a value  */
        REQUIRE
    }

    /**
     * Only interned numeric ids are kept, never the attribute or value strings. Two flags match
     * only if they were interned by the same FlagDiacriticIntern.
     */
    final Action action;
    final byte internedAttribute;
    final short internedValue;

    FlagDiacritic(Action action, byte internedAttribute, short internedValue) {
        this.action = action;
        this.internedAttribute = internedAttribute;
        this.internedValue = internedValue;
    }

}
