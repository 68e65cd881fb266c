/*
 * Turns name strings into HMM inputs. Target strings become lists of observations over an alphabet
 * extended with one code point per observation regex. Source strings become an HMMGraph of clouds,
 * one per regex match, chained where one match ends and the next begins. Source regexes are fixed
 * at construction, while observation regexes must be added through addObsRXs before
 * transformTarget can mark them. Both graph builders end by calling fire with the given transition
 * table.
 */
package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

public class RegExTransformer {
    /**
     * Kept in the order addObsRXs received them; transformTarget applies them in this order, so
     * each one sees text already rewritten by the earlier ones.
     */
    List<ObsRX>obsRXs;
    List<RXObj>regexes;
    HMMCloudSet clup;
    public RegExTransformer(String[] regexSpecs, HMMCloudSet clup) {
        this.clup = clup;
        regexes = new ArrayList<>();
        obsRXs = new ArrayList<>();
        // Regex symbols are numbered from SPECIAL_CLOUD_NUM in spec order. makeFullyConnectedGraph
        // relies on the same range, SPECIAL_CLOUD_NUM to regexes.size()+1.
        int index = HMMGraph.SPECIAL_CLOUD_NUM;
        for(String line:regexSpecs){
          // Only the text before the first tab is the pattern; later tab fields are ignored.
          String regexSpec = line.split("\t")[0];
          regexes.add(new RXObj(regexSpec, index++));
        }
    }

    public RXObj getRxForDebug(int i) {
        return regexes.get(i);
    }

    @Getter
    @Setter
    public static class ObsRX {
        private String regex;
        private int captureGroup;
        private String symbol;
        private String cp;
        private Pattern pat;

        /**
         * cp is the code point string that stands for a match in rewritten target text;
         * captureGroup is 1 if the pattern has any group, else 0.
         */
        public ObsRX(String regex, String symbol, int cp) {
            setSymbol(symbol);
            setCp(new String(Character.toChars(cp)));
            setRegex(regex);
            setPat(Pattern.compile(regex));
            Matcher m = matcher(regex);
            if(m.groupCount() > 0) {
                setCaptureGroup(1);
            }
            else setCaptureGroup(0);
        }
        public Matcher matcher(String s) {
            Matcher m = getPat().matcher(s);
            // With transparent, non-anchoring bounds, lookarounds can see text outside a set
            // region, and ^ and $ do not match at the region edges.
            m.useAnchoringBounds(false);
            m.useTransparentBounds(true);
            return m;
        }
    }
    @Getter
    @Setter
    public static class RXObj{
        private String regex;
        private int captureGroup;
        private int sym;
        private Pattern pat;

        public RXObj(String strValue, int aSym ) {
            setRegex(strValue);
            setSym(aSym);
            setPat(Pattern.compile(getRegex()));
            Matcher m = matcher(strValue);
            if(m.groupCount() > 0) {
                setCaptureGroup(1);
            }
            else setCaptureGroup(0);
        }
        public Matcher matcher(String s) {
            Matcher m = getPat().matcher(s);
            m.useAnchoringBounds(false);
            m.useTransparentBounds(true);
            return m;
        }
    }
    /**
     * Each pair is symbol then regex. New code points start just above the largest one in alph: if
     * alph tops out at 0x7A, the first regex gets 0x7B. alph is extended in place with the next
     * table index.
     */
    public void addObsRXs(List<String[]> regexes, List<HMMObservation> alph) {
        int minCP = 1000000;
        int maxCP = 0;
        for (HMMObservation o :
                alph) {
            maxCP = Math.max(maxCP, o.codepoint);
            minCP = Math.min(minCP, o.codepoint);
        }

        int codePointForThis;
        for (String[] rxData :
                regexes) {
            codePointForThis = ++maxCP;
            ObsRX obsRX = new ObsRX(rxData[1], rxData[0], codePointForThis);
            obsRXs.add(obsRX);
            alph.add(new HMMObservation(codePointForThis, alph.size()) );
        }
        int len = obsRXs.size();
        // A capturing regex may not come before a non-capturing one with the same symbol; the
        // reverse order is accepted.
        for (int i = 0 ; i < len; i++){
            ObsRX obsRxI = obsRXs.get(i);
            if(obsRxI.getCaptureGroup() > 0){
                for(int j = i +1 ; j < len ; j++) {
                    ObsRX obsRxJ = obsRXs.get(j);
                    if(obsRxJ.getCaptureGroup() < 1 && obsRxI.getSymbol().equals(obsRxJ.getSymbol())) {
                        throw new RuntimeException("capturegroup before non-capturegroup for same symbol");
                    }
                }
            }
        }
    }

    public List<HMMObservation> transformTarget(String s, List<HMMObservation> alph) {
        for (ObsRX obsRX :
                obsRXs) {
            Matcher m = obsRX.matcher(s);
            // With a group, the whole match is replaced by the code point.
            if(m.groupCount() > 0) {
                assert  m.groupCount() == 1;
                s = m.replaceAll(obsRX.getCp());
            }
            else {
                // Without a group, the code point is inserted before each match and the matched
                // text is kept. Match offsets refer to the original string, so findNum adds one
                // for each insert already made. For example, s "ab" with regex "b" becomes "a",
                // then the code point, then "b".
                int findNum = 0;
                while(m.find()) {
                    s = s.substring(0,m.start()+findNum) + obsRX.getCp() +  s.substring(m.start() + findNum) ;
                    findNum = findNum+1;
                }
            }
        }
        List<HMMObservation> ret = new ArrayList<>();

        int stringPos = 0;
        // Each char whose code point is in alph becomes a fresh observation copy; other chars are
        // dropped, and stringPos counts only the kept ones.
        for (int i = 0;  i < s.length(); i++){
            for (HMMObservation o :
                    alph) {
                if (o.codepoint  == s.codePointAt(i)) {
                    HMMObservation newObs = new HMMObservation(o.codepoint, o.tableIndex);
                    newObs.stringPos = stringPos++;
                    ret.add(newObs);
                    break;
                }
            }

        }
        return ret;
    }

    public HMMGraph transformSource(String s, CloudTransProbTable ctTable) {
        HMMGraph graph = new HMMGraph();
        // starts[i] and ends[i] hold the clouds whose span begins or ends at string position i,
        // for i from 0 to s.length().
        List<List<HMMCloud>> starts = new ArrayList<>();
        List<List<HMMCloud>> ends = new ArrayList<>();
        HMMCloud other;
        for (int i = 0; i < s.length() + 1; i++){
            starts.add(i,new ArrayList<>());
            ends.add(i,new ArrayList<>());
        }
        for (RXObj regex :
                regexes) {
            int sym = regex.getSym();
            Matcher m = regex.matcher(s);
            while (m.find()) {
                HMMCloud yetAnother;
                boolean breakFlag = false;
                HMMCloud newCloud = new HMMCloud(sym, clup);
                newCloud.setStringSpacePos(m.end());
                // The span is capture group 1 if the regex has one, else the whole match. A match
                // is skipped if a cloud with the same symbol already starts and ends at the same
                // positions.
                for (Iterator<HMMCloud> it = starts.get(m.start(regex.getCaptureGroup())).iterator(); it.hasNext(); ) {
                    other = it.next();
                    if (other.getSym() == sym) {
                        for (Iterator<HMMCloud> yetit = ends.get(m.end(regex.getCaptureGroup())).iterator(); yetit.hasNext(); ) {
                            yetAnother = yetit.next();
                            if (other.equals(yetAnother)) {
                                breakFlag = true;
                                break;
                            }
                        }
                    }
                    if (breakFlag) break;
                }
                if (!breakFlag){
                    starts.get(m.start(regex.getCaptureGroup())).add(newCloud);
                    ends.get(m.end(regex.getCaptureGroup())).add(newCloud);
                    // Restarting the search at the span end lets the next match reuse text that
                    // followed the group, such as trailing context.
                    m.region(m.end(regex.getCaptureGroup()),m.regionEnd());
                }
            }
        }
        // Indices count up as clouds are added: first the clouds starting at 0, which hang off the
        // start node, then the rest by start position.
        int index = 0;
        for (HMMCloud cloud :
                starts.get(0)) {
            graph.getCloudsInProgress().add(cloud);
            cloud.setIndex(index);
            graph.getStart().getDest().add(index++);
        }
        for (int i = 1; i < starts.size(); i++){
            for (HMMCloud cur :
                    starts.get(i)){
                graph.getCloudsInProgress().add(cur);
                cur.setIndex(index);
                // Every cloud ending at i links to every cloud starting at i. For s "ab" with
                // cloud A on "a" and cloud B on "b", A gets index 0 and B gets 1. A's dest then
                // gains 1, and B's source gains 0.
                for (HMMCloud last:
                        ends.get(i)) {
                    last.getDest().add(index);
                    cur.getSource().add(last.getIndex());
                }
                index++;
            }
        }
        // Only clouds that end at the end of the string reach the finish node.
        for (HMMCloud cloud :
                ends.get(starts.size()-1)) {
            graph.getFinish().getSource().add(cloud.getIndex());

        }
        graph.fire(ctTable);
        return graph;
    }

    /**
     * Makes one cloud per source regex symbol and links every cloud to every cloud, itself
     * included, plus from start and to finish. With 2 regexes that gives 4 cloud-to-cloud edges.
     */
    public HMMGraph makeFullyConnectedGraph(CloudTransProbTable ctTable){
        HMMGraph graph = new HMMGraph();
        int stopIndex = regexes.size()+HMMGraph.SPECIAL_CLOUD_NUM;
        for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < stopIndex; i++){
            graph.getCloudsInProgress().add(new HMMCloud(i, clup));
        }
        int graphCloudsSize = graph.getCloudsInProgress().size();
        for(int i=0; i<graphCloudsSize; i++){
            for(int j = 0; j<graphCloudsSize; j++ ){
                graph.getCloudsInProgress().get(i).getDest().add(j);
                graph.getCloudsInProgress().get(j).getSource().add(i);
            }
            graph.getStart().getDest().add(i);
            graph.getFinish().getSource().add(i);
        }
        graph.fire(ctTable);

        return graph;
    }

}
