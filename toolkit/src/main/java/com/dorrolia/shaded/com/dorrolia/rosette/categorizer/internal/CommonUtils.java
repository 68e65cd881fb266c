package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of static utility methods that are useful for this component.
 */
public final class CommonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    // Don't allow instantiation of this utility class.
    private CommonUtils() {
    }

    /**
     * Logs memory statistics using the current Runtime instance at the
     * DEBUG level.
     *
     * @param prefix first part of the message.
     */
    public static void logMemoryStatistics(String prefix) {
        Runtime runtime = Runtime.getRuntime();
        LOG.debug(String.format("%s: maxMemory: %d, totalMemory: %d, freeMemory: %d", prefix,
            runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory()));
    }


    /**
     * Given any class, get a test directory that it is likely OK to write to.
     * @param klass the class to get a test dir.
     * @return the target directory.
     */
    public static File getTestDir(Class<?> klass) {
        File dir = null;
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            String methodName = ste.getMethodName();
            if (methodName.startsWith("test")) {
                dir = new File("target", klass.getName() + "." + methodName);
                break;
            } else if ("oneTimeSetup".equals(methodName)) {
                dir = new File("target", klass.getName());
                break;
            }
        }

        if (dir == null) {
            throw new RosetteRuntimeException("No test method found in stack frame");
        }

        return dir;
    }

}
