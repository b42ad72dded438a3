/*
 * Turns pre-split statement lines into a tree of procedural statements, with one shared cursor,
 * position, walking the line array. parse calls parseStatement until every line is consumed.
 * parseStatement picks a handler by the leading keyword, and the block handlers recurse into it
 * with their own ParseContext as the parent scope. Handlers rewrite the current line in place to
 * strip a keyword they have consumed, so the rest of that line is parsed again as the next
 * statement. When sourceText is given and the result is a single CREATE VIEW, PROCEDURE, TRIGGER
 * or DICTIONARY statement, parse also stores the text after its AS as the object's body.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;

public class StatementParser
{
	private String[] lines;
	private int position = 0;
	private ParseContext scope;
	private String sourceText;
	
	public StatementParser(ParseContext scope,String[] lines,String sourceText)
	{
		this.lines = lines;
		this.scope = scope;
		this.sourceText = sourceText;
	}
	
	public ArrayList parse() throws HgException
	{
		ArrayList statements = new ArrayList();
		
		while (position < lines.length)
			statements.add(parseStatement(scope));
		
		// The body is only taken from the raw source text when the whole input parsed to one SQL
		// statement; prepare must run first so that kind and the DdlStatement are set.
		if (statements.size() == 1 && statements.get(0) instanceof SqlStatement && sourceText != null)
		{
			SqlStatement stmt = (SqlStatement)statements.get(0);
			stmt.prepare();
			
			// kind 6 carries a DdlStatement
			if (stmt.kind == 6 && (((DdlStatement)stmt.statement).objectType.equals("VIEW") || 
								((DdlStatement)stmt.statement).objectType.equals("PROCEDURE") || 
								((DdlStatement)stmt.statement).objectType.equals("TRIGGER") ||
								((DdlStatement)stmt.statement).objectType.equals("DICTIONARY")))
			{
				// Finds the first whitespace character followed by "AS" and another whitespace
				// character. For "CREATE VIEW V AS SELECT * FROM T" the body becomes "SELECT *
				// FROM T". The i+3 bound check makes the charAt(i+3) read stay inside the string.
				for (int i=0; i<sourceText.length(); i++)
				{
					if (sourceText.charAt(i) <= ' ')
					{
						String next = i+3 < sourceText.length() ? sourceText.substring(i+1,i+3).toUpperCase() : "";
	
						if (next.equals("AS") && sourceText.charAt(i+3) <= ' ')
						{
							sourceText = sourceText.substring(i+3).trim();
							
							if (((DdlStatement)stmt.statement).objectType.equals("PROCEDURE") || 
								((DdlStatement)stmt.statement).objectType.equals("TRIGGER") ||
								((DdlStatement)stmt.statement).objectType.equals("DICTIONARY"))
							{
								// The TYPE option defaults to "SQL"; only a JAVA body is passed
								// through ExprUtil.encodeSource before it is stored under SOURCE.
								if (MapValues.getString(((DdlStatement)stmt.statement).options,"TYPE","SQL").equals("JAVA"))
									((DdlStatement)stmt.statement).options.put("SOURCE",ExprUtil.encodeSource(sourceText));
								else
									((DdlStatement)stmt.statement).options.put("SOURCE",sourceText);
							}
							else if (((DdlStatement)stmt.statement).objectType.equals("VIEW"))
								((DdlStatement)stmt.statement).options.put("SQL",sourceText);
							
							// Once the body is in the options, the statement's own SQL text is
							// blanked.
							stmt.sql = "";
							break;
						}		
					}
				}
				// The field is cleared even if no AS was found, so a later parse call skips this
				// step.
				sourceText = null;
			}
		}
		
		return statements;
	}

	private Statement2 parseStatement(ParseContext scope) throws HgException
	{
		Statement2 stmt = null;
		String statement = "";
		
		// Only lines starting with "CREATE " fill statement, after dropping an optional "OR
		// REPLACE"; an "OR" not followed by "REPLACE" is rejected. The line itself is left
		// unchanged.
		if (lines[position].trim().startsWith("CREATE "))
		{
			statement = lines[position].trim().substring(7).trim();
			if (statement.startsWith("OR "))
			{
				statement = statement.substring(3).trim();
				if (statement.startsWith("REPLACE "))
					statement = statement.substring(7).trim();
				else
					throw new HgException(ResourceUtil.getString("parser.1", new String[] { "REPLACE" }));
			}
		}
		
		if (statement.startsWith("VIEW ") || statement.startsWith("PROCEDURE ") || statement.startsWith("TRIGGER ") ||
			statement.startsWith("DICTIONARY "))
		{
			// A CREATE of these four object types needs " AS "; without it the parser throws.
			int opt1 = ExprUtil.indexOf(lines[position]," AS ");
			if (opt1  > 0)
			{
				String options = lines[position].substring(opt1+4).trim();
				// A body not starting with "BEGIN " stays on one line and becomes a single
				// SqlStatement.
				if (!options.startsWith("BEGIN "))
				{
					stmt = new SqlStatement(scope,lines[position]);
					position++;
				}
				else
				{
					// A BEGIN body is rebuilt into one text: the header up to AS, then each inner
					// line ended with ";\n". Nested "BEGIN " prefixes raise the nesting count, and
					// each "END" line lowers it, so only the END that brings the count to zero
					// closes the body. Stripping "BEGIN " leaves the rest of that line at the same
					// position for the next pass.
					StringBuffer out = new StringBuffer();
					out.append(lines[position].substring(0,opt1+4)).append("\nBEGIN\n ");
					lines[position] = lines[position].substring(opt1+4).trim().substring(6);
					int nestCount = 1;
					
					while (position < lines.length)
					{
						if (lines[position].trim().equals("END"))
						{
							position++;
							nestCount--;
							
							if (nestCount == 0)
							{
								out.append("END");
								break;
							}
							else
								out.append("END;\n");
						}
						else if (lines[position].trim().startsWith("BEGIN "))
						{
							lines[position] = lines[position].trim().substring(6);
							out.append("BEGIN\n ");
							nestCount++;
						}
						else
						{
							out.append(lines[position]).append(";\n");
							position++;
						}
					}
					
					if (nestCount == 0)
						stmt = new SqlStatement(scope,out.toString());
					else
						throw new HgException(ResourceUtil.getString("blk.3"));
				}
			}
			else
				throw new HgException(ResourceUtil.getString("blk.2",new String[] { "CREATE","AS" }));
		}
		else if (lines[position].trim().startsWith("BEGIN "))
		{
			// "BEGIN " is stripped and the rest of the line becomes the block's first statement;
			// the IF, FOR, LOOP and WHILE branches below do the same with their keywords.
			lines[position] = lines[position].trim().substring(6);
			stmt = parseBlock(scope);
		}
		else if (lines[position].trim().startsWith("IF "))
		{
			lines[position] = lines[position].trim().substring(3);
			stmt = parseIf(scope);
		}
		else if (lines[position].trim().startsWith("FOR "))
		{
			lines[position] = lines[position].trim().substring(4);
			stmt = parseFor(scope);
		}
		else if (lines[position].trim().startsWith("LOOP "))
		{
			lines[position] = lines[position].trim().substring(5);
			stmt = parseLoop(scope);
		}
		else if (lines[position].trim().startsWith("WHILE "))
		{
			lines[position] = lines[position].trim().substring(6);
			stmt = parseWhile(scope);
		}
		else if (lines[position].trim().equals("EXIT"))
		{
			stmt = new ExitStatement(scope,"");
			position++;
		}
		else if (lines[position].trim().startsWith("EXIT "))
		{
			// EXIT alone gives an ExitStatement with an empty argument; "EXIT WHEN" passes the
			// condition text after WHEN; any other text after EXIT throws.
			lines[position] = lines[position].trim().substring(5).trim();
			if (lines[position].length() > 5 && lines[position].startsWith("WHEN "))
			{
				stmt = new ExitStatement(scope,lines[position].substring(5));
				position++;
			}
			else
				throw new HgException(ResourceUtil.getString("blk.2",new String[] { "EXIT","WHEN" }));
		}
		else if (lines[position].trim().equals("RETURN"))
		{
			// RETURN builds a BlockStatement from the text after the keyword, or from an empty
			// string when there is none.
			stmt = new BlockStatement(scope,"");
			position++;
		}
		else if (lines[position].trim().startsWith("RETURN "))
		{
			stmt = new BlockStatement(scope,lines[position].trim().substring(7));
			position++;
		}
		else if (lines[position].trim().equals("RAISE"))
		{
			stmt = new RaiseStatement(scope,"");
			position++;
		}
		else if (lines[position].trim().startsWith("RAISE "))
		{
			stmt = new RaiseStatement(scope,lines[position].trim().substring(6));
			position++;
		}
		else
		{
			// A ":=" at a position after the first character makes an assignment, with the trimmed
			// target on the left and the untrimmed expression on the right; any other line is
			// taken as plain SQL.
			int pos = ExprUtil.indexOf(lines[position],":=");
			
			if (pos > 0)
				stmt = new AssignExpr(scope,lines[position].substring(0,pos).trim(),lines[position].substring(pos+2));
			else
				stmt = new SqlStatement(scope,lines[position]);
			
			position++;
		}
		
		return stmt;
	}

	/**
	 * Statements are collected into a new child ParseContext until an exact "END" line. A line
	 * starting with EXCEPTION starts the handler list, and every later statement goes there
	 * instead. Without an END the parser throws.
	 */
	private Statement2 parseBlock(ParseContext scope) throws HgException
	{
		ParseContext blk = new ParseContext(scope);
		boolean ended = false;
		boolean inCatch = false;
		
		while (position < lines.length)
		{
			if (lines[position].trim().equals("END"))
			{
				ended = true;
				position++;
				break;
			}
			else if (lines[position].trim().startsWith("EXCEPTION"))
			{
				// The text after EXCEPTION stays at the same position, so it is parsed as the
				// first handler.
				lines[position] = lines[position].trim().substring(9).trim();
				blk.handlers = new ArrayList();
				inCatch = true;
			}
			else if (!inCatch)
				blk.statements.add(parseStatement(blk));
			else
				blk.handlers.add(parseStatement(blk));
		}
		
		if (ended)
			return blk;
		else
			throw new HgException(ResourceUtil.getString("blk.4"));
	}

	/**
	 * The conditions and branches lists are kept in step: entry n of conditions guards branch n.
	 * Statements go into whichever branch was added last.
	 */
	private Statement2 parseIf(ParseContext scope) throws HgException
	{
		boolean ended = false;
		int pos = ExprUtil.indexOf(lines[position]," THEN ");
		
		if (pos >= 0)
		{
			IfStatement stmt = new IfStatement(scope);
			stmt.conditions.add(new Condition(scope,lines[position].substring(0,pos)));
			ParseContext blk = new ParseContext(scope);
			stmt.branches.add(blk);
			
			lines[position] = lines[position].substring(pos+5);
			
			while (position < lines.length)
			{
				// The closing line is any line starting with "END " whose remaining text ends in
				// "IF".
				if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("IF"))
				{
					ended = true;
					position++;
					break;
				}
				else if (lines[position].trim().startsWith("ELSIF ") || 
						 (lines[position].trim().startsWith("ELSE ") && 
						  lines[position].trim().substring(4).trim().startsWith("IF ")))
				{
					if (lines[position].trim().startsWith("ELSIF "))
						lines[position] = lines[position].trim().substring(6);
					else
						lines[position] = lines[position].trim().substring(4).trim().substring(2).trim();;
					
					pos = ExprUtil.indexOf(lines[position], " THEN ");
					if (pos > 0)
					{
						stmt.conditions.add(new Condition(scope,lines[position].substring(0,pos)));
						blk = new ParseContext(scope);
						stmt.branches.add(blk);
						
						lines[position] = lines[position].substring(pos+5);
					}
					else
						throw new HgException(ResourceUtil.getString("parser.1",new String[] { "THEN" }));
				}
				else if (lines[position].trim().startsWith("ELSE "))
				{
					// A null condition marks the final else branch.
					stmt.conditions.add(null);
					lines[position] = lines[position].trim().substring(5);
					blk = new ParseContext(scope);
					stmt.branches.add(blk);
				}
				else
					blk.statements.add(parseStatement(blk));
			}
			
			if (ended)
				return stmt;
			else
				throw new HgException(ResourceUtil.getString("blk.1",new String[] { "IF" }));
		}
		else
			throw new HgException(ResourceUtil.getString("parser.1",new String[] { "THEN" }));
	}

	/**
	 * Same layout as parseIf, with one condition before " LOOP " and a body that runs until a line
	 * starting with "END " and ending in "LOOP".
	 */
	private Statement2 parseWhile(ParseContext scope) throws HgException
	{
		boolean ended = false;
		int pos = ExprUtil.indexOf(lines[position]," LOOP ");
		
		if (pos >= 0)
		{
			WhileStatement loop = new WhileStatement(scope);
			loop.condition = new Condition(scope,lines[position].substring(0,pos));
			
			lines[position] = lines[position].substring(pos+5);
			
			while (position < lines.length)
			{
				if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP"))
				{
					ended = true;
					position++;
					break;
				}
				else
					loop.statements.add(parseStatement(loop));
			}
			
			if (ended)
				return loop;
			else
				throw new HgException(ResourceUtil.getString("blk.1",new String[] { "WHILE" }));
		}
		else
			throw new HgException(ResourceUtil.getString("parser.1",new String[] { "LOOP" }));
	}

	private Statement2 parseLoop(ParseContext scope) throws HgException
	{
		boolean ended = false;
		// No condition is assigned here, and the body runs until the matching END LOOP.
		WhileStatement loop = new WhileStatement(scope);
			
		while (position < lines.length)
		{
			if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP"))
			{
				ended = true;
				position++;
				break;
			}
			else
				loop.statements.add(parseStatement(loop));
		}

		if (ended)
			return loop;
		else
			throw new HgException(ResourceUtil.getString("blk.1",new String[] { "LOOP" }));
	}

	/**
	 * The part before " LOOP " is split at " IN " into a loop variable and a range. For "i IN
	 * 1..10" the variable is "i", and the parts around ".." become the lower and upper bounds of a
	 * ForLoopStatement.
	 */
	private Statement2 parseFor(ParseContext scope) throws HgException
	{
		boolean ended = false;
		int pos = ExprUtil.indexOf(lines[position]," LOOP ");

		if (pos >= 0)
		{
			String decl = lines[position].substring(0,pos);

			lines[position] = lines[position].substring(pos+5);
			pos = ExprUtil.indexOf(decl, " IN ");
			
			if (pos > 0)
			{
				String var = decl.substring(0,pos).trim();
				String range = decl.substring(pos+3);
				ParseContext loop;
				
				pos = ExprUtil.indexOf(range,"..",false);
				
				// A range without ".." is given whole to ForEachRowStatement.
				if (pos > 0)
					loop = new ForLoopStatement(scope,var,range.substring(0,pos),range.substring(pos+2));
				else
					loop = new ForEachRowStatement(scope,var,range);

				while (position < lines.length)
				{
					if (lines[position].trim().startsWith("END ") && lines[position].trim().substring(3).trim().endsWith("LOOP"))
					{
						ended = true;
						position++;
						break;
					}
					else
						loop.statements.add(parseStatement(loop));
				}

				if (ended)
					return loop;
				else
					throw new HgException(ResourceUtil.getString("blk.1",new String[] { "FOR" }));
			}
			else
				throw new HgException(ResourceUtil.getString("parser.1",new String[] { "IN" }));
		}
		else
			throw new HgException(ResourceUtil.getString("parser.1",new String[] { "LOOP" }));
	}

}
