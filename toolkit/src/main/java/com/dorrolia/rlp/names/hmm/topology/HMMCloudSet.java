package com.dorrolia.rlp.names.hmm.topology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Think of the HMMCloudSet as a template that is filled in with specific
 * words from the pw or dw.
 */
public class HMMCloudSet {
    /// < This list contains the string-independent cloud-templates, indexed by topology number
    private final List<List<HMMState>> cloudTemplateTopologies = new ArrayList<>();
    /**
     * table is a map of integer to a list of HMMStates, which looks like a cloud
     */
    @Setter
    @Getter
    private Map<Integer, List<HMMState>> table = new HashMap<>();
    @Setter
    @Getter
    private List<String> symbolStrings = new ArrayList<>();
    @Setter
    @Getter
    private int statesNum;

    /**
     * Blocks are separated by a blank line, and a block's position becomes its topology number.
     * statesNum keeps the largest block's state count.
     */
    public void buildCloudTopology(String data) {
        String[] cloudData = data.split("\n\n");
        for (String cd : cloudData) {
            List<HMMState> states = buildCloud(cd);
            setStatesNum(Math.max(getStatesNum(), states.size()));
            cloudTemplateTopologies.add(states);
        }
    }

    /**
     * Add a set of input transcription specifications to the cloud set
     * @param data is the set of transcription specifications, separated by '\n'
     * @return array of regex strings for matching
     */
    public String[] addCloudFromSpecs(String data) {
        String[] inputSpecs = data.split("\n");
        String[] regexSpecs = new String[inputSpecs.length];
        int index = 0;
        for (String spec : inputSpecs) {
            String[] splits = spec.split("\t");
            String inputSymbol = splits[0];
            // A spec symbol written as the two characters "\s" stands for a single space.
            if (inputSymbol.equals("\\s")) {
                inputSymbol = " ";
            }
            // By default the symbol is matched literally. An optional third column replaces this
            // with a raw regex.
            String regex = Pattern.quote(inputSymbol);
            int topologyNumber = 0;
            if (splits.length > 1) {
                topologyNumber = Integer.parseInt(splits[1]);
            }
            if (splits.length > 2) {
                regex = splits[2];
            }
            getSymbolStrings().add(inputSymbol); // save the string in the transcription table
            // Symbol ids start at SPECIAL_CLOUD_NUM because 0 and 1 are the start and end clouds.
            // getStateString subtracts SPECIAL_CLOUD_NUM to find the string again.
            int sym = index  + HMMGraph.SPECIAL_CLOUD_NUM;
            // topologyNumber must already exist from buildCloudTopology, or get throws
            // IndexOutOfBoundsException. The template list is stored, not copied.
            getTable().put(sym, cloudTemplateTopologies.get(topologyNumber));
            regexSpecs[index] = regex; // save the corresponding regex
            index++;
        }
        return regexSpecs;
    }

    public String getStateString(HMMCloud c) {
        return getSymbolStrings().get(c.getSym() - HMMGraph.SPECIAL_CLOUD_NUM);
    }

    /**
     * Turn the tab separation specification of the cloud in data
     * into an equivalent list of states. This specification is a
     * series of lines terminated with \n; each line holds a source state
     * followed by its destination states.
     * Note in particular that the source state of every transition must appear
     * as the first element on some line.
     *
     * @param data the string containing the topology specification.
     */
    public static List<HMMState> buildCloud(String data) {
        String[] lists = data.split("\n");
        // One more state than lines, because the last state never starts a line. Three lines give
        // states 0..3. Any index above that throws IndexOutOfBoundsException.
        int numStates = lists.length + 1;
        List<HMMState> ret = new ArrayList<>(numStates);
        for (int i = 0; i < numStates; i++) {
            ret.add(new HMMState(i));
        }
        for (String list : lists) {
            String[] dests = list.split("\t");
            int s = Integer.parseInt(dests[0]);
            for (int j = 1; j < dests.length; j++) {
                int d = Integer.parseInt(dests[j]);
                ret.get(d).getSource().add(s);
                ret.get(s).getDest().add(d);
            }
        }
        return ret;
    }

    /**
     * Find the maximum number of states in any transcription cloud
     * @return the max
     */
    public int maxStateSize() {
        int sum = 0;
        int symbolStringSizePlus = getSymbolStrings().size() + HMMGraph.SPECIAL_CLOUD_NUM;
        for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < symbolStringSizePlus; i++) {
            List<HMMState> states = getTable().get(i);
            // Every sym from SPECIAL_CLOUD_NUM to size+1 must be in the table, as addCloudFromSpecs
            // guarantees; a gap throws NullPointerException.
            if (states.size() > sum) {
                sum = states.size();
            }
        }
        return sum;
    }

    /**
     * Return the number of distinct code points output from all the HMM clouds
     * @return  the number of distinct code points
     */
    public int tallyCodePoints(List<HMMObservation> alph) {
        List<Integer> bag = new ArrayList<>();
        int symbolStringSizePlus = getSymbolStrings().size() + HMMGraph.SPECIAL_CLOUD_NUM;
        for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < symbolStringSizePlus; i++) {
            List<HMMState> states = getTable().get(i);
            for (HMMState state : states) {
                int nk;
                // With a null alph, destination state indices are counted instead of code points.
                // Otherwise every state adds the same alph code points.
                if (alph == null) {
                    nk = state.getDest().size();
                } else {
                    nk = alph.size();
                }
                for (int k = 0; k < nk; k++) {
                    int obvCodePoint;
                    if (alph == null) {
                        obvCodePoint = state.getDest().getInt(k);
                    } else {
                        obvCodePoint = alph.get(k).codepoint;
                    }
                    if (!bag.contains(obvCodePoint)) {
                        bag.add(obvCodePoint);
                    }
                }
            }
        }
        return bag.size();
    }
}
