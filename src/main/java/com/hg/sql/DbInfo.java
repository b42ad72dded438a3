package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.HashMap;

/**
 * This class implements some functions for database meta information like data dictionary comments.
 */
public class DbInfo
{
	/**
	 * One CommentLookup per object type, created on first getComment and then kept.
	 */
	private HashMap metaCaches = new HashMap();
	private DataSource dataStore;
	private static String VALID_TYPES;

	/**
	 * Constructor
	 * @param dataStore Data source used for accessing tables with meta information.
	 */
	public DbInfo(DataSource dataStore)
	{
		this.dataStore = dataStore;
	}
	
	/**
	 * Returns the comment for database object.
	 * @param session Current session
	 * @param type Object type
	 * @param name Object name
	 * @return Comment set for object or empty string if there is no comment.
	 * @throws HgException
	 */
	public String getComment(Session session,String type,String name) throws HgException  
	{
		checkType(type);
		if (metaCaches.get(type) == null)
			metaCaches.put(type,new CommentLookup(dataStore,type));

		return ((CommentLookup)metaCaches.get(type)).lookup(name);
	}
	
	/**
	 * Sets the comment for a database object. To delete a comment you can set an empty string as comment.
	 * @param session Session with user to authorize for setting the comment.
	 * @param type Object type
	 * @param name Object name
	 * @param comment Comment text
	 * @throws HgException
	 */
	public void setComment(Session session,String type,String name,String comment) throws HgException
	{
		// type goes unescaped into the WHERE clause below, so it must pass checkType first. Single
		// quotes in name are doubled.
		checkType(type);
		Privileges.checkComment(session,type,name);

		// An empty comment deletes the stored row, if one exists. A non-empty comment updates an
		// existing row or inserts a new one.
		if (comment.length() > 0)
		{
			if (getComment(session,type,name).length() > 0)
			{
				HashMap auModel = new HashMap();
				auModel.put("F_COMMENT",comment);
				dataStore.update(null,"COMMENT",auModel,new StringBuffer("F_TYPE='").append(type).append("' AND F_NAME='").append(name.replace("'","''")).append("'").toString());
			}
			else
			{
				HashMap auModel = new HashMap();
				auModel.put("F_TYPE",type);
				auModel.put("F_NAME",name);
				auModel.put("F_COMMENT",comment);
				dataStore.insert(null,"COMMENT",auModel);
			}
		}
		else 
		if (getComment(session,type,name).length() > 0)
			dataStore.delete(null,"COMMENT",new StringBuffer("F_TYPE='").append(type).append("' AND F_NAME='").append(name.replace("'","''")).append("'").toString());

		((CommentLookup)metaCaches.get(type)).reset();
	}

	/**
	 * Drops the cached comments, so they are read again from the data source on next use.
	 */
	public void reset()
	{
		metaCaches.clear();
	}

	private static void checkType(String type) throws HgException  
	{
		// Matches "type," against the comma-terminated list. String.valueOf turns null into
		// "null", which is rejected with HgException.
		if (VALID_TYPES.indexOf(new StringBuffer(String.valueOf(type)).append(",").toString()) < 0)
			throw new HgException(ResourceUtil.getString("comment.1",new String[] { type }));
	}
	
	/**
	 * Every entry must end with a comma for checkType to match it.
	 */
	static
	{
		StringBuffer out = new StringBuffer();
		out.append("SCHEMA").append(",");
		out.append("USER").append(",");
		out.append("ROLE").append(",");
		out.append("TABLE").append(",");
		out.append("TABLE_COLUMN").append(",");
		out.append("KEY_CHECK").append(",");
		out.append("KEY_UNIQUE").append(",");
		out.append("KEY_PRIMARY").append(",");
		out.append("KEY_FOREIGN").append(",");
		out.append("VIEW").append(",");
		out.append("VIEW_COLUMN").append(",");
		out.append("PROCEDURE").append(",");
		out.append("PROC_PARAM").append(",");
		out.append("TRIGGER").append(",");
		out.append("INDEX").append(",");
		out.append("SEQUENCE").append(",");
		out.append("SYNONYM").append(",");
		out.append("DICTIONARY").append(",");
		out.append("DIRECTORY").append(",");
		VALID_TYPES = out.toString();
	}
}
