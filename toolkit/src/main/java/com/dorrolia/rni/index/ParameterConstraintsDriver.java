/*
 * Runs parameter checks from the command line. It reads options, points Pathnames at the root
 * directory and, if -config is given, feeds that file to ParameterProfile. It then loads a
 * ParameterConstraints class by name and calls defineChecks. Next come a first checkFinalBias
 * pass, every profile check, a dump of the settings, and a second checkFinalBias pass. The root
 * and config are set before the constraints object is created, and try-with-resources closes that
 * object when the run ends.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;

import java.io.FileInputStream;
import java.util.List;

/**
 * Utility main to run parameter checks.
 */
public final class ParameterConstraintsDriver {

    private ParameterConstraintsDriver() {
        // hide constructor
    }

    /**
     * Main, yes.
     * @param args cmd line args
     * @throws Throwable for the usual reasons.
     */
    public static void main(final String[] args) throws Throwable {
        // The bt.root system property is the default root; a later -root option replaces it.
        String btroot = System.getProperty("bt.root");
        String config = null;
        boolean quiet = false;
        String constraintClassName = "com.dorrolia.rni.index.ParameterConstraints";

        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if ("-root".equals(arg)) {
                btroot = args[++i];
            } else if ("-config".equals(arg)) {
                config = args[++i];
            } else if ("-quiet".equals(arg)) {
                quiet = true;
            } else if ("-constraintClass".equals(arg)) {
                constraintClassName = args[++i];
            } else if ("--".equals(arg)) {
                break;
            } else if (arg.length() > 0 && arg.charAt(0) == '-') {
                System.err.format("Unknown option: '%s'%n", arg);
                // 64 is also the exit status when no root is known.
                System.exit(64);
            } else {
                i--;
                break;
            }
        }

        if (btroot == null) {
            System.err.println("Please use -root or define the bt.root system property.");
            System.exit(64);
        }

        Pathnames.setBTRootDirectory(btroot);
        if (config != null) {
            ParameterProfile.setConfig(new FileInputStream(config));
        }

        if (!quiet) {
            // Profile noise goes to stderr unless -quiet was given.
            ParameterProfile.setNoise(System.err);
        }

        try (ParameterConstraints pc = getParameterConstraintsInstance(constraintClassName)) {
            List<String> names;

            pc.defineChecks();

            // With true, the returned names are finalBias values that were adjusted automatically,
            // as the message below reports.
            names = pc.checkFinalBias(true);
            if (!names.isEmpty()) {
                System.out.println("Before we started, the following finalBias values were automatically\n"
                        + "adjusted by checkFinalBias, if things don't work out below, you might\n"
                        + "want to look in to this first!");
                for (String name : names) {
                    System.out.println(name);
                }
            }

            ParameterProfile.runAllChecks(true);

            System.out.format("# Parameter settings:%n");
            ParameterProfile.displaySettings(System.out, true);

            // This runs after runAllChecks. With false, the returned names are conflicts that were
            // not resolved and must be adjusted by hand.
            names = pc.checkFinalBias(false);
            if (!names.isEmpty()) {
                System.out.println("There were conflicts in calculating the following finalBias values after the "
                        + "ParameterChecks." + "They need to be manually adjusted: ");
                for (String name : names) {
                    System.out.println(name);
                }
            }
        }
    }

    private static ParameterConstraints getParameterConstraintsInstance(final String constraintClassName) throws Throwable {
        Class<?> pcClass;
        String name = constraintClassName;
        // A name without a dot is taken as a class in this package, so "ParameterConstraints"
        // becomes "com.dorrolia.rni.index.ParameterConstraints".
        if (!name.contains(".")) {
            name = "com.dorrolia.rni.index." + name;
        }

        try {
            pcClass = Class.forName(name);
            // The class needs a public no-argument constructor and must implement
            // ParameterConstraints.
            return (ParameterConstraints) pcClass.getDeclaredConstructor().newInstance();
            //CheckStyle:IllegalCatch OFF - need to catch everything
        } catch (Throwable t) {
            System.err.println("Failed to load constraint class " + name);
            throw t;
        }
    }
}
