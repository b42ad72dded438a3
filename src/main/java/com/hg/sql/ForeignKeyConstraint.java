package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.HashMap;

/**
 * A class to manage foreign key constraints for relational data consistency.
 * Each foreign key links columns in one table to columns in another table and ensures consistency.
 * Specifically, members are:<p>
 * <tt>parentTable</tt> is the table whose columns are referenced.<p>
 * <tt>parentColumns</tt> are the names of the columns in parentTable which are referenced.<p>
 * <tt>childTable</tt> is the table from which a reference is made.<p>
 * <tt>childColumns</tt> are the column names which take on values of parentColumns.<p>
 */
public class ForeignKeyConstraint extends NamedFlag {
	/**
	 * The table the key is linked to
	 */
	public Table parentTable;
	/**
	 * The table containing the foreign key
	 */
	public Table childTable;
	/**
	 * The columns in parentTable the key is linked to
	 */
	public String[] parentColumns;
	/**
	 * The columns in childTable which contain the data
	 */
	public String[] childColumns;
	/**
	 * If this is true, deleting a parent record deletes its child records and a key update of the parent is copied to the child records.<p>
	 * If this is false, the key columns of the child records are cleared instead.
	 */
	public boolean cascades = true;
	/**
	 * Create a {@link ForeignKeyConstraint} object
	 * @param name The foreign key name
	 * @param enabled The enabled flag
	 */
	public ForeignKeyConstraint(String name, boolean enabled) {
		super(name, enabled);
	}
	/**
	 * Builds a query condition used to ensure the referenced column in the parent table contains the key value of a record in the child table.
	 */
	private String buildParentCondition(Row rec){
		StringBuffer condition = new StringBuffer();
		for(int i=0;i<parentColumns.length;i++){
			if(i>0)condition.append(" AND ");
			// The child value is quoted into the condition text; a row with an empty value needs a
			// parent whose column equals that value.
			condition.append(parentColumns[i]).append("=").append(ExprUtil.quote(rec.getString(childColumns[i])));
		}
		return condition.toString();
	}
	/**
	 * Builds a query condition selecting the child records of a parent record
	 */
	private String buildChildCondition(Row rec){
		StringBuffer condition = new StringBuffer();
		for(int i=0;i<parentColumns.length;i++){
			if(i>0)condition.append(" AND ");
			condition.append(childColumns[i]).append("=").append(ExprUtil.quote(rec.getString(parentColumns[i])));
		}
		return condition.toString();
	}
	/**
	 * Check whether a parent exists for a record in the child table
	 * @param sess The current session.
	 * @param rec The child record.
	 * @throws HgException thrown if no parent exists.
	 */
	public void checkParentExists(Session sess, Row rec)
			throws HgException {
		// A disabled key never throws. Without a matching row the message lists the key name,
		// child columns, parent table and parent columns.
		if(enabled && parentTable.query(sess, "", new Condition(null,buildParentCondition(rec))).size()==0)
			throw new HgException(ResourceUtil.getString("fk.1",new String[]{name, Base64Codec.join(childColumns, ","), parentTable.getQualifiedName(),Base64Codec.join(parentColumns, ",")}));
	}
	private void cascadeDelete(Session sess, Row rec)throws HgException{
		childTable.delete(sess, new Condition(null,buildChildCondition(rec)));
	}
	private void cascadeUpdate(Session sess, Row oldRec, Row newRec)throws HgException{

		HashMap m = new HashMap();
		for(int i=0;i<parentColumns.length;i++){
			// Child columns receive the parent's new values; the condition uses the old values so
			// it still finds the children that point at the old key.
			m.put(childColumns[i], newRec.getString(parentColumns[i]));
		}

		childTable.updateRows(sess, m, new Condition(null,buildChildCondition(oldRec)), true);
	}
	private void setChildrenNull(Session sess, Row rec)throws HgException{
		HashMap m = new HashMap();
		for(int i=0;i<parentColumns.length;i++){
			// Clearing stores an empty string rather than a null value.
			m.put(childColumns[i], "");
		}

		childTable.update(sess, m, new Condition(null,buildChildCondition(rec)));
	}
	/**
	 * Delete or clear all child records of a parent record being deleted
	 * @param sess The current session
	 * @param rec The parent record being deleted
	 */
	public void onDelete(Session sess, Row rec)
			throws HgException {
		if(enabled){
			if(cascades)
				cascadeDelete(sess, rec);
			else
				setChildrenNull(sess, rec);
		}
	}

	/**
	 * Cascade updates to child records, or clear their keys
	 * @param sess The current session
	 * @param oldRec The parent record before update
	 * @param newRec The same record after update
	 */
	public void onUpdate(Session sess, Row oldRec, Row newRec)
			throws HgException {
		if(enabled){
			if(cascades)
				cascadeUpdate(sess, oldRec, newRec);
			else 
				setChildrenNull(sess, oldRec);
		}
	}
	/**
	 * True when any parent key column differs; null values are compared too.
	 */
	public boolean parentKeyChanged(Row oldRec, Row newRec){
		for(int i=0;i<parentColumns.length;i++){
			if(!java.util.Objects.equals(oldRec.get(parentColumns[i]), newRec.get(parentColumns[i])))
				return true;
		}
		return false;
	}
	/**
	 * The same test for the child key columns, with the same null rule.
	 */
	public boolean childKeyChanged(Row oldRec, Row newRec){
		for(int i=0;i<childColumns.length;i++){
			if(!java.util.Objects.equals(oldRec.get(childColumns[i]), newRec.get(childColumns[i])))
				return true;
		}
		return false;
	}

}
