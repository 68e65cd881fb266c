package com.dorrolia.rlp.names.hmm.topology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The class provides tools for building and managing HMM clouds.
 */
public class HMMCloudSet {

    private Map<HMMSymbol, List<HMMState>> table = new HashMap<>();
    private List<String> symbolStrings = new ArrayList<>();

    /**
     * The maximum size of the state machines. The size if the number of states in the longest machine.
     */
    private int statesNum;

    /**
     * HMMCloud topologies from which template is built.
     */
    private List<List<HMMState>> cloudTemplateTopologies = new ArrayList<>();

    /**
     * Builds a list of HMMCloud topologies from a string representation.
     * <p>
     * The string representation format for each cloud topology is lines
     * ending with \n.  Each line consists of a source state and list of
     * destination states, separated by tabs.  States are indexed starting at 0.
     * The start states is implied and assumed to be state[0].
     * <p>
     * An example representation is:
     * <p>"0\t1\t2\n"
     * <br>"1\t2\t3\t1\n"
     * <br>"2\t3\n"
     * <p>
     * which represents the cloud
     * <br>0 => 1,2
     * <br>1 => 2,3,1
     * <br>2 => 3
     * <p>
     * Multiple clouds topologies in the string are separated by empty lines
     * <br>(i.e. "adjacent" \n's, sort of).
     *
     * @param data string representation of a list of clouds
     */
    public void buildCloudTopology(String data) {
        // Topologies are separated by a blank line; position in this list is the topology number
        // used by addCloudFromSpecs.
        String[] cloudData = data.split("\n\n");

        // build a HMMCloud for each element in cloudData
        for (int i = 0; i < cloudData.length; i++) {
            List<HMMState> states = buildCloud(cloudData[i]);
            // calculate the number of states in the biggest cloud
            setStatesNum(getStatesNum() > states.size() ? getStatesNum() : states.size());
            cloudTemplateTopologies.add(states);
        }
    }

    /**
     * Take in a string representation of a set of clouds.  Returns
     * a list of the corresponding transition expressions (regular expressions
     * on atoms which can be used for searching optimal paths of transitions).
     *
     * @param data string representation
     * @return a String[] of transitions expressions
     */
    public String[] addCloudFromSpecs(String data) {
        String[] inputSpecs = data.split("\n");
        String[] regexSpecs = new String[inputSpecs.length]; // list of regexs matching each input char

        int index = 0;
        for (String spec : inputSpecs) {
            String[] splits = spec.split("\t");

            String inputSymbol = splits[0];
            // The literal "\s" stands for a space, since a real space would be hard to write in
            // the tab-separated spec.
            if (inputSymbol.equals("\\s")) {
                inputSymbol = " ";
            }

            // The symbol is quoted so it matches literally; a third column replaces it with a raw
            // regular expression.
            String regex = Pattern.quote(inputSymbol);

            int topologyNumber = 0;
            if (splits.length > 1) {
                topologyNumber = Integer.parseInt(splits[1]);
            }

            if (splits.length > 2) {
                regex = splits[2];
            }

            // record the symbol string
            getSymbolStrings().add(inputSymbol);

            // Symbol ids start at 2 because 0 and 1 belong to the start and end clouds; the n-th
            // spec line gets id n + 2.
            HMMSymbol sym = new HMMSymbol(index + 2);
            // add a reference to the correct topology to the set of clouds
            getTable().put(sym, cloudTemplateTopologies.get(topologyNumber));
            regexSpecs[index] = regex;
            index++;
        }

        return regexSpecs;
    }

    public String getStateString(HMMCloud c) {
        // Inverts the offset of 2 used in addCloudFromSpecs; the start and end clouds have no
        // entry here.
        return getSymbolStrings().get(c.getSym().getId() - 2);
    }

    /**
     * Unpacks a string representation of a cloud consisting of 0 or more states.
     *
     * @param data encoded string representation of a cloud
     * @return list of states (implied start state is first state in list).
     */
    public static List<HMMState> buildCloud(String data) {
        String[] lists = data.split("\n");

        // pre-allocate ret to its final size + 1 (to account for the additional state we're going to add)
        int numStates = lists.length + 1;
        List<HMMState> ret = new ArrayList<>(numStates);

        for (int i = 0; i < numStates; i++) {
            ret.add(new HMMState(i));
        }

        // should parse as e.g. {{0,1},{1,1},{1,0}}
        for (String list : lists) {
            String[] dests = list.split("\t");
            final int s = Integer.parseInt(dests[0]);
            for (int j = 1; j < dests.length; j++) {
                final int d = Integer.parseInt(dests[j]);

                // Each arc is recorded on both ends; state numbers must be below numStates or get
                // throws.
                ret.get(d).getSource().add(s);  // record all sources for state
                ret.get(s).getDest().add(d);
            }
        }
        return ret;
    }

    /**
     * Get the largest number of states in any topology of this type.
     */
    public int maxStateSize() {
        int sum = 0;

        int symbolStringSizePlus = getSymbolStrings().size() + 2;
        // Walks ids 2 to size + 1, the ids given out by addCloudFromSpecs; a missing id throws
        // NullPointerException.
        for (int i = 2; i < symbolStringSizePlus; i++) {
            List<HMMState> states = getTable().get(new HMMSymbol(i));
            if (states.size() > sum) {
                sum = states.size();
            }
        }

        return sum;
    }

    /**
     * Returns the size of the alphabet of this clouds.
     *
     * @param alph is the observation table from which the size of the alphabet can be estimated
     * @return the size of the alphabet of this clouds
     */
    public int tallyCodePoints(List<HMMObservation> alph) {
        // build list of unique code points in topology
        List<Integer> bag = new ArrayList<>();

        int nk;
        int symbolStringSizePlus = getSymbolStrings().size() + 2;
        for (int i = 2; i < symbolStringSizePlus; i++) {
            List<HMMState> states = getTable().get(new HMMSymbol(i));

            for (int j = 0; j < states.size(); j++) {
                // Without an alphabet, destination state numbers are counted as the codes; with
                // one, every cloud state adds the whole alphabet.
                if (alph == null) {
                    nk = states.get(j).getDest().size();
                } else {
                    nk = alph.size();
                }

                for (int k = 0; k < nk; k++) {
                    Integer obvCodePoint;

                    if (alph == null) {
                        obvCodePoint = states.get(j).getDest().get(k);
                    } else {
                        // take the code point of the k-th observation in alph
                        obvCodePoint = alph.get(k).codepoint;
                    }

                    // List lookup makes this quadratic in the number of distinct codes.
                    if (!bag.contains(obvCodePoint)) {
                        bag.add(obvCodePoint);
                    }
                }
            }
        }
        return bag.size();
    }

    public Map<HMMSymbol, List<HMMState>> getTable() {
        return table;
    }

    public void setTable(Map<HMMSymbol, List<HMMState>> table) {
        this.table = table;
    }

    public List<String> getSymbolStrings() {
        return symbolStrings;
    }

    public void setSymbolStrings(List<String> symbolStrings) {
        this.symbolStrings = symbolStrings;
    }

    public int getStatesNum() {
        return statesNum;
    }

    public void setStatesNum(int statesNum) {
        this.statesNum = statesNum;
    }
}
