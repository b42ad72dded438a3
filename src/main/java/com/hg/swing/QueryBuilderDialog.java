/*
 * Modal query designer. Picking a table or view in the database tree lists its fields, and any
 * change to the field selection, or an action on the condition or sort field, rebuilds a select
 * statement in the SQL text area. relation holds the current table or view, and buildSql does
 * nothing while it is null. The caller reads the final text, which the user may have edited,
 * through getQuerySql after the dialog closes.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.swing.browser.DraggableDatabaseTree;
import com.hg.swing.browser.RelationNode;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * <p>
 * 查询设计器：选择表或视图及其字段，填写条件和排序，生成select语句
 * </p>
 */
public class QueryBuilderDialog extends BaseDialog {
	public DbSession session;

	private DraggableDatabaseTree tree;
	private DefaultListModel fieldModel = new DefaultListModel();
	private JList fieldList = new JList(fieldModel);
	private ScrollTextArea sqlText = new ScrollTextArea();
	/** 当前选中的表或视图 */
	private RelationNode relation;

	public QueryBuilderDialog(DbSession session) {
		this.session = session;

		SearchTextField whereField = new SearchTextField();
		SearchTextField orderField = new SearchTextField();
		// Registered under the keys "where" and "order", which buildSql reads back through
		// getValue.
		items.add(new FormField("where", "条件", whereField));
		items.add(new FormField("order", "排序", orderField));
		// One listener is shared by both text fields, so either of them triggers a rebuild.
		ActionListener rebuild = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buildSql();
			}
		};
		whereField.addActionListener(rebuild);
		orderField.addActionListener(rebuild);

		tree = new DraggableDatabaseTree(session);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectRelation();
			}
		});
		fieldList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a selection still being adjusted and rebuilds
				// once it settles.
				if (!e.getValueIsAdjusting()) {
					buildSql();
				}
			}
		});

		JPanel right = new JPanel(new BorderLayout());
		JScrollPane fieldScroll = new JScrollPane(fieldList);
		fieldScroll.setBorder(BorderFactory.createTitledBorder("字段"));
		right.add(fieldScroll, BorderLayout.CENTER);
		right.add(createPanel(), BorderLayout.SOUTH);

		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				new JScrollPane(tree), right);
		top.setDividerLocation(220);
		sqlText.setBorder(BorderFactory.createTitledBorder("SQL"));
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, sqlText);
		main.setDividerLocation(280);

		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(560, 460);
		centerOnScreen();
		setTitle("查询设计器");
		setModal(true);
	}

	/**
	 * 选中表或视图时列出其字段
	 */
	private void selectRelation() {
		fieldModel.clear();
		// Cleared first, so a selection that is not a table or view leaves buildSql nothing to
		// build, and the SQL text keeps its previous contents.
		relation = null;
		if (tree.getSelectionPath() != null) {
			Object node = ((DatabaseTreeNode) tree.getSelectionPath()
					.getLastPathComponent()).getUserObject();
			if (node instanceof RelationNode) {
				relation = (RelationNode) node;
				try {
					ArrayList fields = relation.loadFields();
					for (int i = 0; i < fields.size(); i++) {
						fieldModel.addElement(((Field) fields.get(i)).name);
					}
				} catch (HgException e) {
					// On a load error relation stays set, so a statement is still built, as select
					// *.
					showError(e);
				}
			}
		}
		buildSql();
	}

	/**
	 * 由选择生成SQL；未选字段时取全部字段
	 */
	private void buildSql() {
		if (relation == null) {
			return;
		}
		StringBuffer sql = new StringBuffer("select ");
		// The entries are the field names added in selectRelation and are written as they stand.
		Object[] fields = fieldList.getSelectedValues();
		if (fields.length == 0) {
			sql.append("*");
		} else {
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(fields[i]);
			}
		}
		// Example: fields A and B of a relation whose qualified name is S.T, with condition A>1
		// and sort B, give "select A, B from S.T where A>1 order by B".
		sql.append(" from ").append(relation.getQualifiedName());
		// A blank condition or sort text adds no clause.
		String where = getValue("where").trim();
		if (where.length() > 0) {
			sql.append(" where ").append(where);
		}
		String order = getValue("order").trim();
		if (order.length() > 0) {
			sql.append(" order by ").append(order);
		}
		sqlText.setText(sql.toString());
	}

	/**
	 * 生成的（或用户修改后的）查询语句
	 */
	public String getQuerySql() {
		return sqlText.getText();
	}
}
