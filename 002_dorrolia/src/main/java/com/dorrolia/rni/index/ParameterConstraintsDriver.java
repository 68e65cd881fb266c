/*
 * Command-line tool that checks parameter settings and prints them. It reads options, then sets
 * the root directory and, if given, a configuration stream before loading a ParameterConstraints
 * implementation by class name. With that instance it defines its checks and calls
 * checkFinalBias(true) to report adjusted finalBias values. It then runs all ParameterProfile
 * checks and prints the settings to standard output. A second checkFinalBias(false) call lists the
 * conflicts that still need manual adjustment.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.util.Pathnames;

import java.io.FileInputStream;
import java.util.List;

/**
 * Driver class for ParameterConstraints. Prints out errors, warnings, constraint messages , and parameters. Typically the default
 * ParameterConstraints class will be used, but other classes may be specified instead. 
 *
 */
public final class ParameterConstraintsDriver  {

    private ParameterConstraintsDriver() {
        // do not create.
    }

    /**
     * Runs the parameter checks and prints the resulting settings.
     * @param args command-line options
     * @throws Throwable if anything goes wrong
     */
    public static void main(String [] args) throws Throwable {
        // The bt.root system property is only the default; a -root option later in the arguments
        // replaces it.
        String btroot = System.getProperty("bt.root");
        String config = null;
        boolean quiet = false;
        // A short name without a dot is also accepted here, because
        // getParameterConstraintsInstance adds the package prefix.
        String constraintClassName = "com.dorrolia.rni.index.ParameterConstraints";
        int i = 0;
        // Options that take a value read the next argument with args[i++]. If that argument is
        // missing, this throws ArrayIndexOutOfBoundsException.
        while (i < args.length) {
            String arg = args[i++];
            if ("-root".equals(arg)) {
                btroot = args[i++];
            } else if ("-config".equals(arg)) {
                config = args[i++];
            } else if ("-quiet".equals(arg)) {
                quiet = true;
            } else if ("-constraintClass".equals(arg)) {
                constraintClassName = args[i++];
            } else if ("--".equals(arg)) {
                // "--" ends option parsing, so later arguments that start with '-' are not treated
                // as options.
                break;
            } else if (arg.length() > 0 && arg.charAt(0) == '-') {
                System.err.format("Unknown option: '%s'%n", arg);
                // Exit status 64 is used both for an unknown option and for a missing root.
                System.exit(64);
            } else {
                // The first argument that is not an option is put back, so i points at it when
                // parsing stops.
                i--;
                break;
            }
        }
        if (btroot == null) {
            System.err.println("Please use -root or define the bt.root system property.");
            System.exit(64);
        }
        // The root directory is set before the configuration is read and the constraint class is
        // loaded.
        Pathnames.setBTRootDirectory(btroot);
        if (config != null) {
            ParameterProfile.setConfig(new FileInputStream(config));
        }
        if (!quiet) {
            // Without -quiet, ParameterProfile output goes to standard error, which keeps standard
            // output for the settings listing.
            ParameterProfile.setNoise(System.err);
        }
        // Try-with-resources closes the constraint instance even when a check throws.
        try (ParameterConstraints pc = getParameterConstraintsInstance(constraintClassName)) {
            pc.defineChecks();
            List<String> names = pc.checkFinalBias(true);
            if (!names.isEmpty()) {
                System.out.println("Before we started, the following finalBias values were automatically\n" +
                    "adjusted by checkFinalBias, if things don't work out below, you might\n" +
                    "want to look in to this first!");
                for (String name : names) {
                    System.out.println(name);
                }
            }
            ParameterProfile.runAllChecks(true);
            System.out.format("# Parameter settings:%n");
            ParameterProfile.displaySettings(System.out, true);
            names = pc.checkFinalBias(false);
            if (!names.isEmpty()) {
                System.out.println("There were conflicts in calculating the following finalBias values " +
                    "after the ParameterChecks." +
                    "They need to be manually adjusted: ");
                for (String name : names) {
                    System.out.println(name);
                }
            }
        }
    }

    /**
     * A name such as "MyConstraints" becomes "com.dorrolia.rni.index.MyConstraints". The class
     * needs a no-argument constructor and must be a ParameterConstraints, or the cast throws.
     */
    private static ParameterConstraints getParameterConstraintsInstance(String constraintClassName) throws Throwable {
        if (! constraintClassName.contains(".")) {
            constraintClassName = "com.dorrolia.rni.index." + constraintClassName;
        }
        try {
            Class<?> pcClass = Class.forName(constraintClassName);
            return (ParameterConstraints)pcClass.newInstance();
        } catch (Throwable t) {
            System.err.println("Failed to load constraint class " + constraintClassName);
            throw t;
        }
    }

}
