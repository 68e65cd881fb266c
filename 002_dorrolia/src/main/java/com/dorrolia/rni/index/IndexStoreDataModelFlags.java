package com.dorrolia.rni.index;

/**
 * This class defines the data model to be used for storing names and entities
 *
 * <p>
 * This is in particular used to control persistent storage and retrieval of Name attributes.
 * These currently include isStoringNamePrimary and isStoringNameTransliterations.  Additionally,
 * it allows for the isIndexingNameExtra attribute to be persisted.  If it has been set on an {@link INameIndex},
 *  then the value of {@link Name#extra} will be persisted, otherwise a no-op. In this case, a null or
 *  empty string value for
 *  name on deserialization is acceptable, and the user of the index must ensure that the desired
 *  behavior is unaffected when the value retrieved is interpreted to be null or the empty string.
 *  For names with a null value for {@link Name#extra}, using this attribute may yield a small but
 *  mostly irrelevant optimization.
 * </p>
 * 
 * 
 */

public class IndexStoreDataModelFlags {
    /* Defines whether the NameStore should store entities
     */
    private boolean storingEntities;

    /* Defines whether name transliterations are stored.
     */
    private boolean storingNameTransliterations;


    /* Defines whether the name's primary members are stored.
     */
    private boolean storingNamePrimary;
    
    /**
     * If set, extra will be stored for names.  When set, query results will pass values of the 
     * extra attribute that persisted in the name exchange object as well.
     */
    private boolean indexingNameExtra;
    
    /**
     * If set, optimize storage and management of duplicate names when the minimum necessary data required to determine 
     *  uniqueness is the same with respect to the name and entity 
     *  or the best one or the worst one.
     *  
     * It is implied that when this is false, the optimize call will eliminate the exact duplicate names regardless,
     * e.g. names with the same best/worst component and same name hash on the same entity.
     */
    private boolean optimizeDuplicateNames;
    
    /**
     * Defines an IndexStoreDataModelFlags with default values (entities and name extra are not stored,
     * transliterations and primary members are stored, duplicate names are optimized)
     */
    public IndexStoreDataModelFlags() {
        // Defaults keep transliterations and primary members stored and duplicate optimization on,
        // while entities and extra are off until set.
        storingEntities = false;
        storingNameTransliterations = true;
        storingNamePrimary = true;
        indexingNameExtra = false;
        optimizeDuplicateNames = true;
    }
    
    /**
     * Defines an IndexStoreDataModelFlags copying the non-deprecated flags of another one;
     * the deprecated flags are always set to true.
     * @param that The IndexStoreDataModelFlags to copy from (shallow)
     */
    public IndexStoreDataModelFlags(IndexStoreDataModelFlags that) {
        // Only the three non-deprecated flags are copied from that; a null argument throws
        // NullPointerException here.
        storingEntities = that.isStoringEntities();
        // The deprecated flags are forced to true regardless of that, so a copy never carries a
        // false value for them even if the source did.
        storingNameTransliterations = true;
        storingNamePrimary = true;
        indexingNameExtra = that.isIndexingNameExtra();
        optimizeDuplicateNames = that.isOptimizeDuplicateNames();
    }

    
    public boolean isStoringEntities() {
        return storingEntities;
    }

    public void setStoringEntities(boolean storingEntities) {
        this.storingEntities = storingEntities;
    }

    @Deprecated
    public boolean isStoringNamePrimary() {
        return storingNamePrimary;
    }

    @Deprecated
    public void setStoringNamePrimary(boolean storingNamePrimary) {
        // Still writable, but any copy made through the copy constructor resets this to true.
        this.storingNamePrimary = storingNamePrimary;
    }
    
    @Deprecated
    public boolean isStoringNameTransliterations() {
        return storingNameTransliterations;
    }

    @Deprecated
    public void setStoringNameTransliterations(boolean storingNameTransliterations) {
        // Same as the primary flag: a copy constructor resets this to true, so a false value does
        // not survive copying.
        this.storingNameTransliterations = storingNameTransliterations;
    }

    /**
     * If set, extra will be stored  
     * for names.  When set, on deserialization, the state of the attribute extra will be populated
     * 
     * @return true if extra is to be stored and indexed
     */
    public boolean isIndexingNameExtra() {
        return indexingNameExtra;
    }

    /**
     * The parameter name differs from the field, but it sets indexingNameExtra, the flag read by
     * isIndexingNameExtra.
     */
    public void setIndexingNameExtra(boolean storingNameExtra) {
        this.indexingNameExtra = storingNameExtra;
    }
    
    /**
     * If set, optimize storage and management of duplicate names when the minimum necessary data required to determine 
     * uniqueness is the same with respect to the name and entity 
     * or the best one or the worst one.
     * 
     * It is implied that when this is false, the optimize call will eliminate the exact duplicate names regardless,
     * e.g. names with the same best/worst component and same name hash on the same entity.
     * 
     * @param optimizeDuplicateNames the new state of the flag
     */
    public void setOptimizeDuplicateNames(boolean optimizeDuplicateNames) {
        // Turning this off does not keep exact duplicates; optimize still removes names with the
        // same best/worst component and name hash on one entity.
        this.optimizeDuplicateNames = optimizeDuplicateNames;
    }

    /**
     * @return if duplicate names, defined as having the same minimum necessary data required to determine 
     * uniqueness relative to the name and entity, by best/worst component, or
     * name hash, will be optimized out.
     */
    public boolean isOptimizeDuplicateNames() {
        return optimizeDuplicateNames;
    }
}
