/*
 * Management bean that builds, publishes and closes an RLPEnvironment. Setting the root directory
 * initializes the environment from the definition file under that root, forwards its log messages
 * as JMX notifications and registers an RLPInterface bean that hands the environment out under a
 * fixed name. The server captured in preRegister is needed for that registration, and the logging
 * level must be set before the root to take effect; deregistering this bean unregisters the
 * interface bean and closes the environment.
 */
package com.dorrolia.rlp.jmx12;

import com.dorrolia.rlp.EnvironmentParameters;
import com.dorrolia.rlp.RLPEnvironment;

import java.io.File;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class RLPEnvironmentManagement extends NotificationBroadcasterSupport
        implements RLPEnvironmentManagementMBean, MBeanRegistration, NotificationBroadcaster {
    private String rlpRootDirectory;
    private String rlpLogLevel;
    /**
     * Captured in preRegister; setRLPRootDirectory registers the interface bean on it, so the root
     * should be set only after this bean is registered.
     */
    private MBeanServer thisServer;
    private RLPEnvironment environment;
    private RLPInterface interfaceMBean;

    public RLPEnvironmentManagement() {
    }

    RLPEnvironment rlpEnvironment() {
        return environment;
    }

    /**
     * The callback to supply to the engine.
     *
     */
    private class LoggingCallback implements RLPEnvironment.LogCallback {
        /**
         * Per-callback counter used as the notification sequence number, starting at 0.
         */
        private int logSequence;

        @Override
        public void message(int channel, String message) {
            Notification n = new Notification("log.rlp.dorrolia.com", this, logSequence++, message);
            // The channel rides along as user data, since all messages share one notification
            // type.
            n.setUserData(Integer.valueOf(channel));
            sendNotification(n);
        }

    }

    @Override
    public void setRLPRootDirectory(String rootDirectory) throws Exception {
        // If we've already set a root, we're done.
        if (rlpRootDirectory == null) {
            // Initialize rlp from the environment definition under the given root.
            EnvironmentParameters params = new EnvironmentParameters();
            params.setLogCallback(new LoggingCallback());
            // The stored level is applied only here, so a later setLoggingLevel call does not
            // reach an environment already built.
            params.setLogLevel(rlpLogLevel);
            // A root r resolves to r/etc/rlp-environment.xml.
            params.setEnvironmentDefinition(new File(rootDirectory + "/etc/rlp-environment.xml"));
            this.environment = new RLPEnvironment(params);
            environment.initialize();
            interfaceMBean = new RLPInterface(environment);
            ObjectName objName = new ObjectName("rlp.dorrolia.com", "service", "rlpinterface");
            try {
                thisServer.registerMBean(interfaceMBean, objName);
            } catch (Exception e) {
                // Undoes the setup after a failed registration; because the root field is still
                // null, a later call can try again.
                environment.close();
                environment = null;
                interfaceMBean = null;
                throw e;
            }
            // Recorded only after success, which turns later calls into no-ops until
            // deregistration clears it.
            this.rlpRootDirectory = rootDirectory;
        }
    }

    @Override
    public String getRLPRootDirectory() {
        return rlpRootDirectory;
    }

    @Override
    public void setLoggingLevel(String logLevel) {
        this.rlpLogLevel = logLevel;
    }

    @Override
    public String getLoggingLevel() {
        return rlpLogLevel;
    }

    @Override
    public void postRegister(Boolean registered) {
    }

    @Override
    public void preDeregister() throws Exception {
        // Closes the native environment when the bean is deregistered; the RLPInterface bean that
        // holds a reference to it is deregistered first.
        if (interfaceMBean != null) {
            ObjectName objName = new ObjectName("rlp.dorrolia.com", "service", "rlpinterface");
            if (thisServer != null && thisServer.isRegistered(objName)) {
                thisServer.unregisterMBean(objName);
            }
            interfaceMBean = null;
        }
        if (environment != null) {
            environment.close();
        }
        // Cleared so that a new root can be set if the bean is registered again.
        environment = null;
        rlpRootDirectory = null;
    }

    @Override
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.thisServer = server;
        return name;
    }

    @Override
    public void postDeregister() {
    }
}
