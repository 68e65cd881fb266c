package com.dorrolia.rnt.assistant;

/** The kinds of source a translation's data can come from:
 * <ul>
 * <li>Deterministically computed;</li>
 * <li>Statistically inferred;</li>
 * <li>Humanly attested;</li>
 * <li>User supplied.</li>
 * </ul>
 */
public enum DataSourceType {

    /**
     * The native codes are the values lookupByNativeCode matches against, so each must stay
     * distinct.
     */
    DeterministicallyComputed(0), StatisticallyInferred(1), HumanlyAttested(2), UserSupplied(3);

    int nativeCode;

    private DataSourceType(int nc) {
        nativeCode = nc;
    }

    int getNativeCode() {
        return nativeCode;
    }

    static DataSourceType lookupByNativeCode(int nativeCode) {
        for (DataSourceType s : DataSourceType.values()) {
            if (s.getNativeCode() == nativeCode) {
                return s;
            }
        }
        // Codes outside 0 to 3 are rejected with an unchecked exception rather than null.
        throw new RuntimeException("Invalid DataSourceType native code " + nativeCode);
    }
}
