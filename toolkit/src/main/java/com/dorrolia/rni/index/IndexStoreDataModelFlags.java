package com.dorrolia.rni.index;

/**
 * Flags that indicate what information is stored in the index.
 *
 */
public class IndexStoreDataModelFlags {
    private boolean storingEntities;
    private boolean storingNameTransliterations;
    private boolean storingNamePrimary;
    private boolean indexingNameExtra;
    private boolean optimizeDuplicateNames;

    /**
     * Default constructor.
     */
    public IndexStoreDataModelFlags() {
        // Defaults: names only, with transliterations and primary stored, extra data not indexed,
        // and duplicate names optimized.
        storingEntities = false;
        storingNameTransliterations = true;
        storingNamePrimary = true;
        indexingNameExtra = false;
        optimizeDuplicateNames = true;
    }

    /**
     * Copy constructor.
     * @param that the instance to copy from.
     */
    public IndexStoreDataModelFlags(final IndexStoreDataModelFlags that) {
        // The copy always turns transliteration and primary storage on, whatever the source holds.
        // Only the entity, extra-indexing and duplicate-name flags are taken from the source.
        storingEntities = that.isStoringEntities();
        storingNameTransliterations = true;
        storingNamePrimary = true;
        indexingNameExtra = that.isIndexingNameExtra();
        optimizeDuplicateNames = that.isOptimizeDuplicateNames();
    }

    /**
     * Are the entities stored in the index?
     * @return true if storing entities as well as names.
     */
    public boolean isStoringEntities() {
        return storingEntities;
    }

    /**
     * Set true if entities are stored in the index.
     * @param storingEntities true if entities are stored.
     */
    public void setStoringEntities(final boolean storingEntities) {
        this.storingEntities = storingEntities;
    }

    /**
     * Are full name representations being stored?
     * @return true if storing primary name and transliterations.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public boolean isStoringNamePrimary() {
        return storingNamePrimary;
    }

    /**
     * Set true if storing names plus primary.
     * @param storingNamePrimary true if storing names and primary.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public void setStoringNamePrimary(final boolean storingNamePrimary) {
        this.storingNamePrimary = storingNamePrimary;
    }

    /**
     * Is storing transliterations of the name, i.e. different scripts and appropriate scripts for the language?
     * @return true if storing transliterations.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public boolean isStoringNameTransliterations() {
        return storingNameTransliterations;
    }

    /**
     * Set if storing transliterations of the name.
     * @param storingNameTransliterations true if storing transliterations.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public void setStoringNameTransliterations(final boolean storingNameTransliterations) {
        this.storingNameTransliterations = storingNameTransliterations;
    }

   /**
     * Is extra data associated with a name indexed?
     * @return true if extra data indexed.
     */
    public boolean isIndexingNameExtra() {
        return indexingNameExtra;
    }

    /**
     * Set true if extra data associated with a name is indexed.
     * @param storingNameExtra true if extra data indexed.
     */
    public void setIndexingNameExtra(final boolean storingNameExtra) {
        this.indexingNameExtra = storingNameExtra;
    }

    /**
     * Set true if duplicated names should be optimized.
     * @param optimizeDuplicateNames true if duplicate names are to be optimized, false otherwise.
     */
    public void setOptimizeDuplicateNames(final boolean optimizeDuplicateNames) {
        this.optimizeDuplicateNames = optimizeDuplicateNames;
    }

    /**
     * Are duplicate names being optimized?
     * @return true if duplicate names are being optimized, false otherwise.
     */
    public boolean isOptimizeDuplicateNames() {
        return optimizeDuplicateNames;
    }
}
