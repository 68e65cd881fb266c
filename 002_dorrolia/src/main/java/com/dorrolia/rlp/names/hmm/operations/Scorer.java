package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.names.internal.DoubleMatrix;
import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.probability.AlphaMatrix;
import com.dorrolia.rlp.names.hmm.probability.Flat3DArray;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.rlp.names.hmm.topology.RegExTransformer;

import java.util.List;

/**
 * 
 * Class calculates and stores the Probabilites of a string being associated with another string, where the two strings
 * passed do not have to be on the word list that the model was trained with.  Constructing a scorer with a path depth 
 * causes the class to pre-calculate all possible transitions up to the max depth. 
 *
 */
public class Scorer
{
	
	/**
	 * Holds the transformer taken from the operator, used to turn source and target strings into
	 * graphs and observations.
	 */
	RegExTransformer rxt;
	HMMGraph fullgraph;
	DoubleMatrix bestPaths;
	Operator operator;
	int depth;

    /**
     * Pre-calculate the cloud path probabilities of a graph up to the given depth.
     * @param maxPaths maximum edits we are interested in
     * @param operator model
     * @param fullgraph our constructed HMM graph
     */

	public Scorer(int maxPaths, Operator operator, HMMGraph fullgraph)
	{
		super();
		this.operator = operator;
		this.depth = maxPaths;
		this.rxt = operator.getRxt();
		this.fullgraph = fullgraph;
		
		int cloudsSize = fullgraph.getClouds().length;
		HMMCloud[] clouds = fullgraph.getClouds();

		// Index cloudsSize stands for the graph start and cloudsSize + 1 for the finish; the third
		// axis is the number of clouds skipped, from 0 to maxPaths.
		Flat3DArray bpTMP = new Flat3DArray(cloudsSize + 2, cloudsSize + 2, maxPaths + 1);
		
		//Plug in observations from start
		for (int i : fullgraph.getStart().getDest())
		{
			// Leaving the start is split evenly; with four destination clouds each gets 0.25 at
			// depth 0.
			bpTMP.set(cloudsSize, i, 0, 1.0 / fullgraph.getStart().getDest().size());
		}
		//Plug in observations to finish
		for (int i : fullgraph.getFinish().getSource())
		{
			// Entering the finish is likewise split evenly among its source clouds.
			bpTMP.set(i, cloudsSize + 1,  0, 1.0 / fullgraph.getFinish().getSource().size());
		}
		//Plug in direct movements
		for (int i = 0; i < cloudsSize; i++)
		{
			for (int j = 0; j < cloudsSize; j++)
			{
				HMMCloud cl = clouds[i];
				if (cl.getDest().contains(j))
				{
					bpTMP.set(i, j, 0,  fullgraph.getCloudTransProbability(i, j));
				}
			}
		}
		//Skip seeing observation
		for (int d = 0; d < maxPaths; d++)
		{
			for (int k = 0; k < cloudsSize; k++)
			{
				//Get the probability that we will start and end at this cloud
				double fromStart = bpTMP.get(cloudsSize, k, d);
				double toEnd = bpTMP.get(k, cloudsSize + 1, d);
				//Get the probability that we will skip this cloud altogether
				HMMCloud clK = clouds[k];
				double skipK = operator.getTransTable().getProbability(clK, clK.getBegin(), clK.getEnd());
				//Run through each path that contains this cloud
				for (HMMCloud cl : clouds)
				{
					//Get the probability of getting to the cloud
					double preTrans = fullgraph.getCloudTransProbability(k, cl.getIndex());
					//Get the probability of leaving the cloud
					double postTrans = fullgraph.getCloudTransProbability(cl.getIndex(), k);
					//Add the probability that we can skip this cloud to the score of the paths
					//If we can start here, fall into the cloud then skip the cloud then escape the cloud and reach the end
					//This is sufficient to calculate each path uniquely - assuming you can get from start to finish without hitting a cloud twice   
					bpTMP.set(cloudsSize, cl.getIndex(), d + 1, bpTMP.get(cloudsSize, cl.getIndex(), d + 1) + fromStart*preTrans*skipK);
					bpTMP.set(cl.getIndex(), cloudsSize + 1, d + 1, bpTMP.get(cl.getIndex(), cloudsSize + 1, d + 1) + toEnd*postTrans*skipK);
					//Run through each cloud combination such that we can move from cloud1 to k to cloud2
					
					for (HMMCloud cl2 : clouds)
					{
						//Add the probability of moving from cloud1 to k to cloud2 while skipping k
						bpTMP.set(cl.getIndex(), cl2.getIndex(), d + 1, bpTMP.get(cl.getIndex(), cl2.getIndex(), d + 1) + postTrans*skipK*fullgraph.getCloudTransProbability(k, cl2.getIndex()));
					}
				}
			}
		}
		
		//Sum the number of paths up to depth d to calculate the total probability of this cloud path
		bestPaths = new DoubleMatrix(cloudsSize + 2, cloudsSize + 2);
		// Sums all depths into one matrix, so a score through bestPaths covers every path that
		// skips up to maxPaths clouds. Negative entries are left out of the sum.
		for (int i = 0; i < bpTMP.d1(); i++)
		{
			for (int j = 0; j < bpTMP.d2(); j++)
			{
				double sum = 0;
				for (int d = 0; d < maxPaths + 1; d++)
				{
					double val = bpTMP.get(i,j,d);
					if (val > 0) {
						sum += val;
					}
				}
				bestPaths.set(i, j, sum);
			}
		}
		
	}

    /**
     * Get an alpha matrix between a graph and a target string.
     * @param graph graph state
     * @param target target string
     * @return alpha matrix
     */
	public AlphaMatrix computeAlphaMatrix(HMMGraph graph, String target)
	{
		List<HMMObservation> targVec = rxt.transformTarget(target, this.operator.getObvList());
		return computeAlphaMatrix(graph, targVec);
	}

    /**
     * Compute an alpha matrix based on a HMM graph and a target string.
     * @param graph graph
     * @param targVec target string
     * @return alpha matrix
     */
	public AlphaMatrix computeAlphaMatrix(HMMGraph graph, List<HMMObservation> targVec)
	{
		return new AlphaMatrix(graph, targVec, operator.getObsTable(), operator.getTransTable());
	}
	
	/**
	 * Get the probability of deleting some letters, switching a few, and adding others to turn source into target.
	 * If you are looking at a Sequence Labeling task, this is what you are interested in,
	 * a forward looking probability
	 * 
	 * @param source String to change into target
	 * @param target Result string after some movements of the source
	 * @return double - probability that some path will exist to a transform source into target
	 */
	public double getFullConstrained(String source, String target) {
		HMMGraph graph = rxt.transformSource(source, operator.getCtTable());
		return this.getFullConstrained(graph, target);
	}

	public double getFullConstrained(HMMGraph graph, String target) {
		AlphaMatrix alphas = computeAlphaMatrix(graph, target);
		return alphas.getTotalProbToFinalCloud();
	}

	public double getFullConstrained(HMMGraph graph, List<HMMObservation> targVec) {
		AlphaMatrix alphas = computeAlphaMatrix(graph, targVec);
		return alphas.getTotalProbToFinalCloud();
	}

    /**
     * Get the probability of the source word becoming the target word by moving some letters around.
     * Should be used to train the model.
     *
     * @param source String to change into target
     * @param target Result string after some movements of the source
     * @return double - probability that some path will exist between source and target
     */
	public double getConstrainedConstrained(String source, String target) {
		
		// The source word's graph gets its own Scorer, so its skip tables are rebuilt on every
		// call.
		Scorer subScorer = new Scorer(this.depth, this.operator, rxt.transformSource(source, this.operator.getCtTable()));
		return subScorer.getUnconstrained(target);
	}

    /**
     * Get the probability of a term given the prior. State needed: depth and bestPath need to be already filled.
     *
     * @param target Destination string
     * @return double - probability of observing the target sequence
     */
    
	public double getUnconstrained(String target) {
		List<HMMObservation> targVec = rxt.transformTarget(target, this.operator.getObvList());
		// Rows are the number of observations consumed, 0 up to the target length; columns are the
		// states of the full graph.
		DoubleMatrix data = new DoubleMatrix(targVec.size() + 1, fullgraph.numStates());
		for (int i : fullgraph.getStart().getDest())
		{
			if (bestPaths.get(fullgraph.getClouds().length, i) > 0)
				data.set(0, fullgraph.getStartIndex(i), bestPaths.get(fullgraph.getClouds().length, i));		
		}
		for (int o = 0; o < targVec.size(); o++)
		{
			HMMObservation obs = targVec.get(o);
			for (HMMCloud cl : fullgraph.getClouds())
			{
				int startIndex = fullgraph.getStartIndex(cl.getIndex());
				double sumForEnd = 0.0;
				// Only inner states are filled; index 0 is a cloud's begin state and the last
				// index is its end state.
				for (int i = 1; i < cl.getStates().size() - 1; i++)
				{
					HMMState st = cl.getStates().get(i);
					for (int j : st.getSource())
					{
						//TODO add storage for cloud matrices (does this make sense?)
						double val = data.get(o, startIndex + j);
						val *= operator.getTransTable().getProbability(cl, cl.getStates().get(j), st);
						val *= operator.getObsTable().getProbability(cl, st, obs);
						
						if (val > 0)
							data.set(o + 1, startIndex + i, data.get(o + 1, startIndex + i) + val);
					}
					sumForEnd += data.get(o + 1, startIndex + i) * operator.getTransTable().getProbability(cl, st, cl.getEnd());
				}
				int endIndex = fullgraph.getEndIndex(cl.getIndex());
				if (sumForEnd > 0)
					data.set(o + 1, endIndex, sumForEnd);
				// Finishing a cloud after observation o feeds the start state of every cloud
				// reachable through bestPaths, with skipped clouds included, in the same row, so
				// the next observation can be emitted there.
				for (HMMCloud cl2 : fullgraph.getClouds())
				{
					int startIndex2 = fullgraph.getStartIndex(cl2.getIndex());
					double tmp = sumForEnd * bestPaths.get(cl.getIndex(), cl2.getIndex());
					if (tmp > 0)
						data.set(o + 1, startIndex2, data.get(o + 1, startIndex2) + tmp);
				}
			}
		}
		double unconstrained = 0.0;
		for (HMMCloud cl : fullgraph.getClouds())
		{
			int endIndex = fullgraph.getEndIndex(cl.getIndex());
			// Column cloudsSize + 1 of bestPaths is the probability of moving from a cloud to the
			// finish.
			unconstrained += data.get(targVec.size(), endIndex) * bestPaths.get(cl.getIndex(), fullgraph.getClouds().length + 1);
		}
		return (unconstrained > 0) ? unconstrained : 0.0;
	}

    /**
     * Calculate a weighted score between two strings.  Score is modeled as full constrained match to the given string
     * divided by full constrained match to itsself.
     *
     * @param source Starting string
     * @param target Destination string
     * @return weighted score
     */
    
	public Double selfWeightedScore(String source, String target) {
		return getFullConstrained(source, target)
				/ getFullConstrained(source, source);
	}
	
	
}
