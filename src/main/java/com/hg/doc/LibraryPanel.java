/*
 * Abstract Swing panel that shows the entries of one library file as a JTree with thumbnail icons.
 * refreshEntries rebuilds the sorted names and the tree from the entries map; in treeMode, "/" in
 * a name makes folder nodes. The Add and Delete toolbar actions change entries, rebuild the tree
 * and call onEntriesChanged. Double-click calls onItemActivated, and dragging exports
 * toTransferObject as text while DragState.dragKind is set. The constructor calls initUi and then
 * onDocChanged, so a subclass's override runs before that subclass's own field initialisers and
 * constructor body.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 库页: 一个.xdoc文件中的条目(元件、图形、格式), 以缩略图列出; 可以从选中内容新增、删除条目,
 * 双击应用, 拖到页面上.
 */
public abstract class LibraryPanel extends JPanel {
	protected DocBuilder context;

	/** 库文件路径 */
	public String docPath;
	public String path;

	/** 名称 -> 条目 */
	protected HashMap entries = new HashMap();

	/** 条目名称, 排序后的 */
	protected ArrayList entryNames = new ArrayList();

	/** 名称中的"/"分出目录 */
	protected boolean treeMode = false;

	/** 重建后展开全部目录 */
	protected boolean autoExpand = true;

	protected JToolBar toolBar = new JToolBar();
	protected JTree tree = new JTree(new DefaultMutableTreeNode(""));

	public LibraryPanel(DocBuilder context, String docPath) {
		super(new BorderLayout());
		this.context = context;
		this.docPath = docPath;
		this.path = docPath;
		initUi();
		onDocChanged();
	}

	protected void initUi() {
		toolBar.setFloatable(false);
		toolBar.add(new ObjectAction("新增", Resource.getIcon("add"), this) {
			public void actionPerformed(ActionEvent e) {
				try {
					addEntry();
				} catch (Exception ex) {
					ErrorHandler.showError(LibraryPanel.this, ex);
				}
			}
		});
		toolBar.add(new ObjectAction("删除", Resource.getIcon("delete"), this) {
			public void actionPerformed(ActionEvent e) {
				// Only leaf entries can be deleted; selecting a folder or nothing gives "" and
				// does nothing.
				String name = getSelectedPath(true);
				if (name.length() > 0) {
					entries.remove(name);
					refreshEntries();
					onEntriesChanged();
				}
			}
		});
		add(toolBar, BorderLayout.NORTH);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp,
					boolean leaf, int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
				Object key = ((DefaultMutableTreeNode) value).getUserObject();
				// Only leaves whose user object is an entry key get a thumbnail and a short label;
				// folders and the root keep default rendering.
				if (leaf && key instanceof String && entries.containsKey(key)) {
					try {
						BufferedImage img = render(key);
						setIcon(new ImageIcon(img));
					} catch (Exception e) {
					}
					String name = (String) key;
					// Example: "shapes/arrow" is shown as "arrow".
					setText(name.substring(name.lastIndexOf('/') + 1));
				}
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onItemActivated();
				}
			}
		});
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			protected Transferable createTransferable(JComponent c) {
				// Folders and an empty selection return null, so no drag starts.
				String name = getSelectedPath(true);
				if (name.length() == 0) {
					return null;
				}
				// Set while the drag is in progress; exportDone resets it to "".
				DragState.dragKind = getDragKey();
				return new StringSelection(String.valueOf(toTransferObject(name)));
			}

			protected void exportDone(JComponent source, Transferable data, int action) {
				DragState.dragKind = "";
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/** 从当前选中内容新增条目 */
	public void addEntry() throws HgException {
		String name = JOptionPane.showInputDialog(toolBar, "名称:", "");
		if (name != null) {
			// Cancel (null) does nothing; an empty name is an error.
			if (name.length() == 0) {
				throw new HgException("名称不能为空");
			}
			storeEntry(name);
			refreshEntries();
			onEntriesChanged();
		}
	}

	/** 按名称重建条目树 */
	protected void refreshEntries() {
		entryNames = new ArrayList(entries.keySet());
		// Sorting before building puts siblings and folders in name order.
		Collections.sort(entryNames);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(getRootLabel());
		for (int i = 0; i < entryNames.size(); i++) {
			String name = (String) entryNames.get(i);
			DefaultMutableTreeNode parent = root;
			if (treeMode) {
				String[] parts = name.split("/");
				for (int j = 0; j < parts.length - 1; j++) {
					DefaultMutableTreeNode found = null;
					for (int k = 0; k < parent.getChildCount(); k++) {
						DefaultMutableTreeNode c = (DefaultMutableTreeNode) parent.getChildAt(k);
						// Reuses an existing folder node with the same label; leaves are excluded,
						// so an entry leaf is never treated as a folder.
						if (parts[j].equals(c.getUserObject()) && !c.isLeaf()) {
							found = c;
						}
					}
					if (found == null) {
						found = new DefaultMutableTreeNode(parts[j]);
						parent.add(found);
					}
					parent = found;
				}
			}
			// The leaf keeps the full name as its user object, since that is the key into entries.
			// Example: "shapes/arrow" sits under folder "shapes".
			parent.add(new DefaultMutableTreeNode(name));
		}
		tree.setModel(new DefaultTreeModel(root));
		if (autoExpand) {
			// getRowCount grows as rows expand, so nested folders are opened as well.
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		}
	}

	/**
	 * 选中条目的名称; leafOnly为false时目录也返回其路径. 未选中时为"".
	 */
	public String getSelectedPath(boolean leafOnly) {
		TreePath p = tree.getSelectionPath();
		// No selection, or only the root selected, gives "".
		if (p == null || p.getPathCount() < 2) {
			return "";
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
		Object key = node.getUserObject();
		if (key instanceof String && entries.containsKey(key)) {
			return (String) key;
		}
		if (leafOnly) {
			return "";
		}
		// A folder's path is built from its labels below the root. Example: root > shapes > lines
		// gives "shapes/lines".
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < p.getPathCount(); i++) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(((DefaultMutableTreeNode) p.getPathComponent(i)).getUserObject());
		}
		return sb.toString();
	}

	/** 双击条目: 子类应用它 */
	protected void onItemActivated() {
	}

	/** 拖出的内容 */
	protected Object toTransferObject(String key) {
		return key;
	}

	protected abstract void storeEntry(String id) throws HgException;

	protected abstract void onEntriesChanged();

	/** 重新读库文件 */
	public abstract void onDocChanged();

	protected abstract String getRootLabel();

	protected abstract String getDragKey();

	/** 条目的缩略图 */
	public abstract BufferedImage render(Object o);
}
