package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Class dealing with inflectional category compatibility information.
 *
 * <p>This is an internal use class, subject to change.</p>
 */
class CompatibilityTable {
    /**
     * A square matrix of catCount by catCount bytes, with the row chosen by cat1 and the column by
     * cat2.
     */
    private final byte[] data;
    private final int catCount;

    public enum Type { AB, BC, AC };

    /**
     *  Constructor for CompatibilityTable class.
     *  @param file The full path to the file containing category compatibility data
     * @throws IOException if failure
     */
    CompatibilityTable(Path file) throws IOException {
        this.data = Files.readAllBytes(file);
        // For example, a 250000-byte file gives 500 categories. The check below rejects any length
        // that is not a perfect square or whose side falls outside 100 to 2000.
        this.catCount = (int) Math.sqrt(data.length);

        if (this.catCount < 100
                        || this.catCount > 2000
                        || this.catCount * this.catCount != data.length) {
            throw new RosetteRuntimeException("Invalid compatibility file");
        }
    }

    @Override
    protected final void finalize() {
    }

    /**
     * Query compatibility of two inflectional categories.  Status of combinations of categories not
     * present in the data is undefined.
     * @param cat1 category 1
     * @param cat2 category 2
     * @param type type of categories
     * @return true if compatible
     */
    boolean areCompatible(int cat1, int cat2, Type type) {
        // The byte must equal exactly the bit for the type (AB 1, BC 2, AC 4), so reordering Type
        // changes results. An index outside 0 to catCount-1 reads another row or throws.
        return this.data[cat1 * this.catCount + cat2] == 1 << type.ordinal();
    }
}
