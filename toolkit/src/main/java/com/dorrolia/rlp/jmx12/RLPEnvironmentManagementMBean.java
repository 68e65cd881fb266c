/*
 * Management attributes: a root directory whose setter builds the environment, and a logging
 * level.
 */
package com.dorrolia.rlp.jmx12;

public interface RLPEnvironmentManagementMBean {

    public void setRLPRootDirectory(String rootDirectory) throws Exception;

    public String getRLPRootDirectory();

    public void setLoggingLevel(String logLevel);

    public String getLoggingLevel();
}
