/*
 * Panel holding a tree of the active document's parameters, connections, row sets and content
 * elements, with a toolbar and two popup menus. Nodes load their children lazily just before they
 * expand. The action handlers change the active document's collections and then repopulate either
 * the affected node or the whole tree. Buttons are mapped to handlers by name in initActions, and
 * setDocument loads the tree.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.PoolConfig;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ParamTreePanel extends JPanel
{

	/**
	 * The tree view; every handler reads its current selection and reloads it after changes.
	 */
	private ValueSaver tree;
	private DocBuilder dataSource;
	/**
	 * Actions keyed by name, filled by initActions and shared by the toolbar and both popup menus.
	 */
	public HashMap actions = new HashMap();
	/**
	 * Shown when the selected node is a DocTreeNode; nodeMenu is shown for any other node.
	 */
	private JPopupMenu contextMenu;
	private JPopupMenu nodeMenu;

	public ParamTreePanel(DocBuilder dataSource)
	{
		super(new BorderLayout());
		this.dataSource = dataSource;
		tree = new ValueSaver(dataSource);
		// Children are loaded just before a node expands; a failure is shown to the user but does
		// not veto the expansion.
		tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
			{
				Object comp = event.getPath().getLastPathComponent();
				try
				{
					if (comp instanceof DocTreeNode)
					{
						((DocTreeNode) comp).populate();
					}
					else if (comp instanceof ContentNode)
					{
						((ContentNode) comp).loadChildren();
					}
				}
				catch (Exception err)
				{
					ErrorHandler.showError(err);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
			{
			}
		});
		tree.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A right click opens the menu for the current selection, not for the row under
				// the pointer.
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					showPopup(e.getX(), e.getY());
				}
				// A double left click does the same as the edit action.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				{
					addToSelected();
				}
			}

			public void mousePressed(MouseEvent e)
			{
			}

			public void mouseReleased(MouseEvent e)
			{
			}

			public void mouseEntered(MouseEvent e)
			{
			}

			public void mouseExited(MouseEvent e)
			{
			}
		});

		add(new JScrollPane(tree), "Center");
		JToolBar bar = new JToolBar("参数与数据");
		bar.setRollover(true);

		// Must run before the lookups below, otherwise actions.get returns null for every key.
		initActions();
		bar.add((ObjectAction) actions.get("addInnerParam"));
		bar.add((ObjectAction) actions.get("add"));
		bar.add((ObjectAction) actions.get("edit"));
		bar.add((ObjectAction) actions.get("del"));
		bar.add((ObjectAction) actions.get("translate"));
		add(bar, "North");
		contextMenu = new JPopupMenu();
		contextMenu.add((ObjectAction) actions.get("add"));
		nodeMenu = new JPopupMenu();
		nodeMenu.add((ObjectAction) actions.get("edit"));
		nodeMenu.add((ObjectAction) actions.get("del"));

	}

	private void initActions()
	{
		// The add action calls reloadNode, edit calls addToSelected, del calls deleteSelected,
		// refresh calls editSelected and translate calls refreshTree.
		actions.put("add", new ObjectAction("添加", Resource.getIcon("add"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				reloadNode();
			}
		});
		actions.put("addInnerParam", new ObjectAction("添加内置参数", Resource.getIcon("right"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				importParams();
			}
		});
		actions.put("edit", new ObjectAction("编辑", Resource.getIcon("edit"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				addToSelected();
			}
		});
		actions.put("del", new ObjectAction("删除", Resource.getIcon("delete"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteSelected();
			}
		});
		actions.put("refresh", new ObjectAction("刷新", Resource.getIcon("refresh"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				editSelected();
			}
		});
		actions.put("translate", new ObjectAction("多语言翻译", Resource.getIcon("translate"), this)
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshTree();
			}
		});
	}

	protected void showPopup(int x, int y)
	{
		// Without a selection no menu is shown.
		if (tree.getSelectionPath() == null)
			return;

		if (tree.getSelectionPath().getLastPathComponent() instanceof DocTreeNode)
		{
			contextMenu.show(tree, x, y);
		}
		else
		{
			nodeMenu.show(tree, x, y);
		}
	}

	/**
	 * Offers the built-in parameters from two bundled documents as "name,caption" entries. Each
	 * confirmed entry whose name is not yet in the active document gets the matching parameter
	 * object added; names that already exist are reported and skipped. The tree is reloaded
	 * afterwards.
	 */
	protected void importParams()
	{
		try
		{
			// Both resources are read relative to the XDoc class.
			XDoc doc = XmlReader.read(
				XDoc.class.getResourceAsStream("innerParam.xdoc"), false);
				XDoc doc2 = XmlReader.read(
					XDoc.class.getResourceAsStream("uinfo.xdoc"), false);
					ArrayList list = doc.getOrderParams();
					list.addAll(doc2.getOrderParams());
					String[] arr = new String[list.size()];

					for (int i = 0; i < list.size(); i++)
					{
						DocParam param = (DocParam) list.get(i);
						arr[i] = new StringBuffer().append(param.name).append(",")
							.append(param.caption).toString();
					}

					SelectParamDialog dialog = new SelectParamDialog(arr);
					dialog.setLocationRelativeTo(tree);
					dialog.setVisible(true);

					XDoc doc1 = dataSource.getActiveView().getDocument();
					// Selections are read only after setVisible returns and only when the dialog
					// reports confirmation.
					if (dialog.confirmed)
					{
						String[] selected = dialog.getSelectedItems();
						for (int i = 0; i < selected.length; i++)
						{
							boolean exists = false;
							for (int j = 0; j < doc1.params.size(); j++)
							{
								// The name is the part before the first comma of the
								// "name,caption" entry.
								if (((DocParam) doc1.params.get(j)).name.equals(selected[i].split(",")[0]))
								{

									JOptionPane.showMessageDialog(this,
										new StringBuffer().append("参数").append(selected[i].split(",")[0]).append("已经存在")
										.toString());
									exists = true;
									break;
								}
							}

							if (!exists)
							{
								// If both resources define the same name, the first match in the
								// merged list is added.
								for (int j = 0; j < list.size(); j++)
								{
									if (((DocParam) list.get(j)).name.equals(selected[i].split(",")[0]))
									{
										doc1.params.add((DocParam) list.get(j));
										break;
									}
								}
							}
						}
						tree.loadDocument(doc1);
						tree.updateUI();
					}
		}
		catch (Exception err)
		{
			ErrorHandler.showError(this, err);
		}

	}

	/**
	 * Reloads the selected node's children, the same way the expand listener does.
	 */
	protected void editSelected()
	{
		if (tree.getSelectionPath() == null)
			return;
        Object comp = tree.getSelectionPath().getLastPathComponent();
		try
		{
			if (comp instanceof DocTreeNode)
			{
				((DocTreeNode) comp).populate();
			}
			else if (comp instanceof ContentNode)
			{
				((ContentNode) comp).loadChildren();
			}
		}
		catch (Exception err)
		{
			ErrorHandler.showError(err);
		}
	}

	/**
	 * The path must have a parent. Under a DocTreeNode, the parent's nodeName picks the
	 * collection: a parameter is removed by object, while a connection or row set is removed from
	 * its map by name. Other node names change nothing.
	 */
	private void removeNode(TreePath path) throws HgException
	{
		Object obj = path.getLastPathComponent();
		Object parent = path.getParentPath().getLastPathComponent();
		if (parent instanceof DocTreeNode)
		{
			Object tmp = ((DefaultMutableTreeNode) obj).getUserObject();
			if (((DocTreeNode) parent).nodeName.equals("params"))
			{
				dataSource.getActiveView().getDocument().params.remove((DocParam) tmp);
			}
			else if (((DocTreeNode) parent).nodeName.equals("dbconns"))
			{
				dataSource.getActiveView().getDocument().connMap.remove(((PoolConfig) tmp).name);
			}
			else if (((DocTreeNode) parent).nodeName.equals("rowsets"))
			{
				dataSource.getActiveView().getDocument().rowSetMap.remove(((DataSetRef) tmp).name);
			}
		}
		else if (obj instanceof ContentNode)
		{
			((ElementLayout) ((ContentNode) parent)
				.getUserObject()).children.remove(((ElementLayout) ((ContentNode) obj)
				.getUserObject()));
		}
	}

	protected void deleteSelected()
	{
		if (tree.getSelectionPaths() == null)
			return;

		try
		{
			TreePath[] paths = tree.getSelectionPaths();
			TreePath temp = null;//previous
			boolean isTheSameParent = true;
			boolean isValidDeletion = false;
			// Each path's parent is compared with the previous one; after the loop temp holds the
			// parent of the last path.
			for (int i = 0; i < paths.length; i++)
			{
				if (temp != null)
				{
					if (!temp.equals(paths[i].getParentPath()))
					{
						isTheSameParent = false;
					}
				}
				temp = paths[i].getParentPath();
				// One path with a DocTreeNode or ContentNode parent is enough to allow the
				// deletion of the whole selection.
				if (temp != null && (temp.getLastPathComponent() instanceof DocTreeNode
					|| temp.getLastPathComponent() instanceof ContentNode))
				{
					isValidDeletion = true;
				}
			}

			if (!isValidDeletion)
			{
				ErrorHandler.showMessage(tree, "请选择数据");
				return;
			}
			// Option type 0 is YES_NO_OPTION and a result of 0 is YES_OPTION.
			if (JOptionPane.showConfirmDialog(tree,
				"确实要删除吗?", "删除", 0) == 0)
			{
				// A failing removal ends the loop in the outer catch, and the removals made before
				// it remain.
				for (int i = 0; i < paths.length; i++)
				{
					removeNode(paths[i]);
				}

				// If all paths share one parent, only that node is repopulated; otherwise the
				// whole tree is rebuilt from the document.
				if (isTheSameParent)
				{
					Object obj = temp.getLastPathComponent();
					try
					{
						if (obj instanceof DocTreeNode)
						{
							((DocTreeNode) obj).populate();
						}
						else if (obj instanceof ContentNode)
						{
							((ContentNode) obj).loadChildren();
						}
					}
					catch (Exception err)
					{
						ErrorHandler.showError(err);
					}

				}
				else
				{
					tree.loadDocument(dataSource.getActiveView().getDocument());
				}
				tree.updateUI();
			}
		}
		catch (Exception err)
		{
			ErrorHandler.showError(this, err);
		}

	}

	/**
	 * The selected node's parent must be a DocTreeNode, which receives the node's user object
	 * through updateObject; otherwise a "select data" message is shown.
	 */
	protected void addToSelected()
	{
		boolean temp = false;
		if (tree.getSelectionPath() != null)
		{
            Object comp = tree.getSelectionPath().getLastPathComponent();
            Object parentComp = tree.getSelectionPath().getParentPath().getLastPathComponent();
			if (parentComp instanceof DocTreeNode)
			{
				temp = true;
				Object obj = ((DefaultMutableTreeNode) comp).getUserObject();
				((DocTreeNode) parentComp).updateObject(obj);
				tree.updateUI();
			}
		}

		if (!temp)
			ErrorHandler.showMessage(tree, "请选择数据");
	}

	/**
	 * Every DocTreeNode on the selected path, from the root down, gets addNode and then populate;
	 * an error on one node is shown and the loop goes on.
	 */
	protected void reloadNode()
	{
		if (tree.getSelectionPath() == null)
			return;

		Object[] nodes = tree.getSelectionPath().getPath();

		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] instanceof DocTreeNode)
			{
				try
				{
					((DocTreeNode) nodes[i]).addNode();
					((DocTreeNode) nodes[i]).populate();
					tree.updateUI();
				}
				catch (Exception err)
				{
					ErrorHandler.showError(err);
				}
			}
		}
	}

	protected void refreshTree()
	{
		tree.translate();
	}

	public void setDocument(XDoc doc)
	{
		tree.loadDocument(doc);
		// Selects row 0 after loading.
		tree.setSelectionInterval(0, 0);
	}

}
