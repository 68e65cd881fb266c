package com.dorrolia.rlp;

import com.dorrolia.util.BasisRootBean;
import com.dorrolia.util.BeanConfigurationException;
import com.dorrolia.names.internal.Pathnames;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class can be used as a Spring configuration bean, and produces an {@link com.dorrolia.rlp.RLPEnvironment}.
 * <p/>
 * Key properties: <dl> <dt>environmentDefinition</dt> <dd>Points to the {@code rlp-environment.xml} file which
 * describes the environment. If it is not set, {@code rlp/etc/rlp-environment.xml} under the Basis Technology root
 * is used.</dd> <dt>rootBean</dt> <dd>Tells us where to find the Basis Technology root.</dd> </dl>
 *
 * @see com.dorrolia.rlp.RLPEnvironment
 */
public class RLPEnvironmentBean {
    private static final Logger LOG = Logger.getLogger(RLPEnvironmentBean.class.getName());
    private RLPEnvironment environment = null;
    private String environmentDefinition = null;
    private BasisRootBean rootBean = null;
    private String rlpLogLevel;

    /**
     * Requires rootBean to be set first; builds the definition file path, routes native log
     * channels to this class's logger, then creates and initializes the environment.
     */
    public void initialize() {
        // Checked before anything else so a missing root fails as a configuration error rather
        // than a NullPointerException when building the default path.
        if (rootBean == null) {
            throw new BeanConfigurationException("RLPEnvironmentBean requires a BasisRootBean.");
        }

        File envDefFile;
        // With no explicit definition, the path is <BT root>/rlp/etc/rlp-environment.xml, built
        // one segment at a time so the platform separator is used.
        if (environmentDefinition == null) {
            Pathnames pathnames = rootBean.getPathnames();
            envDefFile = new File(pathnames.getBTRootDirectory());
            envDefFile = new File(envDefFile, "rlp");
            envDefFile = new File(envDefFile, "etc");
            envDefFile = new File(envDefFile, "rlp-environment.xml");
        } else {
            envDefFile = new File(environmentDefinition);
        }
        /*
         * Define an EnvironmentParameters object that specifies how logging messages
         * from the RLP native code will be routed to Java.
         */
        EnvironmentParameters ep = new EnvironmentParameters();
        ep.setEnvironmentDefinition(envDefFile);
        ep.setLogLevel(rlpLogLevel);
        ep.setLogCallback(new RLPEnvironment.LogCallback() {
            @Override
            public void message(int channel, String message) {
                // Channel 0 maps to WARNING, 1 to SEVERE, 2 to INFO, and any other channel to
                // FINE.
                switch (channel) {
                    case 0:
                        LOG.log(Level.WARNING, message);
                        break;
                    case 1:
                        LOG.log(Level.SEVERE, message);
                        break;
                    case 2:
                        LOG.log(Level.INFO, message);
                        break;
                    default:
                        LOG.log(Level.FINE, message);
                        break;
                }
            }
        });
        // Initialize the new environment.
        environment = new RLPEnvironment(ep);
        // An RLPException from native initialization is rethrown as BeanConfigurationException, so
        // callers see one configuration failure type.
        try {
            environment.initialize();
        } catch (RLPException e) {
            throw new BeanConfigurationException(e);
        }
    }

    /**
     * Must follow a successful initialize(); otherwise environment is null and close() throws.
     * Calling it twice also throws for the same reason.
     */
    public void cleanup() {
        environment.close();
        environment = null;
    }

    /**
     * Returns null before initialize() and after cleanup().
     */
    public RLPEnvironment getEnvironment() {
        return environment;
    }

    /**
     * The pathname for the environment definition (e.g. {@code rlp-environment.xml}).
     *
     * @return the environmentDefinition
     */
    public String getEnvironmentDefinition() {
        return environmentDefinition;
    }

    /**
     * The pathname for the environment definition (e.g. {@code rlp-environment.xml}).
     *
     * @param environmentDefinition the environmentDefinition to set
     */
    public void setEnvironmentDefinition(String environmentDefinition) {
        this.environmentDefinition = environmentDefinition;
    }

    public BasisRootBean getRootBean() {
        return rootBean;
    }

    public void setRootBean(BasisRootBean rootBean) {
        this.rootBean = rootBean;
    }

    public String getRlpLogLevel() {
        return rlpLogLevel;
    }

    public void setRlpLogLevel(String rlpLogLevel) {
        this.rlpLogLevel = rlpLogLevel;
    }


}
