/*
 * Registers RLPEnvironmentManagement as a JMX bean and drives it only through attribute gets and
 * sets on an MBean server. Setting RLPRootDirectory initializes an environment and registers a
 * second bean under the rlpinterface name, whose RLPEnvironment attribute exposes it. The bean
 * also sends notifications carrying log messages. After each test both names are removed from the
 * platform server, so every test starts with neither registered.
 */
package com.dorrolia.rlp.jmx12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The JMX bean on the platform MBean server: setting the RLP root initializes the environment of
 * the stand-in engine (stubs/native/btrlpjni.c) from the definition under the data root.
 */
class RLPEnvironmentManagementTest {
    /**
     * The environment definition is read from etc/rlp-environment.xml under this root, as the
     * first notification in the first test shows.
     */
    private static final String RLP_ROOT = Path.of(System.getProperty("bt.root"), "rlp", "rlp").toString();
    /**
     * The platform server lives as long as the JVM, which is why unregister runs after each test.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final ObjectName bean = name("rlp.dorrolia.com:service=environment");
    private final ObjectName rlpInterface = name("rlp.dorrolia.com:service=rlpinterface");

    /**
     * The ObjectName constructor throws a checked exception; wrapping it lets the field
     * initializers above call this.
     */
    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @AfterEach
    void unregister() throws Exception {
        for (ObjectName name : List.of(rlpInterface, bean)) {
            // The isRegistered check is needed because unregistering the environment bean also
            // removes the interface bean, and a test may leave either one or neither.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        }
    }

    @Test
    void settingTheRootInitializesTheEnvironment() throws Exception {
        server.registerMBean(new RLPEnvironmentManagement(), bean);
        List<String> log = new ArrayList<>();
        // Records each notification's message so that the first one can be checked below.
        server.addNotificationListener(bean, (n, handback) -> log.add(n.getMessage()), null, null);
        server.setAttribute(bean, new Attribute("LoggingLevel", "error,info"));
        server.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT));

        assertEquals("error,info", server.getAttribute(bean, "LoggingLevel"));
        assertEquals(RLP_ROOT, server.getAttribute(bean, "RLPRootDirectory"));
        // Reading from the interface bean proves that setting the root registered it.
        assertNotNull(server.getAttribute(rlpInterface, "RLPEnvironment"));
        assertTrue(log.get(0).startsWith("environment initialized from " + RLP_ROOT + "/etc/rlp-environment.xml"), log.toString());
    }

    @Test
    void aRootWithoutEnvironmentCanBeFollowedByTheRightOne() throws Exception {
        server.registerMBean(new RLPEnvironmentManagement(), bean);
        // The etc directory has no etc/rlp-environment.xml of its own, so the set fails and the
        // server reports the failure as an MBeanException.
        assertThrows(MBeanException.class, () ->
                server.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT + "/etc")));
        // After a failed set the root reads as null, not as the rejected path.
        assertNull(server.getAttribute(bean, "RLPRootDirectory"));

        // The earlier failure does not block a later set with the correct root.
        server.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT));
        assertTrue(server.isRegistered(rlpInterface));
    }

    @Test
    void deregisteringDropsTheInterfaceAndRegisteringAgainStartsAnew() throws Exception {
        RLPEnvironmentManagement management = new RLPEnvironmentManagement();
        server.registerMBean(management, bean);
        server.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT));
        // Unregistering the environment bean also takes the interface bean with it.
        server.unregisterMBean(bean);
        assertFalse(server.isRegistered(rlpInterface));

        // The same instance can be registered again, and setting the root gives it a new
        // environment.
        server.registerMBean(management, bean);
        server.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT));
        assertNotNull(management.rlpEnvironment());
        assertTrue(server.isRegistered(rlpInterface));
    }

    @Test
    void theProxyComesFromTheServerThatHoldsTheInterface() throws Exception {
        // A separate server, so the interface is not on the platform server.
        MBeanServer other = MBeanServerFactory.createMBeanServer();
        try {
            RLPEnvironmentManagement management = new RLPEnvironmentManagement();
            other.registerMBean(management, bean);
            other.setAttribute(bean, new Attribute("RLPRootDirectory", RLP_ROOT));
            // getInterface finds the interface on the server where it was registered, here the
            // other one, so its environment equals management's.
            assertEquals(management.rlpEnvironment(), RLPEnvironmentProxyUtil.getInterface().getRLPEnvironment());
        } finally {
            // Releasing the server after unregistering drops MBeanServerFactory's reference to it.
            other.unregisterMBean(bean);
            MBeanServerFactory.releaseMBeanServer(other);
        }
    }
}
