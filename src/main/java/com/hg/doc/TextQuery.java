package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;

/**
 * 分组表视图
 * 
 */
public class TextQuery extends DocView {
	/**
	 * 新建分组表视图
	 * 
	 * @param builder 视图编辑器
	 * @param group 分组表
	 */
	public TextQuery(DocBuilder builder, RollupGroup group) {
		super(builder, group);
	}

	/**
	 * 新建分组表视图
	 * 
	 * @param builder 视图编辑器
	 * @param doc 文档
	 */
	public TextQuery(DocBuilder builder, XDoc doc) {
		this(builder, new RollupGroup(doc));
	}

	/**
	 * 取分组表的数据
	 * 
	 * @param session 会话
	 * @return 数据集
	 */
	public RowSet queryRows(Session session) throws HgException {
		// The model is the RollupGroup passed to the constructor.
		return ((DocData) model).refreshRowSet(session);
	}

	protected DocView createCopy() {
		// The copy gets model.clone() rather than sharing this view's group.
		return new TextQuery(editor, (RollupGroup) model.clone());
	}

	protected String getIconName() {
		return "group";
	}
}
