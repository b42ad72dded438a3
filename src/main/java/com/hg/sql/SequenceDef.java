/*
 * Hands out sequence values in blocks. nextValue writes a high-water mark cacheSize steps ahead
 * into the F_VAL column of the store table, then serves that many values from memory before
 * writing again. Each value is the prefix, the number and the postfix joined together.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

public class SequenceDef
{
	public String name;
	public Schema schema;
	private Table store;
	private SequenceDef2 seqInfo;
	private int current=0;
	private int cacheLeft=0;

	public SequenceDef(Schema schema, Table store, SequenceDef2 seqInfo){
		this.schema=schema;
		this.store=store;
		this.seqInfo=seqInfo;
		if(seqInfo!=null) {
			this.current=seqInfo.value;
			this.name=seqInfo.name;
		}
	}
	
	/**
	 * Example with cacheSize 20, step 1 and current 100: the first call writes 120, sets cacheLeft
	 * to 20 and returns 101. The next 19 calls reach 120 with no further write.
	 */
	public synchronized String nextValue() throws HgException{
		if(this.cacheLeft<=0) {
			this.persist(this.current+this.seqInfo.cacheSize*this.seqInfo.step);
			this.cacheLeft=this.seqInfo.cacheSize;
		}
		this.cacheLeft--;
		this.current+=this.seqInfo.step;
		return this.currentValue();
	}
	public String currentValue(){
		return new StringBuffer(String.valueOf(this.seqInfo.prefix)).append(this.current).append(this.seqInfo.postfix).toString();
	}
	private void persist(int val) throws HgException
	{
		HashMap flds=new HashMap();
		flds.put("F_VAL", new SqlExpression(null, String.valueOf(val)));
		try {
			this.store.update(null, flds, new Condition(null, new StringBuffer("F_NAME='").append(this.seqInfo.name).append("' AND F_DS_NAME='").append(this.seqInfo.dataSourceName).append("'").toString()));
		} catch (HgException e1) {
			throw new HgException("序列保存失败"); 
		}
	}
	public void saveCurrent() throws HgException{
		this.persist(this.current);
	}
}
