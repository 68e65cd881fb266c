/*
 * Reads a tab-separated list of source words with priors and turns each word's HMM graph into
 * every start-to-finish cloud path. Each path's symbol ids are stored with the word's prior in a
 * DictBuilderTree. After rescoring the tree, it writes each stored id sequence as text with its
 * score. It then walks the tree depth-first with recCalc, which for each node it reaches writes
 * one best-path probability per observation to a ".forward" file, using getBest to search
 * downward. The writer and calcIndex fields are shared state, used only during that walk.
 */
package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.rlp.names.hmm.topology.HMMSymbol;
import com.dorrolia.rlp.names.hmm.topology.RegExTransformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Class takes in an Operator and can build dictionaries from it given a prior list of words.
 *
 */

public class DictionaryBuilder {
    /**
     * Added to a token id before turning it into a character, so token 2 becomes code point 50,
     * the character '2', and tokens 0 and 1 become '0' and '1'.
     */
    public static final int SKIP_ASCII_CONTROL_OFFSET = 48;
	RegExTransformer rxt;
	DictBuilderTree dbtree;
	List<HMMObservation> obs;
	HMMCloudSet clup;
	BufferedWriter writer;
	int calcIndex;
	long calcTime;
	ObsrLookupTable olk;
	StateTransProbTable tlk;
	CloudTransProbTable ctlk;
	
	public DictionaryBuilder(Operator op)
	{
		this.rxt = op.getRxt();
		this.obs = new ArrayList<HMMObservation> ();
		this.obs.addAll(op.getObvList());
		this.clup = op.getCloudset();
		this.dbtree = new DictBuilderTree();
		this.writer = null;
		this.olk = op.getObsTable();
		this.tlk = op.getTransTable();
		this.ctlk = op.getCtTable();
	}
	
	public boolean buildDictionary(String infile, String outfile) throws IOException
	{
		Logger log = Logger.getLogger("CATFISH");
		log.log(Level.INFO, "As it builds your dictionary, the Catfish hopes you feel relaxed.");
		int index = 0;
	    FileInputStream fileIn = new FileInputStream(infile);
	    InputStreamReader reader = new InputStreamReader(fileIn, StandardCharsets.UTF_8);
		try (BufferedReader br = new BufferedReader(reader)) {
		//Parse words and plug them into the tree.
		String line;
		// Skips a leading byte order mark (U+FEFF); if the first character is anything else, reset
		// pushes it back so it is read as part of the first line.
		br.mark(1);
		if (br.read() != 0xFEFF)
			br.reset();
		while ((line = br.readLine()) != null)
		{
			//Assume this is tab delimited - hard set for now
			String[] strArr = line.split("\t");
			// Each line needs at least two tab-separated fields, and the second must parse as a
			// double, or this step throws.
			String src = strArr[0];
			Double prior = Double.parseDouble(strArr[1]);
			HMMGraph graph = rxt.transformSource(src, ctlk);
			List<List<HMMCloud>> lastCalc = new ArrayList<List<HMMCloud>> ();
			List<List<HMMCloud>> answer = new ArrayList<List<HMMCloud>> ();
			List<HMMCloud> start = new ArrayList<HMMCloud> ();
			start.add(graph.getStart());
			lastCalc.add(start);
			//Calculate all paths through the graph
			do {
				List<List<HMMCloud>> calc = new ArrayList<List<HMMCloud>> (lastCalc);
				lastCalc.clear();
				for (List<HMMCloud> aC : calc)
				{
					HMMCloud last = aC.get(aC.size() - 1);
					for (int i : last.getDest())
					{
						List<HMMCloud> newAC = new ArrayList<HMMCloud> (aC);
						newAC.add(graph.getClouds()[i]);
						lastCalc.add(newAC);
					}
					if (graph.getFinish().getSource().contains(last.getIndex()))
					{
						List<HMMCloud> newAC = new ArrayList<HMMCloud> (aC);
						newAC.add(graph.getFinish());
						answer.add(newAC);
					}
				}
			} while (lastCalc.isEmpty() == false);
			//Go from clouds to dictionary entries
			for (List<HMMCloud> aC : answer)
			{
				// The id list includes the start and finish clouds' symbols. index counts paths,
				// so one input word can add several entries.
				List<Integer> newOne = new ArrayList<Integer> ();
				for (HMMCloud c : aC)
				{
					newOne.add(c.getSym().getId());
				}
				index++;
				this.dbtree.add(newOne, prior);
			}
		}
		}
		log.log(Level.INFO, "The Catfish now holds in its capable fins a dictionary of " + index + " words.\n  " +
				"Nations tremble and antelope swoon as it combines indiviual word probabilites.");
		// Must run before getStrings and the forward walk, since both read the rescored node
		// values.
		this.dbtree.rescore();
		log.log(Level.INFO, "Its task completed, the Catfish begins writing its thoughts to magnetized frisbees");
		//Write out dictionary entries
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), StandardCharsets.UTF_8))) {
			Map<List<Integer>, Double> words = this.dbtree.getStrings();
			for (Iterator<List<Integer>> it = words.keySet().iterator(); it.hasNext();)
			{
				String ustr = "";
				List<Integer> al = it.next();
				for (Integer i : al)
				{
					ustr += stringifyNodeToken(i);
				}
				bw.write(ustr + "\t" + words.get(al) + System.getProperty("line.separator"));
			}
		} 
		log.log(Level.INFO, "Using these magnetically immortalized memories, the benevolent Catfish\n" +
				"looks into the futures of all " + this.dbtree.count() + " possible scenarios.");
		this.calcIndex = 0;
		this.calcTime = System.currentTimeMillis();
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile + ".forward"), StandardCharsets.UTF_8))) {
			// recCalc writes through this field, so it is set only while the stream is open and
			// cleared afterward.
			this.writer = bw;
			recCalc("", this.dbtree.root);
			this.writer = null;
		}
		log.log(Level.INFO, "A long day's work brings much joy to the Catfish, who struggles each day for the " +
				"advancement of the marine proletariat" );
		log.log(Level.INFO, "With humility and pride, the Catfish has finished the construction " +
				"of the dictionary set after " );
		
		return true;
	}
	
	/**
	 * Returns the highest of max and each score reachable from this node. An emitting state
	 * contributes score times its begin transition times its emission of o. Taking the transition
	 * to the cloud's last state recurses into the children with val times each child's score, but
	 * only when val already beats the current best. Token 1 marks the end of a word and scores 0,
	 * and token 0 is rejected.
	 */
	public double getBest(Double max, HMMObservation o, String hist, DictBuilderTree.DBNode n, double score)
	{
		String thisNode = stringifyNodeToken(n.token);
		if (n.token == 0) {
			throw new RuntimeException("This shouldnt happen");
		} else if (n.token == 1) {
			return 0;
		}
		HMMCloud cl = new HMMCloud(new HMMSymbol(n.token), this.clup);
		double myMax = max;
		for (int i : cl.getBegin().getDest())
		{
			double val = score;
			val *= this.tlk.getProbability(cl, cl.getBegin(), cl.getStates().get(i));
			if (i < cl.getStates().size() - 1)
			{
				val *= this.olk.getProbability(cl, cl.getStates().get(i), o);
				if (val > myMax)
					myMax = val;
			}
			else //end, run a recursion to next case
			{
				if (val > myMax)
				{
					for (DictBuilderTree.DBNode node : n.children)
					{
						double kidBest = getBest(max, o, hist + thisNode, node, val * node.score);
						if (kidBest > myMax)
							myMax = kidBest;
					}
				}
			}
			
		}
		return myMax;
	}
	
	public static String stringifyNodeToken(Integer token) {
		return new String(Character.toChars(token+SKIP_ASCII_CONTROL_OFFSET));
	}
	
	/**
	 * Recurses into children that have children of their own before writing this node's line, so
	 * lines come out in post-order. A child whose only child is token 1 is not expanded; it is
	 * only counted, by two.
	 */
	public void recCalc(String hist, DictBuilderTree.DBNode node) throws IOException
	{
		String thisNode = stringifyNodeToken(node.token);
		for (DictBuilderTree.DBNode n : node.children)
		{
			if (n.children.size() > 0)
			{
				if (n.children.size() <= 1 && n.children.get(0).token == 1) // the last child must be the end of the word
				{
					this.calcIndex += 2; //Dont bother calculating stuff before the end of a word
					continue;
				}
				recCalc(hist + thisNode, n);
			}
			else
				this.calcIndex++;
			
		}
		// Line format: the node's path as characters, a tab, then one score per observation in obs
		// order, separated by spaces.
		this.writer.write(hist + thisNode + "\t");
		boolean first = true;
		for (HMMObservation o : this.obs)
		{
			if (first)
				first = false;
			else
				this.writer.write(" ");
			Double max = 0.0;
			for (DictBuilderTree.DBNode n : node.children)
			{
				double ret = getBest(max, o, hist + thisNode, n, n.score);
				if (ret > max)
				{
					max = ret;
				}
			}
			// Raises positive values below Float.MIN_VALUE up to it, so a nonzero score stays
			// nonzero if it is later read as a float.
			if (max < 1.401298464324817e-45 && max > 0.0)
				max =  1.401298464324817e-45;
			this.writer.write(String.format("%1$.8e", max));
		}
		this.writer.write(System.getProperty("line.separator"));
		// Progress is logged only when the counter lands exactly on a multiple of 10000.
		if (++this.calcIndex % 10000 == 0)
		{
			Logger.getLogger("CATFISH").log(Level.INFO, "After  the Catfish revels in its successful prediction for " + this.calcIndex + " scenarios.");
		}		
	}

}
