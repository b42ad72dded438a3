/*
 * Panel around a VariableTree, with a search bar on top and four option checkboxes below. A search
 * walks the tree's rows from just past the current selection, expanding each row as it goes, and
 * wraps to the top once if nothing matches. selectPath expands the tree step by step along a list
 * of DocViews until the matching node is selected. The checkbox states are exposed only through
 * the is...Checked getters.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocView;
import com.hg.doc.DocumentQueryPanel;
import com.hg.doc.OverflowToolBar;
import com.hg.doc.TableCell;
import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

public class TreeOptions extends JPanel {
	private JCheckBox borderCheck;
	private JCheckBox refCheck;
	private JCheckBox labelCheck;
	private JCheckBox totalCheck;
	private SearchTextField searchField;
	private VariableTree tree;

	/**
	 * 选中给定路径
	 */
	public void selectPath(ArrayList path, int offset) {
		ArrayList nodes = new ArrayList();
		ItemTreeNode root = (ItemTreeNode) tree.getModel().getRoot();
		nodes.add(root);
		// offset picks which top-level branch of the root to start in. Path element 0 is then
		// matched among that branch's children.
		ItemTreeNode firstEl = (ItemTreeNode) root.getChildAt(offset);
		nodes.add(firstEl);
		try {
			expandTo(firstEl, path, 0);
			// An exception while walking, such as a child index out of range, is ignored. updateUI
			// is then skipped, and the tree keeps whatever was already expanded.
			tree.updateUI();
		} catch (Exception e) {
		}
	}

	private void expandTo(ItemTreeNode node, ArrayList path, int offset) throws HgException {
		// Children are matched by their display text against the DocView's name, so when two
		// siblings share a name the first one wins.
		String pathValue = ((DocView) path.get(offset)).getName();
		node.loadChildren();
		node.reloadChildren();
		for (int i = 0; i < node.getChildCount(); i++) {
			ItemTreeNode cn = (ItemTreeNode) node.getChildAt(i);
			if (cn.toString().equals(pathValue)) {
				// offset now points at the next path element. When it runs past the end, cn is the
				// target and gets selected.
				offset++;
				cn.loadChildren();
				cn.reloadChildren();
				if (offset < path.size()) {
					// Descent goes through the matched node's first child. For a table shape
					// without nested objects that child is the row group, and when the next path
					// element is a DocumentQueryPanel, the child at its TableCell's row is taken,
					// e.g. row 2 picks the third row node.
					ItemTreeNode item = (ItemTreeNode) cn.getChildAt(0);
					item.loadChildren();
					item.reloadChildren();
					if (item.getUserObject() instanceof ChildListNode
							&& path.get(offset) instanceof DocumentQueryPanel) {
						item = (ItemTreeNode) item
								.getChildAt(((TableCell) ((DocumentQueryPanel) path.get(offset)).model).row);
						item.loadChildren();
						item.reloadChildren();
					}
					expandTo(item, path, offset);
				} else {
					// Selecting and then expanding the selection path also opens the target node
					// itself.
					tree.setSelectionPath(new TreePath(cn.getPath()));
					tree.expandPath(tree.getSelectionPath());
				}
				// Only the first matching child is followed.
				break;
			}
		}
	}

	public TreeOptions(DocBuilder doc) {
		this.tree = new VariableTree(doc, this);

		this.setLayout(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		JLabel label = new JLabel("查找:");
		toolBar.add(label, BorderLayout.WEST);
		searchField = new SearchTextField();
		searchField.addActionListener(new ActionListener() {
			// Pressing Enter searches only when there is text. The button always calls findNode,
			// which asks for text when the field is empty.
			public void actionPerformed(ActionEvent e) {
				if (searchField.getText().length() > 0) {
					findNode();
				}
			}
		});
		toolBar.add(searchField, BorderLayout.CENTER);
		JButton btnFind = new JButton(Resource.getIcon("query"));
		btnFind.setToolTipText("查找结点...");
		btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNode();
			}
		});
		toolBar.add(btnFind, BorderLayout.EAST);

		this.add(toolBar, BorderLayout.NORTH);
		this.add(new JScrollPane(tree), BorderLayout.CENTER);

		OverflowToolBar optionsToolBar = new OverflowToolBar();
		optionsToolBar.setFloatable(false);
		borderCheck = new JCheckBox("方框", true);
		refCheck = new JCheckBox("引用", true);
		labelCheck = new JCheckBox("标签", false);
		totalCheck = new JCheckBox("合计", false);
		optionsToolBar.add(borderCheck);
		optionsToolBar.add(refCheck);
		optionsToolBar.add(labelCheck);
		optionsToolBar.add(totalCheck);
		this.add(optionsToolBar, BorderLayout.SOUTH);
	}

	protected void findNode() {
		if (searchField.getText().length() > 0) {
			String keyword = searchField.getText().toLowerCase();
			// The search starts on the row after the first selected row, or at row 0 when nothing
			// is selected. For example, a selection at row 4 starts the search at row 5.
			int rowIndex = 0;
			if (tree.getSelectionRows() != null && tree.getSelectionRows().length > 0) {
				rowIndex = tree.getSelectionRows()[0] + 1;
			}
			// wrap is true when the search already starts from the top, so a miss needs no second
			// pass.
			boolean matched, wrap = (rowIndex == 0);
			matched = false;
			for (int i = rowIndex; i < tree.getRowCount(); i++) {
				// Expanding a row inserts its children right below it, and the loop bound is read
				// again each time, so the search also reaches collapsed nodes, depth first.
				tree.expandRow(i);
				String text = nodeText(tree.getPathForRow(i));
				if (text.toLowerCase().indexOf(keyword) >= 0) {
					tree.setSelectionRow(i);
					tree.scrollRowToVisible(i);
					matched = true;
					break;
				}
			}
			/**
			 * 如果未找到且未从头连续查找, 循环找到最后一个选择项, 尝试再找到一次
			 */
			if (!matched && !wrap) {
				// The second pass covers rows 0 through the selected row inclusive. Earlier
				// expansions happened below it, so its index is unchanged, and the selected node
				// itself can match when it is the only hit.
				for (int i = 0; i <= tree.getSelectionRows()[0]; i++) {
					tree.expandRow(i);
					String text = nodeText(tree.getPathForRow(i));
					if (text.toLowerCase().indexOf(keyword) >= 0) {
						tree.setSelectionRow(i);
						tree.scrollRowToVisible(i);
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				// Reached when both passes miss, or when a single pass that started from the top
				// misses.
				JOptionPane.showMessageDialog(this, "未找到");
			}
		} else {
			JOptionPane.showMessageDialog(this, "请输入待查找字符串");
			searchField.requestFocus();
		}
	}

	/**
	 * 获取指定Tree路径的文字
	 */
	public String nodeText(TreePath path) {
		// Matching uses the user object's toString, which for ItemNode user objects is the label.
		ItemTreeNode el = (ItemTreeNode) path.getLastPathComponent();
		return el.getUserObject().toString();
	}

	public boolean isRefChecked() {
		return refCheck.isSelected();
	}

	public boolean isBorderChecked() {
		return borderCheck.isSelected();
	}

	public boolean isLabelChecked() {
		return labelCheck.isSelected();
	}

	public boolean isTotalChecked() {
		return totalCheck.isSelected();
	}
}
