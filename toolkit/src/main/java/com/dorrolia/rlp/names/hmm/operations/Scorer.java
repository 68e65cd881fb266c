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
 * N-depth-jump-channel-2-constrained-graph
 * allows N jumps between sources
 */
public class Scorer {

	/**
	 * Cloud indices run 0..n-1. Index n stands for start and n+1 for finish in bestPaths.
	 */
	RegExTransformer rxt;
	HMMGraph fullgraph;
	DoubleMatrix bestPaths;
	Operator operator;
	int depth;

	/**
	 * 
	 * + - + - + - + - + - +
	 * |   |   |   |   |   |
	 * + - + - + - + - + - +
	 * |   ^   |   |   |   |
	 * + - | - + - - - + - +
	 * |   |   |   |   |   |
	 * + - | - + - + - + - +
	 * |   |   |   |   |   |
	 * + - | - + - + - + - +
	 * |   |   |   |   |   |
	 * + - + - + - + - + - +
	 * 
	 * 
	 * @param depth number of additional jumps
	 * @param operator that holds all matrics and needed tools
	 * @param fullgraph that ignores source
	 */
	public Scorer(int depth, Operator operator, HMMGraph fullgraph) {
		this.operator = operator;
		this.depth = depth;
		this.rxt = operator.getRxt();
		this.fullgraph = fullgraph;

		int cloudsSize = fullgraph.getClouds().length;
		HMMCloud[] clouds = fullgraph.getClouds();

		//push the cloud-to-cloud probabilities up by depth (n) 

		Flat3DArray bpTMP = new Flat3DArray(cloudsSize + HMMGraph.SPECIAL_CLOUD_NUM,cloudsSize + HMMGraph.SPECIAL_CLOUD_NUM,depth + 1);

		//do depth 0 COPY :cloud to cloud trans
		//do depth 0 START
		for(int i : fullgraph.getStart().getDest())
			bpTMP.set(cloudsSize, i, 0, 1./fullgraph.getStart().getDest().size());

		//do depth 0 FINISH
		for(int i : fullgraph.getFinish().getSource())
			bpTMP.set(i, cloudsSize+1, 0, 1./fullgraph.getFinish().getSource().size());

		//init depth 0 from matrix
		for(int i = 0; i < cloudsSize; i++) 
			for(int j = 0; j < cloudsSize; j++) {
				HMMCloud cl = clouds[i];
				if(cl.getDest().contains(j))
					bpTMP.set(i, j, 0,fullgraph.getCloudTransProbability(i, j));
			}

		//inductive step call depth n >> depth
		//s => start
		//f => finish
		//x,y => clouds
		//P(s,x|i) = P(s,x|i-1) + P(s,y|i-1) * (P(y,x) + P(x,y) * P(y,y))
		//P(x,f|i) = P(x,f|i-1) + P(y,f|i-1) * (P(x,y) + P(y,x) * P(y,y))
		//P(x,y|i) = P(x,y|i-1) + P(x,z|i-1) * (P(z,y) * P(y,y))
		//P(x,y|SKIP) = P(y,y) for each cloud
		//(Determine that if you are in state y, you must immediately skip to a lower state to hit x
		//This ignores all cases with a potential long break via another skipped state
		//P(y,x|n) is the total probability of transitioning to x from cloud y in n >= skips //This is probably a way to correctly handle that case
		for(int d = 0; d < depth; d++) 
			for(int k = 0; k < cloudsSize; k++) {
				double fromStart = bpTMP.get(cloudsSize, k, d);
				double toEnd = bpTMP.get(k, cloudsSize + 1, d);

				//compute this before hand... its constant
				HMMCloud clK = clouds[k];
				// Probability of crossing cloud k from begin straight to end without emitting.
				double skipK = operator.getTransTable().getProbability(clK, clK.getBegin(), clK.getEnd());
				for(HMMCloud cl : clouds) {
					double preTrans = fullgraph.getCloudTransProbability(k, cl.getIndex());
					double postTrans = fullgraph.getCloudTransProbability(cl.getIndex(), k);

					//P(s,x|i) = P(s,x|i-1) + P(s,y|i-1) * (P(y,x) + P(x,y) * P(y,y)) 
					bpTMP.set(cloudsSize, cl.getIndex(), d+1, 
							bpTMP.get(cloudsSize, cl.getIndex(), d+1) + fromStart * preTrans * skipK);

					//P(x,f|i) = P(x,f|i-1) + P(y,f|i-1) * (P(x,y) + P(y,x) * P(y,y))
					bpTMP.set(cl.getIndex(), cloudsSize + 1, d+1, 
							bpTMP.get(cl.getIndex(), cloudsSize + 1, d+1) + toEnd * postTrans * skipK);

					//P(x,y|i) = P(x,y|i-1) + P(x,z|i-1) * (P(z,y) * P(y,y))
					for(HMMCloud cl2 : clouds)
						bpTMP.set(cl.getIndex(), cl2.getIndex(), d+1,
								bpTMP.get(cl.getIndex(), cl2.getIndex(), d+1) 
								+ postTrans * skipK * fullgraph.getCloudTransProbability(k, cl2.getIndex()));
				}

			}

		//prep matrix for search
		bestPaths = new DoubleMatrix(cloudsSize + HMMGraph.SPECIAL_CLOUD_NUM, cloudsSize + HMMGraph.SPECIAL_CLOUD_NUM);
		// Folds all depths into one matrix. Entries of 0.2 at d=0 and 0.05 at d=1 give 0.25, and
		// non-positive entries are dropped.
		for(int i = 0; i < bpTMP.d1(); i++)
			for(int j = 0; j < bpTMP.d2(); j++) {
				double sum = 0;
				for(int d = 0; d < depth + 1; d++) {
					double val = bpTMP.get(i, j, d);
					if(val > 0)
						sum += val;
				}
				bestPaths.set(i, j, sum);
			}


	}
		
	/**
	 * Converts the string target into a list of observations
	 * followed by alpha matric of P(State, Position | Graph)
	 * 
	 * @param graph
	 * @param target
	 * @return
	 */
	public AlphaMatrix computeAlphaMatrix(HMMGraph graph, String target) {
		List<HMMObservation> targVec = rxt.transformTarget(target, operator.getObvList());
		return computeAlphaMatrix(graph, targVec);
	}
	/**
	 * probably should not be used directly
	 * 
	 * creates alpha matrix
	 * 
	 * @param targVec
	 * @return alpha matrix
	 */
	public AlphaMatrix computeAlphaMatrix(HMMGraph graph, List<HMMObservation> targVec) {
		return new AlphaMatrix(graph, targVec, 
				operator.getObsTable(), operator.getTransTable());
	}

	/**
	 * COMPUTED AS FOLLOWS: 1. RECEIVES source target pair in string format 2. ->
	 * TRANSFORMS source string into constrained skip-channel graph 3. ->
	 * CONVERTS target string into observation vector 4. -> COMPUTES alpha matrix
	 * 5. -> RETURNS total prov to final cloud
	 * 
	 * @param source
	 * @param target
	 * 
	 * @return probability of source target pair
	 */
	public double getFullConstrained(String source, String target) {
		
		//Transform the source
		HMMGraph graph = rxt.transformSource(source, operator.getCtTable());
		return getFullConstrained(graph, target);
	}
	
	public double getFullConstrained(HMMGraph graph, String target) {
		
		//create alpha matrix: prob of state, pos matrix
		AlphaMatrix alphas = computeAlphaMatrix(graph, target);
			
		double p = alphas.getTotalProbToFinalCloud();
		
		return p;
	}		
	
	public double getFullConstrained(HMMGraph graph, List<HMMObservation> targVec) {
		
		//create alpha matrix: prob of state, pos matrix
		AlphaMatrix alphas = computeAlphaMatrix(graph, targVec);
			
		double p = alphas.getTotalProbToFinalCloud();
		
		return p;
	}		

	public double getConstrainedConstrained(String source, String target) {
		
		//compute full source matrix constrained by target
		Scorer subScorer = new Scorer(depth, operator, rxt.transformSource(source, operator.getCtTable()));
		
		//compute 2-channel trans
		return subScorer.getUnconstrained(target);
	}
	
	public double getUnconstrained(String target) {

		//transform the target
		List<HMMObservation> targVec = rxt.transformTarget(target, operator.getObvList());

		//create row for each state
		DoubleMatrix data = new DoubleMatrix(targVec.size() + 1, fullgraph.getNumStates());

		//do the start
		for(int i : fullgraph.getStart().getDest())//muli-skip is unlikely
			//but possible...
			if(bestPaths.get(fullgraph.getClouds().length, i) > 0)
			data.set(0, fullgraph.getStartIndex(i), bestPaths.get(fullgraph.getClouds().length, i));
		
		for(int o = 0; o < targVec.size(); o++) {
			HMMObservation obs = targVec.get(o);

			for(HMMCloud cl : fullgraph.getClouds()) 
			{
				int startIndex = fullgraph.getStartIndex(cl.getIndex());
				
				double sumForEnd = 0;
				// Only inner states emit. Index 0 is begin and the last index is end.
				for(int i = 1; i < cl.getStates().size() - 1; i++) {
					HMMState st = cl.getStates().get(i);
					// Source indices are local to the cloud, so they are offset by startIndex into
					// the global state column.
					for(int j : st.getSource()) {
						//m(x,i) += b(x,i,o) * s(y,j) * t(x,i,y,j)
						double val = data.get(o, startIndex + j);
						//value is now the joint
						val *= operator.getTransTable().getProbability(cl, cl.getStates().get(j), st);

						//now the prob of being in this state
						val *= operator.getObsTable().getProbability(cl, st, obs);

						if(val > 0)
							data.set(o+1,startIndex + i, data.get(o+1, startIndex + i) + val);
					}
					//e(x) += m(x,i) * t(x,i,x,n+1)
					sumForEnd += data.get(o + 1, startIndex + i) * 
							this.operator.getTransTable().getProbability(cl, st, cl.getEnd());
					
				}
			
				//m(x,0) = f(x) from last
				int endIndex = fullgraph.getEndIndex(cl.getIndex());
				// The end state is assigned, not accumulated, because only this cloud writes to
				// it.
				if(sumForEnd > 0)
					data.set(o + 1, endIndex, sumForEnd);
				
				//skip channel
				//m(y,0) += e(x) * c(y,x)
				for(HMMCloud cl2 : fullgraph.getClouds()) {
					int startIndex2 = fullgraph.getStartIndex(cl2.getIndex());
					double tmp = sumForEnd * bestPaths.get(cl.getIndex(), cl2.getIndex()); 
					if(tmp > 0)
						data.set(o+1, startIndex2, data.get(o+1, startIndex2) + tmp);
				}
			}
		}

		//final step skip to end
		//d(x) += f(x) * c(x,END);
		double unconstrained = 0;
		// After the last observation, end-state mass is carried to finish through the finish
		// column n+1.
		for(HMMCloud cl : fullgraph.getClouds()) {
			int endIndex = fullgraph.getEndIndex(cl.getIndex());
			unconstrained += data.get(targVec.size(), endIndex) * bestPaths.get(cl.getIndex(), fullgraph.getClouds().length + 1);
		}

		//sum over all x possible clouds

		return unconstrained > 0? unconstrained: 0;

	}
	
	public Double selfWeightedScore(String source, String target) {
		// If the self-score is 0, IEEE division gives Infinity or NaN.
		return	getFullConstrained(source, target) / getFullConstrained(source,source);
	}

}
