/*
 * Builds a LookupSet from a two-part script resource resolved against a given class. The first
 * part, up to the first blank line, maps each network name to a file under the data directory, and
 * every file is read gzip-compressed through SplitBufferNetworkReader with one shared
 * FlagDiacriticIntern. Each remaining non-blank line lists names from that first part and becomes
 * one NetworkStack, in script order.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LookupSetFactory {

    private static final Pattern WHITE_SPACE = Pattern.compile("[\t ]+");

    // Class against which the script and FST resource paths are resolved.
    private Class<?> resourceRelativeClass;

    public LookupSetFactory(Class<?> resourceRelativeClass) {
        this.resourceRelativeClass = resourceRelativeClass;
    }

    /**
     * One intern is created per call and passed to every network read, so flag attribute and value
     * ids agree across all networks in the set.
     */
    public LookupSet newLookupSet(String lookupScriptClassPath, String fstClassPathBase) {
        FlagDiacriticIntern flagDiacriticIntern = new FlagDiacriticIntern();
        List<NetworkStack> stacks = parseScriptFile(lookupScriptClassPath, fstClassPathBase, flagDiacriticIntern);
        return new LookupSet(stacks, flagDiacriticIntern);
    }

    private List<NetworkStack> parseScriptFile(String scriptFilePath, String dataDirPath,
                                               FlagDiacriticIntern flagDiacriticIntern) {
        // Guava's getResource throws IllegalArgumentException when the resource is absent, so the
        // catch below only covers failures while reading lines.
        URL scriptUrl = Resources.getResource(resourceRelativeClass, scriptFilePath);
        List<String> scriptLines;
        try {
            scriptLines = Resources.readLines(scriptUrl, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RosetteRuntimeException(
                    String.format("Failed to locate script file %s in classpath", scriptFilePath), e);
        }

        // read networks

        Map<String,Network> nameToNet = new HashMap<>();

        Iterator<String> scriptLineIterator = scriptLines.iterator();
        while (scriptLineIterator.hasNext()) {
            String line = scriptLineIterator.next();
            line = line.trim();
            if (line.isEmpty()) {
                // A blank line ends the name-to-file section, so a script with no blank line
                // yields no stacks at all.
                break; // done with the network definitions
            }
            String[] parts = WHITE_SPACE.split(line);
            // Each mapping line must split on tabs or spaces into exactly a name and a file name;
            // for example "lex lex.fst" gives name "lex" and file "lex.sbn.gz".
            if (parts.length != 2) {
                String msg = "Error in script file (" + scriptFilePath + ") mapping incomplete : " + line;
                throw new RosetteRuntimeException(msg);
            }
            String name = parts[0].trim();
            String fstName = parts[1].trim();
            // replace .fst and .ufsto with .sbn.gz
            fstName = fstName.replace(".fst", ".sbn.gz");
            fstName = fstName.replace(".ufsto", ".sbn.gz");

            String fileName = dataDirPath  + "/" + fstName;
            URL fstUrl = Resources.getResource(resourceRelativeClass, fileName);

            // The outer try closes the resource stream; an IOException raised by the gzip wrapper
            // or the reader is reported as a read error by the inner catch, while one from opening
            // the stream reaches the outer catch.
            try (InputStream is = Resources.asByteSource(fstUrl).openStream()) {
                Network net;
                try {
                    net = SplitBufferNetworkReader.read(new GZIPInputStream(is, 4096), fileName, flagDiacriticIntern);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Error reading : " + fileName, e);
                }

                // A name that appears twice keeps only the later network.
                nameToNet.put(name, net);
            } catch (IOException e) {
                throw new RosetteRuntimeException("FST input file not found : " + fileName, e);
            }

        }

        // we're now at the stack definitions.
        List<NetworkStack> resultNets = new ArrayList<>();
        while (scriptLineIterator.hasNext()) {
            String line = scriptLineIterator.next();
            line = line.trim();
            if (line.isEmpty()) {
                continue;  // final blank lines
            }
            // Names here are separated by single spaces, so an empty or tab-joined token is not a
            // known name and raises the error below.
            String[] parts = line.split(" ");
            List<Network> nets = new ArrayList<>();
            for (String netName : parts) {
                netName = netName.trim();
                Network net = nameToNet.get(netName);
                if (net == null) {
                    throw new RosetteRuntimeException("Error in script file (" + scriptFilePath + ") network name not found : " + line);
                }
                nets.add(net);
            }
            // Networks enter the stack in the order listed, so the first name becomes index 0,
            // which LookupSharedData reads as the bottom network.
            resultNets.add(new NetworkStack(nets));
        }

        return resultNets;
    }
}
