/*
 * Reads a network from the file named by the first argument through SplitBufferNetworkReader, runs
 * a Matcher over it with applyUp on the second argument, and prints one line per match made of
 * that match's up symbols joined together. applyUp has to run before pullResults, because that
 * loop drains the matcher through next().
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Apply {

    private Apply() {
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly two arguments prints the usage line and exits with status 1.
        if (args.length != 2) {
            System.err.println("Usage: Apply FST.sbn SurfaceForm");
            System.exit(1);
        }
        InputStream sbnStream = new FileInputStream(args[0]);
        FlagDiacriticIntern flagDiacriticIntern = new FlagDiacriticIntern();
        Network network = SplitBufferNetworkReader.read(sbnStream, args[0], flagDiacriticIntern);
        sbnStream.close();

        List<Network> nets = Lists.newArrayList(network);
        Matcher matcher = new Matcher(nets);
        matcher.applyUp(args[1]);
        List<String> results = pullResults(matcher);

        for (String result : results) {
            System.out.println(result);
        }
    }

    private static List<String> pullResults(Matcher m) {
        List<String> results = new ArrayList<>();
        while (m.next()) {
            StringBuilder sb = new StringBuilder();
            for (String s: m.getUpSymbols()) {
                sb.append(s);
            }
            results.add(sb.toString());
        }
        return results;
    }

}
