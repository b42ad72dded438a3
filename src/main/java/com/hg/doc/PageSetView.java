/*
 * Editor view for a page set. It copies itself through the model's clone, and it gives a master
 * view's empty SQL a default query over the page set's current page rows.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;

/**
 * 分页视图
 * 
 */
public class PageSetView extends DocView {

	public PageSetView(DocBuilder builder, PageSetData data) {
		super(builder, data);
	}

	public PageSetView(DocBuilder builder, XDoc doc) {
		this(builder, new PageSetData(doc));
	}

	protected DocView createCopy() {
		return new PageSetView(editor, (PageSetData) model.clone());
	}

	protected String getIconName() {
		return "pageset";
	}

	/**
	 * 如果主视图的sql为空，则设置为检索此页集当前页数据集的默认sql
	 */
	public void ensureSqlDefault(DocView master) {
		Object psql = master.model.getAttribute("sql");
		// The default is written only when the master has no SQL or an empty one, so a query the
		// user entered is never replaced.
		if (psql == null || psql.toString().length() == 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("select * from a('").append(model.id).append(
					"','pageRowSet')");
			master.model.putAttribute("sql", buf.toString());
		}
	}

	public RowSet queryRows(Session session) throws HgException {
		// Delegates to the model, which refreshes and returns its row set.
		return ((DocData) model).refreshRowSet(session);
	}

}
