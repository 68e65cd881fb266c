package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A small test harness to invoke the transducer from the command line.
 */
public final class Transduce {
    private static final int BUFFER_SIZE = 4096;

    private Transduce() {
    }

    /**
     * An application to read an FST and transduce standard input with it to standard output.
     * Negative ids are printed in brackets.
     * @param args command line args - a single fst file name.
     * @throws Exception if there is an IO exception.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Transduce FST.sbn < input > output");
            // Exiting here keeps args[0] from throwing below.
            System.exit(1);
        }

        InputStream sbnStream = new FileInputStream(args[0]);
        FlagDiacriticIntern flagDiacriticIntern = new FlagDiacriticIntern();
        Network network = SplitBufferNetworkReader.read(sbnStream, args[0], flagDiacriticIntern);
        // The network holds parsed arrays, not the stream, so the stream can be closed once read
        // returns.
        sbnStream.close();
        Matcher matcher = new Matcher(network, new InputStreamReader(System.in, StandardCharsets.UTF_8), BUFFER_SIZE);
        int[] ids;
        //CHECKSTYLE:OFF
        while ((ids = matcher.transduce()) != null) {
            for (int id : ids) {
                // The cast keeps the low 16 bits, so each id prints as one UTF-16 unit; -3 prints
                // as "[-3]".
                if (id >= 0) {
                    System.out.print((char) id);
                } else {
                    System.out.format("[%s]", id);
                }
            }
            // Flushing after each result makes output appear per transduce call rather than when
            // the buffer fills.
            System.out.flush();
        }
        //CHECKSTYLE:ON
    }
}
