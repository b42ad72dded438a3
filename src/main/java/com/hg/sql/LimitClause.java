/*
 * Parses a LIMIT argument list into an offset and a count expression during prepare, evaluates
 * both in execute, and uses them in limitRows to cut a row set down to a window. limitRows calls
 * execute itself, so the values always come from the current session.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

/**
 * Class representing a LIMIT clause.
 * <br><br>
 * <b>Syntax:</b>
 * <pre>
 *    LIMIT [offset,] rowCount
 * </pre>
 * <br><br>
 * <b>Example:</b>
 * <pre>
 *   LIMIT 100,25
 * </pre>
 * It is not the proper ANSI-SQL 99 syntax.
 */
public class LimitClause extends Statement2
{
	public String args[];
	private RowRule offsetExpr;
	private RowRule countExpr;
	
	public LimitClause(ParseContext scope,String def)
	{
		super(scope,def);
	}

	public void prepare() throws HgException
	{
		String def = sql.trim();
		
		if (def.length() > 0)
		{
			// The trimmed text is split on commas that are at parenthesis depth zero and outside
			// quoted strings, so "f(1,2),5" yields the two parts "f(1,2)" and "5".
			ArrayList scan = new ArrayList();
			
			boolean inString = false;
			boolean endString = false;
			int offset = 0;
			int start = 0;
			
			for (int p=0; p<def.length(); p++)
			{
				char ch = def.charAt(p);
				
				// A doubled quote ('') inside a string sets endString and then clears it, so the
				// string goes on; any other character after a closing quote ends the string.
				if (ch != '\'' && endString)
				{
					inString = false;
					endString = false;
				}
				
				if (ch == '\'')
				{
					if (!inString)
						inString = true;
					else if (endString)
						endString = false;
					else
						endString = true;
				}
				else if (!inString && ch == '(')
					offset++;
				else if (!inString && ch == ')')
					offset--;
				else if (!inString && offset == 0 && ch == ',')
				{
					scan.add(def.substring(start,p).trim());
					start = p+1;
				}
			}
			
			if (start < def.length())
				scan.add(def.substring(start).trim());
			
			// A single part is the row count and the offset defaults to "0"; with two or more
			// parts only the first two are used.
			if (scan.size() == 1)
			{
				offsetExpr = new RowRule(scope,"0");
				countExpr = new RowRule(scope,(String)scan.get(0));
			}
			else if (scan.size() > 1)
			{
				offsetExpr = new RowRule(scope,(String)scan.get(0));
				countExpr = new RowRule(scope,(String)scan.get(1));				
			}
			
			offsetExpr.prepare();
			countExpr.prepare();
		}
		
		prepared = true;
	}

	public void execute(Session session) throws HgException
	{
		super.execute(session);

		offsetExpr.execute(session);
		countExpr.execute(session);
	}

	/**
	 * Filters rows according to limit
	 * @param session
	 * @param rows
	 * @return Filtered row set
	 * @throws HgException
	 */
	public RowSet limitRows(Session session,RowSet rows) throws HgException
	{
		execute(session);
		
		int offs = ValueConverter.toIntOrZero(offsetExpr.value);
		int cnt = ValueConverter.toIntOrZero(countExpr.value);
				
		// A negative count takes rows before the offset: offset 10 and count -3 become offset 7
		// and count 3, which gives rows 7, 8 and 9.
		if (cnt < 0)
		{
			offs += cnt;
			
			cnt = Math.abs(cnt);
		}
		
		// A negative offset counts back from the end: with 20 rows, -5 becomes 15.
		if (offs < 0)
			offs = rows.size()+offs;
		
		// When the window starts past the last row, the given set is emptied in place and
		// returned.
		if (offs >= rows.size())
		{
			rows.clear();
			return rows;
		}
		
		RowSet old = rows;
		// Otherwise a new set from the same source is filled, and the loop stops at the end of the
		// old rows.
		rows = old.createRowSet();
		
		for (int i=offs; i<offs+cnt && i<old.size(); i++)
			rows.addObj(old.getData(i));
		
		return rows;
	}
}
