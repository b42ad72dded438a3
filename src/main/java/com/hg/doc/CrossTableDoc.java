package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;

/**
 * 交叉表视图类
 * 
 */
public class CrossTableDoc extends DocView {
	/**
	 * 新建交叉表视图
	 * 
	 * @param builder 视图编辑器
	 * @param doc 交叉表
	 */
	public CrossTableDoc(DocBuilder builder, CrossTable doc) {
		super(builder, doc);
	}

	/**
	 * 取数据
	 * 
	 * @param db 会话
	 * @return 数据集
	 */
	public RowSet fetchRows(Session db) throws HgException {
		// The model must be a DocData; rows are refreshed against the given session.
		return ((DocData) model).refreshRowSet(db);
	}

	/**
	 * 新建交叉表视图
	 * 
	 * @param builder 视图编辑器
	 * @param doc 交叉表
	 */
	public CrossTableDoc(DocBuilder builder, XDoc doc) {
		this(builder, new CrossTable(doc));
	}

	@Override
	protected DocView createCopy() {
		// The copy wraps a clone of the model rather than the same instance.
		return new CrossTableDoc(editor, (CrossTable) model.clone());
	}

	protected String getIconName() {
		return "crosstable";
	}
}
