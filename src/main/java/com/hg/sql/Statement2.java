package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.sql.Types;

/**
 * A class to represent generic SQL Statements. This will be extended for specific SQL statements.
 */

public class Statement2 {
	/**
	 * A string constant to use for delimiting string items
	 */
	protected final static String SEPARATOR="#";

	public Object data;

	public int dataStyle= 1;

	public int dataType= Types.VARCHAR;

	public int style= 3;

	public Object value;

	public Object sortValue;

	protected boolean prepared=false;

	/**
	 * The input sql text buffer
	 */
	protected String sql="";

	public String getSql() {
		return sql;
	}

	/**
	 * ParseContext which holds local variables 
	 */
	public ParseContext scope;
	/**
	 * Flag which can be set to temporarily pause execution of the routine. 
	 * Execution can be restarted by resetting this flag
	 */
	public boolean paused=false;
	/**
	 * Constructor for <tt>Statement2</tt>
	 * @param scope The enclosing scope
	 * @param sql The SQL text
	 */
	public Statement2(ParseContext scope,String sql) {
		this.scope=scope;
		this.sql= sql;
	}
	/**
	 * Prepare the statement for execution. 
	 * @throws HgException If an error occurs
	 */
	public void prepare() throws HgException {
		prepared=true;
	}
	/**
	 * Returns a list of all immediate children to this object
	 * @return An empty list. Extended methods will return a list of children.
	 * @throws HgException If an error occurs
	 */
	public ArrayList getChildren(Session sess) throws HgException {
		return new ArrayList();
	}
	/**
	 * Find the path from this node of a search node in the extended SQL tree <p>
	 * The path for a statement is formed by appending the child index if the search node is a direct descendant.
	 * Else the search is continued in the child subtree and if found, the child index is appended to the result.
	 * @param search The node to be searched for among the descendants
	 * @return The path, or null if not found. The path is a comma separated Integer string of the child indexes from this statement. 
	 * @throws HgException 
	 */
	public String findPath(Session sess, Statement2 search) throws HgException{
		String path = null;
		ArrayList v = this.getChildren(sess);
		for(int e=0;e<v.size();e++){
			Statement2 fp2 = (Statement2)v.get(e);
			// Nodes are matched with equals, and the first match in depth-first order is used.
			if(fp2.equals(search)){
				// Paths are one-based, so the first child has index 1, for example "2,1" is the
				// first child of the second child.
				path = String.valueOf(e+1);
				break;
			}else{
				path = fp2.findPath(sess, search);//recursive
				if(path!=null){
					path = new StringBuffer().append(e+1).append(",").append(path).toString();
					break;
				}
			}
		}
		return path;
	}
	/**
	 * Find the object represented by the path from this object in the dependency tree
	 * @param sess The current session
	 * @param path The path generated using {@link #findPath}
	 * @return The object represented by path
	 * @throws HgException 
	 */
	public Statement2 findByPath(Session sess, String path) throws HgException{
		String[] v = path.split(",");
		// A non-numeric path element throws NumberFormatException rather than HgException.
		int inx = Integer.parseInt(v[0])-1;
		ArrayList children = getChildren(sess);
		Statement2 child=null;
		// A zero or negative index is not checked here and fails in the list lookup.
		if(children!=null && inx<children.size()){
			child = (Statement2)children.get(inx);
			if(v.length>1){
				child = child.findByPath(sess, path.substring(path.indexOf(",")+1));//recursive
			}
		}
		if(child!=null){
			return child;
		}else throw new HgException(ResourceUtil.getString("exp.1", new String[]{path}));	
	}
	/**
	 * Execute the statement
	 * @param sess The current session
	 * @throws HgException thrown if an error occurs.
	 */
	public void execute(Session sess) throws HgException {
		if(!prepared)
			prepare();
		waitWhilePaused(sess);
	}
	/**
	 * Resolve a named object to an in-memory {@link RowSet}<p>
	 * @param sess The current session
	 * @param name The name of the object to be resolved
	 * @return The in-memory RowSet for the object
	 * @throws HgException If an unresolved name is passed
	 */
	protected RowSet resolveRowSet(Session sess, String name) throws HgException{
		// The name $OUTPUT always maps to the session output before any scope lookup.
		if(name.equals("$OUTPUT"))
			return sess.outputRows;
			if(scope!=null){ 
				Object obj = scope.getVar(name);
				if(obj!=null){
					if(obj instanceof RowSet)
						return (RowSet)obj;
					else if(obj instanceof TypedStorage ){
						// A one-column typed list is wrapped as a rowset with a single column F1
						// of the list's type.
						TypedStorage v = (TypedStorage)obj;
						ArrayList fields = new ArrayList();
						fields.add(new Field("F1",v.getType()));
						RowSet rs = new RowSet(fields);
						for(int e=0;e<v.size();e++){
							rs.add().set(0, v.getObj(e));
						}
						return rs;
					}else throw new HgException(ResourceUtil.getString("exp.2", new String[]{name}));	
				}
				throw new HgException(ResourceUtil.getString("exp.3", new String[]{name}));	
			}
			
			throw new HgException(ResourceUtil.getString("exp.4", new String[]{name}));
		}
		/*
		 * Pause the execution of the query.
		 */
		public void waitWhilePaused(Session sess){
			// Waits only when a session with a pause state is present; it reports this statement
			// as the paused one and polls every 100 milliseconds.
			if (sess!=null && sess.batch != null && paused) {
				sess.batch.pending = this;
				sess.batch.ready = true;
				while (paused) {
					try {
						// An interrupt is swallowed and waiting goes on until the flag is cleared.
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}
				// The flag is set again after resuming, so the next call to this method pauses
				// again.
				paused = true;
			}
		}
		public void initChildren(ArrayList entries) throws HgException{
			//Do nothing
		}
		
	}
