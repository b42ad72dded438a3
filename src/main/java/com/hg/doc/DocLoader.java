/*
 * Loads documents by file path for its ObjectCache base and reports an entry expired when the file
 * is gone or its modification time differs from the time stamped on the document when it was
 * loaded.
 */
package com.hg.doc;

public class DocLoader extends com.hg.util.ObjectCache
{
	private static DocLoader instance=null;

	public static DocLoader getInstance()
	{
		if(instance==null)
		{
			instance = new DocLoader();
		}
		return instance;
	}
	protected boolean isExpired(java.lang.String key,Object obj)
	{
		boolean expired=true;
		java.io.File file=new java.io.File(key);
		if(file.exists())
		{
			expired= (file.lastModified()!=((XDoc)obj).createTime.getTime());
		}
		return expired;
	}
	protected Object load(java.lang.String key) throws com.hg.util.HgException
	{
		com.hg.util.Log.info("加载XDOC:"+key);
		// A ".zdoc" suffix, in any case, reads the zipped form.
		com.hg.doc.XDoc doc = XmlReader.read(key);
		doc.createTime=new java.util.Date(new java.io.File(key).lastModified());
		return doc;
	}
}
