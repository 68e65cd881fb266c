package com.dorrolia.rlp.jmx12;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

public abstract class RLPEnvironmentProxyUtil {
    private RLPEnvironmentProxyUtil() {

    }

    public static RLPInterfaceMBean getInterface() throws Exception {
        ObjectName objectName = null;

        objectName = new ObjectName("rlp.dorrolia.com:service=rlpinterface");

        // get list of all running MBeanServers
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ArrayList<?> allTheServers = MBeanServerFactory.findMBeanServer(null);

        for (int sx = 0; sx < allTheServers.size(); sx++) {
            // use the appropriate MBeanServer to setup a proxy
            MBeanServer server = (MBeanServer) allTheServers.get(sx);
            try {
                // The proxy is created without contacting the server, so it is returned only from
                // a server where a bean with this name is registered.
                RLPInterfaceMBean mbean = MBeanServerInvocationHandler.newProxyInstance(server, objectName,
                        RLPInterfaceMBean.class, false);
                if (mbean == null || !server.isRegistered(objectName)) {
                    continue;
                }
                return mbean;
            } catch (Exception ex) {
                // ignore.
            }
        }
        // Returns null when no server yields a proxy.
        return null;
    }
}
