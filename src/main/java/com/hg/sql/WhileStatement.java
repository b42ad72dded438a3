package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * Class representing the SQL WHILE loop statement
 */
public class WhileStatement extends ParseContext{
	/**
	 * The condition to determine termination of the while loop; if null the loop runs until exited
	 */
	public Condition condition;
	/**
	 * Constructor for <tt>WhileStatement</tt>
	 * @param parent The enclosing ParseContext 
	 */
	public WhileStatement(ParseContext parent) {
		super(parent);
	}
	public void execute(Session sess) throws HgException{
		if(!prepared)
			prepare();
		waitWhilePaused(sess);
		// A null condition loops until a child throws the exit signal.
		while(condition==null || condition.isTrue(sess)){
			//Execute the loop
			try{
				super.execute(sess);
			}catch(HgException e){
				// The exit statement is passed as an HgException with this message; any other
				// error is thrown on.
				if(e.getMessage().equals("$SYS_SQL_EXIT$")){
					return;
				}else throw e;
			}
		}
	}
	public void prepare() throws HgException {
		if(condition!=null)
			condition.prepare();
		prepared = true;
	}
	public ArrayList getChildren(Session sess) throws HgException {
		ArrayList l = new ArrayList();
		if(!prepared)
			prepare();
		// The condition comes first, so path index 1 names the condition and the children start at
		// 2.
		l.add(condition);
		l.addAll(statements);
		return l;
	}
	public String getSql() {
		return new StringBuffer("WHILE ").append(condition.getSql()).toString();
	}

}
