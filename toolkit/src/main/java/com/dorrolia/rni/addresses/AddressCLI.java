/*
 * Smoke test for AddressOperator: after setting the root directory from the single argument, it
 * expands one sample address and parses two others, printing each variant and each labelled
 * component.
 */
package com.dorrolia.rni.addresses;

import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.rni.addresses.jpostal.AddressOperator;
import com.dorrolia.rni.addresses.jpostal.ParsedComponent;
import com.dorrolia.names.internal.Pathnames;

import java.util.Collections;
import java.util.List;

/**
 * Raw library driver.
 */
public final class AddressCLI {
    private static class CmdVals {

    }

    private static final List<CLIUtils.Option<CmdVals>> OPTIONS = Collections.emptyList();

    /**
     * Non-instantiable.
     */
    private AddressCLI() {

    }

    public static void main(String[] argv) {
        CmdVals opts = new CmdVals();
        argv = CLIUtils.parseOptions(opts, argv, OPTIONS);

        // Exactly one positional argument is accepted; any other count exits with code 64.
        if (1 > argv.length || argv.length > 1) {
            System.err.format("Wrong number of arguments.%nUsage: addresscli [<options>] <bt_root>%n");
            System.exit(64);
        }

        // Must come before getInstance, since the operator's constructor resolves a relative
        // libpostal data path against this root directory.
        Pathnames.setBTRootDirectory(argv[0]);

        System.out.format(" -- make expander --%n");
        AddressOperator operator = AddressOperator.getInstance();
        System.out.format(" -- make another expander --%n");
        // A second call returns the existing instance, so the data is loaded only once.
        AddressOperator.getInstance();

        System.out.format(" -- expand --%n");
        for (String x: operator.expandAddress("Quatre vingt douze Ave des Champs-Élysées")) {
            System.out.format("-> %s%n", x);
        }

        System.out.format(" -- first example --%n");
        for (ParsedComponent c : operator.parseAddress("The Book Club 100-106 Leonard St, Shoreditch, London, Greater London, EC2A 4RH, United Kingdom")) {
            System.out.format("%s: %s%n", c.getLabel(), c.getValue());
        }

        System.out.format(" -- second example --%n");
        for (ParsedComponent c : operator.parseAddress("12 Example Rd; Springfield MA 01101")) {
            System.out.format("%s: %s%n", c.getLabel(), c.getValue());
        }

        System.out.format(" -- done --%n");
        // Exits explicitly with status 0 once the demo output is done.
        System.exit(0);
    }
}
