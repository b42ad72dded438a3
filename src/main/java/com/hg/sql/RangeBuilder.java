package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.IntList;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * Builds a multi-level index with one level per entry of query.rules; each level holds rows of
 * (value, row group) sorted by value, and a group is either source row numbers at the last level
 * or a start/end range into the next level.
 */
public class RangeBuilder {
	private AccessTable query;
	private ArrayList levels;

	public RangeBuilder(AccessTable query) {
		this.query = query;
	}
	
	/**
	 * Selects the table rows whose level values match the bind parameters and which satisfy the predicate.
	 * The level index is built on first use.
	 */
	public RowSet select(Session session, ArrayList bindParams,	ArrayList targetFields, String alise, Condition predicate) throws HgException{
		RowSet sourceTable = query.table.getRows(session);
		// The index is built once and reused, so later changes to the table rows are not reflected
		// in it.
		if(levels==null){
			levels = new ArrayList();
			for(int lvl=0; lvl< query.rules.size();lvl++){
				ArrayList fields = new ArrayList();
				fields.add(new Field("VAL", ((SqlExpression)query.rules.get(lvl)).dataType));
				Field f = new Field("NO", 9002);
				fields.add(f);

				levels.add(new RowSet(fields));
			}
			this.buildLevel(session,null,0);
		}
		
		ArrayList fields = new ArrayList();
		if(targetFields!=null)
			fields = FieldCopier.copyFields(targetFields);
		else
			fields = sourceTable.cloneFields();

		RowSet src = new RowSet(fields);
		src.alise= alise;
		// Refine the search
		BindParam p0 = (BindParam)bindParams.get(0);
		// The first bind parameter always searches level 0; bindParams needs at least one entry
		// and one per level beyond it.
		TypedStorage v = searchRange((RowSet)levels.get(0), p0);
		if(v.size()>0 && levels.size()>1){
			v = refineByLevel(v,1,bindParams);
		}
		// now select from original table
		Row empty = src.createRow();
		for(int i=0;i<v.size();i++){
			IntList range = (IntList)v.getObj(i);
			for(int download=0; download<range.size();download++){
				if(targetFields!=null){
					Row fromTableRow = sourceTable.get(range.get(download));
					for(int c=0;c<fields.size();c++){
						empty.set(c, fromTableRow.get(empty.fieldAt(c).name));
					}
				}
				else
					empty.data = sourceTable.getData(range.get(download));
				// Row numbers are stored one-based, so table index 4 gives rowno 5.
				empty.rowno = range.get(download)+1;
				predicate.row = empty;
				if(predicate.isTrue(session))
					src.add(empty);
			}
		}
		
		return src;
	}

	/**
	 * Binary search of a sorted level for the value of a bind parameter.
	 * Returns the row groups of the level selected by the parameter's comparison operator.
	 * @param src The sorted level rows: value and row group
	 * @param param The bind parameter
	 * @return The selected row groups
	 * @throws HgException
	 */
	private static TypedStorage searchRange(RowSet src, BindParam param) throws HgException {
		int r = 0;
		int m = -1;
		int k = -1;
		int l = 0;
		r = src.size()-1;
		TypedStorage v = new TypedStorage(9002);
		if(r>=l){
			// search key at this level
			while(true){
				if(r-l>1){
					int i = (l+r)/2;
					Object levelval = src.getCellValue(i, 0);
					int res = ValueOps.compareValues(levelval, param.value, ValueOps.typeOf(levelval));
					if(res!=0){
						if(res>0)
							r=i;
						else
							l=i;
					}
					else{
						// An exact hit stops the search at once, so with equal values m may be any
						// of them; level values are unique, since building groups equal values
						// together.
						k=res;
						m=i;
						break;
					}
				}
				else if(r-l==1){
					Object levelval = src.getCellValue(l, 0);
					int res = ValueOps.compareValues(levelval, param.value, ValueOps.typeOf(levelval));
					if(res>=0){
						k=res;
						m=l;
						break;
					}
					levelval = src.getCellValue(r, 0);
					res = ValueOps.compareValues(levelval, param.value, ValueOps.typeOf(levelval));
					// When the key lies above l, r is taken as the result, so k>0 means the
					// key lies between l and r.
					k=res;
					m=r;
					break;
				}
				else if(r-l==0){
					Object levelval = src.getCellValue(l, 0);
					int res = ValueOps.compareValues(levelval, param.value, ValueOps.typeOf(levelval));
					k=res;
					m=l;
					break;
				}
			}
			// k is the comparison of the level value at position m with the key
			if(param.index==4){
				if(k==0)
					v.addObj(src.getCellValue(m, 1));
				return v;
			}
			if(param.index==8){
				// Steps m back past an equal or greater value so only values below the key are
				// kept, for example values 1,3,5 and key 3 keep only 1.
				if(k>=0)
					m--;
				for(int e=0;e<=m;e++){
					v.addObj(src.getCellValue(e, 1));
				}
				return v;
			}
			if(param.index==9){
				// Only a strictly greater value is dropped, so an equal value is kept.
				if(k>0)
					m--;
				for(int e=0;e<=m;e++){
					v.addObj(src.getCellValue(e, 1));
				}
				return v;
			}
			if(param.index==6){
				// Steps m forward past an equal or smaller value so only values above the key
				// remain.
				if(k<=0)
					m++;
				for(int e=m;e<src.size();e++){
					v.addObj(src.getCellValue(e, 1));
				}
				return v;
			}
			if(param.index==7){
				// Only a strictly smaller value is skipped, so an equal value is kept.
				if(k<0)
					m++;
				for(int e=m;e<src.size();e++){
					v.addObj(src.getCellValue(e, 1));
				}
				return v;
			}
			// Every value except an exact match is returned; with no match all groups come back.
			if(param.index==5){
				for(int e=0;e<src.size();e++){
					if(k==0 && e==m)
						continue;
					v.addObj(src.getCellValue(e, 1));
				}
				return v;
			}
		}
		return v;
	}

	/**
	 * Recursively search the next level
	 * @param v The row ranges selected at the previous level
	 * @param level The level to search
	 * @param expressions The bind parameters, one per level
	 * @return The selected row groups
	 * @throws HgException
	 */
	private TypedStorage refineByLevel(TypedStorage v, int level, ArrayList expressions)
			throws HgException {
		RowSet ranges = (RowSet) levels.get(level);
		ArrayList fields = ranges.cloneFields();
		RowSet src = new RowSet(fields);
		TypedStorage v1 = new TypedStorage(9002);
		IntList range1=new IntList();
		for (int i = 0; i < v.size(); i++) {
			range1 = (IntList) v.getObj(i);
			src = new RowSet(ranges.cloneFields());
			// Each group from the previous level is a start and end position, both inclusive, into
			// this level.
			for (int download = range1.get(0); download <= range1.get(1); download++) {
				// src is renewed for each group, so only this group's rows are searched.
				src.add(ranges.get(download));
			}
			//now search key at next level
			TypedStorage v2 = searchRange(src, (BindParam) expressions.get(level));
			if (v2.size() > 0) {
				if (level+1 < levels.size())
					v2 = refineByLevel(v2, level+1, expressions);
			}
			// Results from all groups are concatenated into one list of row groups.
			v1.append2(v2);
		}
		return v1;
	}

	/**
	 * Build the index for searching.
	 * 
	 * @param session The current session
	 * @param groupIndexes The row indexes to group at this level, or null at level 0
	 * @param level The level to build
	 * @throws HgException 
	 */
	private void buildLevel(Session session, IntList groupIndexes, int level) throws HgException {
		RowSet sourceTable = query.table.getRows(session);
		RowSet ranges = (RowSet)levels.get(level);
		// Later groups of the same level are appended after those of earlier parents, so work is
		// restricted to the rows from this position on.
		int partCntBeforeRecursion = ranges.size();
		SqlExpression expr = (SqlExpression)query.rules.get(level);
		if (level == 0) {
			groupIndexes = new IntList();
			//put all row indexes in group
			for (int i = 0; i < sourceTable.size(); i++) {
				groupIndexes.add(i);
			}
		}

		Object min = null;
		// Each pass takes the first remaining row's value and moves every row with an equal value
		// into its group, so the pass cost is quadratic in the group size.
		while (groupIndexes.size() > 0) {
			IntList eqGroup;
			if (groupIndexes.size() > 1) {
				int v1 = groupIndexes.get(0);// starting initial min
				expr.data = sourceTable.get(v1);
				expr.execute(session);
				min = expr.value;
				eqGroup = new IntList();
				eqGroup.add(v1);
				groupIndexes.remove(0);
				// search member of min group
				for (int e2 = 0; e2 < groupIndexes.size(); e2++) {
					int v2 = groupIndexes.get(e2);
					expr.data = sourceTable.get(v2);
					expr.execute(session);
					int cmp = ValueOps.compareValues(min, expr.value,	expr.dataType);
					// amend eqGroup
					if (cmp == 0) {
						eqGroup.add(v2);
						groupIndexes.remove(e2);
						// Removing the element shifts the list left, so the index is stepped back
						// to examine the element that moved into this position.
						e2--;//adjust to next possible index
					}
				}

			} else {
				int v1 = groupIndexes.get(0);
				expr.data = sourceTable.get(v1);
				expr.execute(session);
				min = expr.value;
				eqGroup = new IntList();
				eqGroup.add(v1);
				groupIndexes.remove(0);
			}
			Row newrow = ranges.add();
			newrow.set(0, min);
			newrow.set(1, eqGroup);
		}

		if (levels.size() > level + 1) {
			RowSet nextLevel = (RowSet) levels.get(level + 1);
			// Runs before the sort, so each group's row numbers are still at hand when the next
			// level is built under it.
			for (int r1 = partCntBeforeRecursion; r1 < ranges.size(); r1++) {
				Row part = ranges.get(r1);
				int startNextLevel = nextLevel.size();
				buildLevel(session, (IntList) ranges.getCellValue(r1, 1), level + 1);//recursion with group indexes
				IntList parentLimits = new IntList();
				parentLimits.add(startNextLevel);
				parentLimits.add(nextLevel.size() - 1);
				// store the start and end in parent row. Min-Max is an interval
				// so only min and max are stored.
				part.set(1, parentLimits);
			}
		}
		// orderng rows by value
		if (ranges.size() > 1) {// sort only if more than one
			// A selection sort over this call's rows only, keeping each parent's children
			// contiguous so stored ranges stay valid.
			for (int r1 = partCntBeforeRecursion; r1 < ranges.size(); r1++) {
				int imin = -1;
				Row min1 = ranges.get(r1);
				for (int k = r1 + 1; k < ranges.size(); k++) {
					Row row2 = ranges.get(k);
					// compare key fields
					int cmp = ValueOps.compareValues(min1.get(0), row2.get(0), expr.dataType);
					if (cmp > 0) {
						imin = k;
						min1 = row2;
					}
				}
				if (imin > -1) {
					Row firstRow = ranges.get(r1);
					ranges.set(r1,ranges.get(imin));
					ranges.set(imin,firstRow);
				}
			}
		}
	}

}
