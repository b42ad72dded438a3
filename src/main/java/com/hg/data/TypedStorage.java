/*
 * Gives Storage a value format chosen by a java.sql.Types code. Each value is converted to that
 * type when stored, written with the matching fixed-width or length-prefixed primitive, and read
 * or skipped by the same rule. readValue, writeValue and skipValues must agree on each type's
 * size, because seekEntry reaches records by skipping values.
 */
package com.hg.data;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

public class TypedStorage extends Storage {
	/**
	 * Defaults to VARCHAR; types without their own branch are stored as strings.
	 */
	private int type = java.sql.Types.VARCHAR;
	
	public int getType(){
		return type;
	}
	
	public TypedStorage(int type){
		this.type = type;
	}
	
	public TypedStorage(){
		this.type = java.sql.Types.VARCHAR;
	}
	
	/**
	 * Coerces each incoming value through ValueConverter, so the casts in writeValue meet the
	 * stored type.
	 */
	protected Object convert(Object value) {
		return ValueConverter.convertToType(value, type);
	}

	/**
	 * Appends every record of the other storage in order, each passing through this storage's
	 * convert.
	 */
	public void append2(TypedStorage memory) throws HgException{
		for(int i = 0; i < memory.size(); i++){
			this.addObj(memory.getObj(i));
		}
	}

	/**
	 * Reads one value in the layout writeValue produced for the type; any type without its own
	 * branch reads a length-prefixed string.
	 */
	protected Object readValue() throws HgException{
		Object obj = null;
		if(this.type == java.sql.Types.BOOLEAN){
			obj = new Boolean(readBoolean());
		}else if(this.type == java.sql.Types.SMALLINT){
			obj = new Short(readShort());
		}else if(this.type == java.sql.Types.INTEGER){
			obj = new Integer(readInt());
		}else if(this.type == java.sql.Types.BIGINT){
			obj = new Long(readLong());
		}else if(this.type == java.sql.Types.FLOAT){
			obj = new Float(readFloat());
		}else if(this.type == java.sql.Types.DATE){
			obj = readDate();
		}else if(this.type == java.sql.Types.DOUBLE){
			obj = new Double(readDouble());
		}else if(this.type == 9002){
			// list of ints: count followed by the values
			int count = readInt();
			IntList list = new IntList();
			for(int i = 0; i < count; i++){
				list.add(readInt());
			}
			return list;
		}else{
			obj = readString();
		}
		return obj;
	}

	/**
	 * Writes 1 byte for BOOLEAN, 2 for SMALLINT, 4 for INTEGER and FLOAT and 8 for BIGINT, DATE
	 * and DOUBLE; type 9002 writes a count followed by that many ints; other types write toString
	 * as a string.
	 */
	protected void writeValue(Object value) throws HgException{
    	if(this.type == java.sql.Types.BOOLEAN){
    		writeBoolean(((Boolean)value).booleanValue());
    	}else if(this.type == java.sql.Types.SMALLINT){
    		writeShort(((Short)value).shortValue());
    	}else if(this.type == java.sql.Types.INTEGER){
    		writeInt(((Integer)value).intValue());
    	}else if(this.type == java.sql.Types.BIGINT){
    		writeLong(((Long)value).longValue());
    	}else if(this.type == java.sql.Types.DATE){
    		writeDate(((java.util.Date)value));
    	}else if(this.type == java.sql.Types.FLOAT){
    		writeFloat(((Float)value).floatValue());
    	}else if(this.type == java.sql.Types.DOUBLE){
    		writeDouble(((Double)value).doubleValue());
    	}else if(this.type == 9002){
    		IntList list = (IntList)value;
    		writeInt(list.size());
    		for(int i = 0; i < list.size(); i++){
    			writeInt(list.get(i));
    		}
    	}else{
    		writeString(value.toString());
    	}
	}

	/**
	 * Skips by the same widths writeValue uses; type 9002 and strings read each length prefix to
	 * know how far to go. Example: 3 INTEGER values skip 12 bytes.
	 */
	protected void skipValues(int length) throws HgException {
    	if(this.type == java.sql.Types.BOOLEAN){
    		skipBytes(length);
    	}else if(this.type == java.sql.Types.SMALLINT){
    		skipBytes(length * 2);
    	}else if(this.type == 9002){
    		for(int i = 0; i < length; i++){
    			// Each list is a count followed by that many 4-byte ints.
    			skipBytes(readInt() * 4);
    		}
    	}else if(this.type == java.sql.Types.INTEGER || this.type == java.sql.Types.FLOAT){
    		this.skipBytes(length * 4);
    	}else if(this.type == java.sql.Types.BIGINT 
    			|| this.type == java.sql.Types.DATE
    			|| this.type == java.sql.Types.DOUBLE){
    		this.skipBytes(length * 8);
    	}else{
    		for(int i = 0; i < length; i++){
    			skipBytes(readInt());
    		}
    	}
	}

}
