package com.dorrolia.util;

import com.dorrolia.names.internal.Pathnames;

/**
 * A configuration bean (Spring style) that tells where the BT root directory is. Setting its root
 * directory sets the process-wide root that {@link Pathnames} reports.
 */
public class BasisRootBean {
    private String rootDirectory;

    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
        Pathnames.setBTRootDirectory(rootDirectory);
    }

    /**
     * @return the pathnames under the root this bean set.
     */
    public Pathnames getPathnames() {
        return new Pathnames();
    }
}
