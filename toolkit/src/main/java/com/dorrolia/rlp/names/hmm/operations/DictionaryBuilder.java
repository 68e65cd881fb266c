/*
 * Builds a dictionary file and a forward-score file from a tab-separated list of sources, using
 * the HMM tables held by an Operator. buildDictionary turns each source into a cloud graph and
 * lists every path of clouds from start to finish. It stores each path's symbols, with the line's
 * prior, in a DictBuilderTree and then rescores the tree. The tree's words and scores go to
 * outfile. recCalc then walks the tree and, through getBest, writes the best score for each
 * observation to outfile plus ".forward". The writer field is shared state that is set only for
 * that walk.
 */
package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.operations.DictBuilderTree.DBNode;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.rlp.names.hmm.topology.RegExTransformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DictionaryBuilder {

	RegExTransformer rxt;
	DictBuilderTree dbtree;
	/**
	 * A copy of the operator's observation list; its order fixes the column order of every line in
	 * the forward file.
	 */
	List<HMMObservation> obs;
	HMMCloudSet clup;
	/**
	 * This is non-null only while buildDictionary has the forward file open, and recCalc writes
	 * through it, so recCalc fails if it is called at any other time.
	 */
	BufferedWriter writer;
	int calcIndex;
	long calcTime;
	
	ObsrLookupTable olk;
	StateTransProbTable tlk;
	CloudTransProbTable ctlk;

	public DictionaryBuilder(Operator operator) {
		this.rxt = operator.getRxt();
		this.obs = new ArrayList<HMMObservation>();
		obs.addAll(operator.getObvList());
		this.clup = operator.getCloudset();
		this.dbtree = new DictBuilderTree();
		writer = null;
		
		this.olk = operator.getObsTable();
		this.tlk = operator.getTransTable();
		this.ctlk = operator.getCtTable();
	}

	public boolean buildDictionary(String infile, String outfile) throws IOException {
		
		Logger log = Logger.getLogger("CATFISH");
		
		log.log(Level.INFO,"As it builds your dictionary, the Catfish hopes you feel relaxed.");

		FileInputStream fileIn = new FileInputStream(infile);
		InputStreamReader reader = new InputStreamReader(fileIn, StandardCharsets.UTF_8);

		int index = 0;
		try (BufferedReader br = new BufferedReader(reader)) {
			
			//handles BOM-ed utf8 files
			br.mark(1);
			// The UTF-8 decoder turns a byte order mark into the char U+FEFF. One char is read,
			// and the reader goes back to the mark unless that char was U+FEFF, so the mark never
			// reaches the first source.
			if(br.read() != 0xFEFF)
				br.reset();

			String line;
			while ((line = br.readLine()) != null) {
				
				// A line needs a source and a prior separated by a tab. A line without a tab
				// throws ArrayIndexOutOfBoundsException and a non-numeric prior throws
				// NumberFormatException, either of which ends the build.
				String[] strArr = line.split("\t");
				String src = strArr[0];
				double prior = Double.parseDouble(strArr[1]);
				
				HMMGraph graph = rxt.transformSource(src, ctlk);

				
				List<List<HMMCloud>> lastCalc = new ArrayList<List<HMMCloud>>();
				List<List<HMMCloud>> answer = new ArrayList<List<HMMCloud>>();
				List<HMMCloud> start = new ArrayList<HMMCloud>();
				start.add(graph.getStart());
				lastCalc.add(start);
				// Each round extends every partial path by one destination cloud, and a path whose
				// last cloud feeds the finish is also completed into answer. For example, with
				// start->A, A->B, and A and B both feeding the finish, this yields
				// [start,A,finish] and then [start,A,B,finish].
				do {
					List<List<HMMCloud>> calc = new ArrayList<List<HMMCloud>>(lastCalc);
					lastCalc.clear();
					for(List<HMMCloud> aC: calc) {
						HMMCloud last = aC.get(aC.size()-1);
						for(Integer i:last.getDest()) {
							List<HMMCloud> newAC = new ArrayList<HMMCloud>(aC);
							newAC.add(graph.getClouds()[i]);
							lastCalc.add(newAC);
						}
						if(graph.getFinish().getSource().contains(last.getIndex())) {
							List<HMMCloud> newAC = new ArrayList<HMMCloud>(aC);
							newAC.add(graph.getFinish());
							answer.add(newAC);
						}
					}
				}while (lastCalc.size() != 0);
				
				
				// Each completed path becomes one word of cloud symbols, with start and finish
				// included, and carries its line's prior. index counts these words, not input
				// lines.
				for(List<HMMCloud> aC : answer) {
					List<Integer> newOne = new ArrayList<Integer>();
					for(HMMCloud c : aC)
						newOne.add(c.getSym());
					
					dbtree.add(newOne, prior);
					index++;
				}
			}
		}
		log.log(Level.INFO,"The Catfish now holds in its capable fins a dictionary of " + index + " words.\n  Nations tremble and antelope swoon as it combines indiviual word probabilites.");
		// This must run after every word has been added and before getStrings and recCalc read the
		// scores.
		dbtree.rescore();
		log.log(Level.INFO,"Its task completed, the Catfish begins writing its thoughts to magnetized frisbees");
		
		//write dictionary
		
		try (Writer bw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(outfile), StandardCharsets.UTF_8))) {
			Map<List<Integer>,Double> words = dbtree.getStrings();
			for(List<Integer> al : words.keySet()){
				String ustr = "";
				for(Integer i:al)
					ustr += stringifyNodeToken(i);
				bw.write(ustr + "\t" + words.get(al) + System.lineSeparator());
			}
		}
		//write forward scores
		log.log(Level.INFO,"Using these magnetically immortalized memories, the benevolent Catfish\nlooks into the futures of all " + dbtree.count() + " possible scenarios.");
		calcIndex = 0;
		calcTime = System.currentTimeMillis();
		
		// Starting at the root with an empty history makes each line's key the chain of
		// stringified tokens from the root down.
		try (BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(outfile + ".forward"), StandardCharsets.UTF_8))) {
			this.writer = bw;
			recCalc("", dbtree.root);
			
			writer = null;
		}
		log.log(Level.INFO,"A long day's work brings much joy to the Catfish, who struggles each day for the advancement of the marine proletariat");
		
		log.log(Level.INFO,"With humility and pride, the Catfish has finished the construction of the dictionary set after ");
		
		return true;
	}

	/**
	 * Returns the best product of path score, transition and emission of o, taken at the first
	 * emitting state reachable from this node. Entering the last (end) state continues into the
	 * children with the value times each child's own score, but only while the value beats myMax.
	 */
	public double getBest(Double max, HMMObservation o, String hist, DBNode n, double score) {
		String thisNode = stringifyNodeToken(n.token);

		if(n.token == HMMGraph.INDEX_START_CLOUD)//should never occur
			throw new RuntimeException("This shouldnt happen");

		if(n.token == HMMGraph.INDEX_END_CLOUD)
			return 0;
		
		HMMCloud cl = new HMMCloud(n.token,clup);
		
		// Because myMax starts at the caller's max, a result that does not beat it comes back
		// unchanged.
		double myMax = max;
		for(int i : cl.getBegin().getDest()) {
			double val = score;
			val *= this.tlk.getProbability(cl, cl.getBegin(), cl.getStates().get(i));
			// Every state except the last one emits, so the score times the transition times the
			// emission of o becomes a candidate.
			if(i < cl.getStates().size()-1) {
				val *= this.olk.getProbability(cl, cl.getStates().get(i), o);
				if(val > myMax)
					myMax = val;
			}else {
				// The last state leaves the cloud. Children are searched only if that value beats
				// the best so far. Each child starts from val times its own score and uses the
				// caller's max, not myMax, as its floor.
				if(val > myMax) {
					for(DBNode node : n.children) {
						double kidBest = getBest(max, o, hist + thisNode, node, val * node.score);
						if(kidBest > myMax)
							myMax = kidBest;
					}
				}
			}
		}
		
		return myMax;
	}
	
	public static final int SKIP_ASCII_CONTROL_OFFSET = 48;
	
	public static String stringifyNodeToken(Integer token) {
		// Shifts the token by 48 and converts the code point, so token 0 gives "0" and token 17
		// gives "A".
		return new String(Character.toChars(token + SKIP_ASCII_CONTROL_OFFSET));
	}

	/**
	 * Post-order: descendants' lines are written before this node's line. A child that is a leaf,
	 * or whose only child has token INDEX_END_CLOUD, is not visited and only advances calcIndex.
	 */
	public void recCalc(String hist, DBNode node) throws IOException {
		String thisNode = stringifyNodeToken(node.token);
		for(DBNode n:node.children) {
			// A leaf child counts once, and a child whose only child is the end cloud counts
			// twice; neither gets its own line. Any other child is written recursively first.
			if(n.children.isEmpty()) {
				calcIndex++;
			}else if(n.children.size() <= 1 && n.children.get(0).token == HMMGraph.INDEX_END_CLOUD) {
				calcIndex+=2;
			}else {
				recCalc(hist + thisNode, n);
			}
		}
		
		//do the work here
		writer.write(hist + thisNode + "\t");
		
		boolean first = true;
		for(HMMObservation o : obs) {
			if(first)
				first = false;
			else
				writer.write(" ");
			
			double max = 0;
			// max carries the best score so far and serves as the pruning floor for each later
			// child.
			for(DBNode n:node.children) {
				double ret = getBest(max, o, hist + thisNode, n, n.score);
				if(ret > max)
					max = ret;
				
			}
			//cast down to float
			if(max < Float.MIN_VALUE && max > 0) {
				max = Float.MIN_VALUE;
			}
			writer.write(String.format("%1$.8e",max));
		}
		
		writer.write(System.lineSeparator());
		calcIndex++;
		// The log fires only when the count lands exactly on a multiple of 10000.
		if(calcIndex % 10000 == 0){	
			Logger.getLogger("CATFISH").log(Level.INFO, "After "
					+ " the Catfish revels in its successful prediction for " + calcIndex + " scenarios.");
		}
	}
}
