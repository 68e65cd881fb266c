package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * A graph node holding its own index plus the indices of states it leads to (dest) and comes from
 * (source).
 */
public class HMMState
{
	/**
	 * @param index - the index of this state
	 */
	public HMMState(int index)
	{
		this.setIndex(index);
		this.dest = new IntArrayList();
		this.source = new IntArrayList();
	}

	/**
	 * clone this bad boy
	 * 
	 * @param that: the state to clone
	 */
	public HMMState(HMMState that) {
		// The copy gets fresh lists holding the same indices, so adding edges to it leaves the
		// original unchanged.
		this(that.getIndex());
		dest.addAll(that.getDest());
		source.addAll(that.getSource());
	}

	private IntArrayList dest;
	private IntArrayList source;
	private int index;

	/**
	 * Callers add edges straight into this list; there is no copy.
	 */
	public IntArrayList getDest() {
		return dest;
	}

	public IntArrayList getSource() {
		return source;
	}

	public void setSource(IntArrayList source) {
		this.source = source;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
