/*
 * Turns strings into HMM inputs by means of regular expressions. On the source side, each spec
 * becomes an RXObj with its own HMMSymbol. transformSource finds every match in a string, turns
 * the matches into HMMClouds indexed by start and end offset, and links clouds that meet end to
 * start into an HMMGraph. On the target side, addObsRXs registers observation regexes, gives each
 * a fresh codepoint and grows the alphabet; transformTarget then inserts those marker codepoints
 * into a string and maps its characters onto alphabet observations. addObsRXs must therefore run
 * before transformTarget for its regexes to take effect.
 */
package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExTransformer {
	List<ObsRX> obsRXs;
	List<RXObj> regexes;
	HMMCloudSet clup;

	public RegExTransformer(String[] regexSpecs, HMMCloudSet clup) {
		this.clup = clup;

		regexes = new ArrayList<RXObj>();
		obsRXs = new ArrayList<ObsRX>();

		// Symbol numbers start at 2. makeFullyConnectedGraph builds symbols over the same range, 2
		// to regexes.size()+1, so the two stay in step.
		int index = 2;
		for (String line : regexSpecs) {
			// Only the text before the first tab is used as the regex; a line with no tab is used
			// whole.
			String regexSpec = line.split("\t")[0];
			
			regexes.add(new RXObj(regexSpec, new HMMSymbol(index++)));
		}

	}

	public RXObj getRxForDebug(int i) {
		return regexes.get(i);
	}

	public class RXObj {
		public RXObj(String strValue, HMMSymbol aSym) {

			setRegex(strValue);
			setSym(aSym);

			setPat(Pattern.compile(getRegex()));
			// groupCount depends only on the pattern, not on the string given to the matcher. Any
			// regex with at least one group is located by group 1, and any other regex by group 0,
			// the whole match.
			Matcher m = matcher(strValue);
			if (m.groupCount() > 0) {
				setCaptureGroup(1);
			} else {
				setCaptureGroup(0);
			}
		}

		public Matcher matcher(String s) {
			Matcher m = getPat().matcher(s);
			// Non-anchoring bounds keep ^ and $ from matching at the edges of a narrowed region,
			// and transparent bounds let lookarounds see text outside it. Both matter once
			// transformSource moves the region.
			m.useAnchoringBounds(false);
			m.useTransparentBounds(true);
			return m;
		}

		private String regex;
		private int captureGroup;
		private HMMSymbol sym;
		private Pattern pat;

		public String getRegex() {
			return regex;
		}

		public void setRegex(String regex) {
			this.regex = regex;
		}

		public int getCaptureGroup() {
			return captureGroup;
		}

		public void setCaptureGroup(int captureGroup) {
			this.captureGroup = captureGroup;
		}

		public HMMSymbol getSym() {
			return sym;
		}

		public void setSym(HMMSymbol sym) {
			this.sym = sym;
		}

		public Pattern getPat() {
			return pat;
		}

		public void setPat(Pattern pat) {
			this.pat = pat;
		}

	}

	public void addObsRXs(List<String[]> regexes, List<HMMObservation> alph) {
		int minCP = 1000000;
		int maxCP = 0;
		for (HMMObservation o : alph) {
			maxCP = Math.max(maxCP, o.codepoint);
			minCP = Math.min(minCP, o.codepoint);
		}

		for (String[] rxData : regexes) {
			// Each regex gets a codepoint one above the current maximum; for an alphabet whose top
			// codepoint is 122, the first regex gets 123 and the second 124. The new observation's
			// table index is alph.size() before the add, so it equals its position in the caller's
			// list, which this method extends.
			int codePointForThis = ++maxCP;
			// Each entry holds the symbol in element 0 and the regex in element 1.
			ObsRX obsRX = new ObsRX(rxData[1], rxData[0], codePointForThis);
			obsRXs.add(obsRX);
			alph.add(new HMMObservation(codePointForThis, alph.size()));
		}

		// check the ordering of capture-group and non-capture-group regexes
		// for the same symbol
		int len = obsRXs.size();
		// Every pair i<j is checked, so for any one symbol, regexes without a capture group must
		// be listed before those with one.
		for (int i = 0; i < len; i++) {
			ObsRX obsRxI = obsRXs.get(i);
			// The inner test reads obsRxJ, so a later non-capture-group regex for the same symbol
			// throws the exception.
			if (obsRxI.getCaptureGroup() > 0) {
				for (int j = i + 1; j < len; j++) {
					ObsRX obsRxJ = obsRXs.get(j);
					if (obsRxJ.getCaptureGroup() < 1
							&& obsRxI.getSymbol().equals(obsRxJ.getSymbol())) {
						throw new RuntimeException(
								"capturegroup before non-capturegroup for same symbol");
					}
				}
			}
		}
	}

	public class ObsRX {
		private String regex;
		private int captureGroup;
		private String symbol;
		private String cp;
		private Pattern pat;

		public ObsRX(String regex, String symbol, int cp) {
			setSymbol(symbol);
			// Character.toChars yields one char for a BMP codepoint and a surrogate pair above it;
			// the string is used as the marker text.
			setCp(new String(Character.toChars(cp)));
			setRegex(regex);

			setPat(Pattern.compile(regex));
			Matcher m = matcher(regex);
			if (m.groupCount() > 0) {
				setCaptureGroup(1);
			} else {
				setCaptureGroup(0);
			}
		}

		public Matcher matcher(String s) {
			Matcher m = getPat().matcher(s);
			m.useAnchoringBounds(false);
			m.useTransparentBounds(true);
			return m;
		}

		public String getRegex() {
			return regex;
		}

		public void setRegex(String regex) {
			this.regex = regex;
		}

		public int getCaptureGroup() {
			return captureGroup;
		}

		public void setCaptureGroup(int captureGroup) {
			this.captureGroup = captureGroup;
		}

		public String getSymbol() {
			return symbol;
		}

		public void setSymbol(String symbol) {
			this.symbol = symbol;
		}

		public String getCp() {
			return cp;
		}

		public void setCp(String cp) {
			this.cp = cp;
		}

		public Pattern getPat() {
			return pat;
		}

		public void setPat(Pattern pat) {
			this.pat = pat;
		}

	}

	public List<HMMObservation> transformTarget(String s,
			List<HMMObservation> alph) {

		for (ObsRX obsRX : obsRXs) {
			Matcher m = obsRX.matcher(s);

			// deal with 1 capture group only
			if (m.groupCount() > 0) {
				assert (m.groupCount() == 1);
				// replaceAll replaces the whole match, not just the group, with the marker.
				s = m.replaceAll(obsRX.getCp());
			} else { // no capture groups in regex

				// Here the marker is inserted before each match and the matched text is kept. The
				// matcher still reads the string as it was before any insertion, so findNum shifts
				// each start past the markers already added: matches at 2 and 5 insert at 2 and 6.
				int findNum = 0;
				while (m.find()) {
					s = s.substring(0, m.start() + findNum) + obsRX.getCp()
							+ s.substring(m.start() + findNum);
					findNum++;

				}
			}
		}
		
		List<HMMObservation> ret = new ArrayList<HMMObservation>();

		int stringPos = 0;

		// linear search. could make efficient later.
		//TODO: if we ever want to allow additional letters to be included in the model,
		//we'll have to deal with out-of-vocabulary characters.
		for(int i = 0; i < s.length(); i++)
		{
			// A character with no alphabet entry is dropped, so stringPos is the index in the
			// returned list, not the offset in s.
			for (HMMObservation o : alph) {
				if (o.codepoint == s.codePointAt(i)) {
					// Copied so that stringPos can be set for each occurrence without changing the
					// shared alphabet entry.
					HMMObservation newObs = new HMMObservation(o.codepoint, o.tableIndex);
					newObs.stringPos = stringPos++;
					ret.add(newObs);
					
					// found a token, so keep trying to match the target string
					break;
				}
			}
		}

		return ret;

	}
	public HMMGraph transformSource(String s, CloudTransProbTable ctTable) {
		HMMGraph graph = new HMMGraph();
		//find all regex matches at once

		List<List<HMMCloud>> starts = new ArrayList<List<HMMCloud>>();
		List<List<HMMCloud>> ends = new ArrayList<List<HMMCloud>>();
		
		//accounting data structures to avoid building two of any symbol on top of another
		for (int i = 0; i < s.length() + 1; i++) {
			starts.add(i, new ArrayList<HMMCloud>());
			ends.add(i, new ArrayList<HMMCloud>());
		}

		for (RXObj regex : regexes) {
			HMMSymbol sym = regex.getSym();

			Matcher m = regex.matcher(s);

			while (m.find()) {

				boolean breakFlag = false;
				HMMCloud newCloud = new HMMCloud(sym, clup);
				// The stored position is the end of the whole match, even when the capture group
				// ends earlier.
				newCloud.setStringSpacePos(m.end());
				
				// A match is dropped when a cloud of the same symbol already starts at this group
				// start and equals one of the clouds ending at this group end.
				for (HMMCloud other : starts
						.get(m.start(regex.getCaptureGroup()))) {
					if (other.getSym().equals(sym)) {
						for (HMMCloud yetAnother : ends.get(m.end(regex.getCaptureGroup()))) {
							if (other.equals(yetAnother)) {
								breakFlag = true;
								break;
							}
						}
						if (breakFlag) {
							break;
						}
					}
				}

				if (!breakFlag) {
					starts.get(m.start(regex.getCaptureGroup())).add(newCloud);
					ends.get(m.end(regex.getCaptureGroup())).add(newCloud);
					// After a kept match, searching resumes at the group's end. For a
					// capture-group regex this can be before the end of the match, so trailing
					// context may be matched again. A dropped match leaves the region alone, and
					// find goes on past it.
					m.region(m.end(regex.getCaptureGroup()), m.regionEnd());
				}
			}
		}

		// Indices follow start offset, clouds starting at 0 first, so each index equals the
		// cloud's position in getCloudsInProgress.
		int index = 0;
		//create initial state
		for (HMMCloud cloud : starts.get(0)) {

			graph.getCloudsInProgress().add(cloud);
			cloud.setIndex(index);
			graph.getStart().getDest().add(index++);
		}


		//create medial states and connect
		for (int i = 1; i < starts.size(); i++) {

			for (HMMCloud cur : starts.get(i)) {
				graph.getCloudsInProgress().add(cur);
				cur.setIndex(index);

				// set up incoming edges for the current node
				for (HMMCloud last : ends.get(i)) {
					last.getDest().add(index);
					cur.getSource().add(last.getIndex());
				}
				index++;

			}
		}

		//connect final state
		for (HMMCloud cloud : ends.get(starts.size() - 1)) {
			graph.getFinish().getSource().add(cloud.getIndex());
		}
		
		// fire is called only after every edge has been set.
		graph.fire(ctTable);
		
		return graph;

	}

	public HMMGraph makeFullyConnectedGraph(CloudTransProbTable ctTable) {
		HMMGraph graph = new HMMGraph();

		// One cloud is made per regex symbol. Each cloud links to every cloud, itself included,
		// and is linked from start and to finish; three regexes give nine cloud-to-cloud edges.
		int stopIndex = regexes.size() + 2;
		for (int i = 2; i < stopIndex; i++) {
			graph.getCloudsInProgress().add(new HMMCloud(new HMMSymbol(i), clup));
		}
		
		for (int i = 0, graphCloudsSize = graph.getCloudsInProgress().size(); i < graphCloudsSize; i++) {
			for (int j = 0; j < graphCloudsSize; j++) {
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
