package com.hg.sql;

import com.hg.data.IntList;

/**
 * Class to record the state of a loop execution.
 */
public class LoopState {
	/**
	 * Flag set if end of set reached
	 */
	public boolean done=false;
	/**
	 * Current value of the loop variable
	 */
	public Object value;
	/**
	 * Current values of row indexes
	 */
	public IntList rowIndexes = new IntList();
}
