/*
 * Panel with a search bar above, an ElementTree in a scroll pane and a field below showing the
 * selected node's text. setDocument replaces the tree and wires the selection display and drag
 * handler; search and selectNode walk the tree row by row, expanding each row so nodes loaded on
 * demand become reachable rows. The selection helpers read text or a unique XPath from the
 * selected element or attribute.
 */
package com.hg.swing.tree;

import com.hg.doc.TextUtil;
import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * ElementTree控件的容器面板
 */
public class ElementTreePanel extends JPanel
{
	private SearchTextField searchField; //输入查找条件
	private SearchTextField pathField; //底端显示选中结点的文本
	public ElementTree tree;//文档树控件
	private JScrollPane scrollPane;
	/**
	 * Copied into each tree that setDocument builds, so it must be set before setDocument to take
	 * effect.
	 */
	public DragDropHandler dragHandler; //拖放时的响应处理程序
	
	/**
	 * 在底端文本框内按Enter键发出的事件
	 * @param listener
	 */
	public void addSearchListener(ActionListener listener)
	{
		// Making the bottom field editable lets the user type there and press Enter to raise the
		// listener's event.
		pathField.setEditable(true);
		pathField.addActionListener(listener);//ActionEvent集中在底端文本框
	}
	
	/**
	 * 根据Node选择指定结点
	 * @param node
	 */
	public void selectNode(Node node)
	{
		int i = 0;
		if (node != null)
		{
			do
			{
				if (tree == null)
				{
					return;
				}
				// Expanding row i inserts its children right after it, and the loop bound is read
				// again each pass, so the walk reaches every node depth first.
				tree.expandRow(i);//依次扩展Tree中的所有行，这样保证所有节点都是可视的						
				Object userObject = ((ElementTreeNode) tree.getPathForRow(i)
						.getLastPathComponent()).getUserObject();
				// Matching is by object identity with the dom4j node, not by equal content.
				if ((userObject instanceof AttributeItem && ((AttributeItem) userObject).attribute == node)
						|| (userObject instanceof ElementItem && ((ElementItem) userObject).element == node))
				{
					tree.setSelectionRow(i);//显示所选的Row
					tree.scrollPathToVisible(tree.getPathForRow(i));//滚动到显示所选的Row
					return;
				}
				++i;
			} while (i < tree.getRowCount());//循环查找匹配的Row
		}
	}
	public ElementTreePanel()
	{
		//初始化ElementTreePanel容器的布局
		super();
		setLayout(new BorderLayout());//采用BorderLayout布局方式
		//设置查找框的样式
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);//设置样式
		toolBar.setFloatable(false);//查找框不可浮动
		JLabel label = new JLabel("查找:");		
		toolBar.add(label, BorderLayout.WEST);						
		searchField = new SearchTextField();//采用SearchTextField类型控件
		searchField.addActionListener(new ActionListener()//添加事件监听器
				{
					public void actionPerformed(ActionEvent e)//在searchField中按Enter键发出的事件
					{
						if (searchField.getText().length() > 0)//在searchField中查找
						{
							search();//搜索
						}
					}
				});
		toolBar.add(searchField, BorderLayout.CENTER);
		JButton searchButton = new JButton(Resource.getIcon("query"));
		searchButton.setToolTipText("查找结点...");
		searchButton.addActionListener(new ActionListener()//添加事件监听器
				{
					public void actionPerformed(ActionEvent e)
					{
						search();
					}
				});
		toolBar.add(searchButton, BorderLayout.EAST);
		add(toolBar, BorderLayout.NORTH);//设置ElementTreePanel在布局中的位置
		//设置文档树的显示样式
		scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);//设置ElementTreePanel在布局中的位置
		//设置底端文本框的样式
		pathField = new SearchTextField();//采用SearchTextField类型控件
		pathField.setEditable(false);//不可编辑
		add(pathField, BorderLayout.SOUTH);//设置ElementTreePanel在布局中的位置
	}
	
	public void setDocument(Element root)
	{
		if (root != null)
		{
			// A new tree is built for every document, so listeners added to an earlier tree do not
			// carry over.
			tree = new ElementTree(root);
			//设定底端显示的文本
			tree.addTreeSelectionListener(new TreeSelectionListener()
					{
						public void valueChanged(TreeSelectionEvent e)
						{
							pathField.setText(getPathText(e.getPath()));
						}
					});
			scrollPane.setViewportView(tree);
			//拖放处理
			tree.handler = dragHandler;
		}
		else
		{
			tree = null;	
			// A null root removes the tree, which makes search do nothing.
			scrollPane.setViewportView(null);
		}
	}

	//计算树路径结点的名称加文本
	private String getPathString(TreePath path)
	{		
		// Label and text are joined so a search matches either; e.g. an element title with text
		// Intro gives titleIntro, which the query intro matches.
		return ((ElementTreeNode) path.getLastPathComponent()).getUserObject()
				.toString() + getPathText(path);		
	}
	
	//计算树路径结点的文本
	public String getPathText(TreePath path)
	{
		Object userObject = ((ElementTreeNode) path.getLastPathComponent())
				.getUserObject();
		String pathString = "";
		// For an element this is dom4j's getText, the element's own text rather than that of its
		// descendants.
		if (userObject instanceof AttributeItem)
		{
			AttributeItem item = (AttributeItem) userObject;
			pathString = item.attribute.getText();			
		}
		else
		{
			ElementItem item = (ElementItem) userObject;
			pathString = item.element.getText();			
		}
		return pathString;
	}
	
	//计算已选结点文本
	public String getSelectedText()
	{
		// Expects a tree with a selected node.
		return getPathText(tree.getSelectionPath());
	}
	
	//返回已选结点对应的XPath路径
	public String getSelectedUniquePath()
	{
		Object userObject = ((ElementTreeNode) tree.getSelectionPath()
				.getLastPathComponent()).getUserObject();
		String pathString = "";
		if (userObject instanceof AttributeItem)
		{
			AttributeItem item = (AttributeItem) userObject;
			pathString = item.attribute.getUniquePath();			
		}
		else
		{
			ElementItem item = (ElementItem) userObject;
			// dom4j's unique path adds position indexes where siblings share a name, so it picks
			// out this one node.
			pathString = item.element.getUniquePath();			
		}
		return pathString;
	}
	//查找处理函数
	protected void search()
	{
		if (tree != null)
		{
			if (searchField.getText().length() > 0)
			{
				String pathString = null;
				String what = searchField.getText().toLowerCase(); 
				int row = 0;
				if (tree.getSelectionRows() != null
						&& tree.getSelectionRows().length > 0)
				{
					// The search starts on the row after the first selected row, so repeated
					// searches step through the matches.
					row = tree.getSelectionRows()[0] + 1;
				}
				boolean found = false;
				// True only when nothing is selected, since a selection makes row at least 1; the
				// first pass then already covered row 0 onward.
				boolean firstInvoke = (row == 0);
				for (int i = row; i < tree.getRowCount(); i++)
				{
					tree.expandRow(i);
					pathString = getPathString(tree.getPathForRow(i));
					if (pathString.toLowerCase().indexOf(what) >= 0)
					{
						tree.setSelectionRow(i);
						tree.scrollRowToVisible(i);
						found = true;
						break;
					}
				}
				if (!found && !firstInvoke)
				{
					// Wrap-around pass from the top up to and including the selected row; e.g.
					// with row 3 selected among 10 rows, rows 4 to 9 are tried, then 0 to 3.
					for (int i = 0; i <= tree.getSelectionRows()[0]; i++)
					{
						tree.expandRow(i);
						pathString = getPathString(tree.getPathForRow(i));
						if (pathString.toLowerCase().indexOf(what) >= 0)
						{
							tree.setSelectionRow(i);
							tree.scrollRowToVisible(i);
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					JOptionPane.showMessageDialog(this,
							"未找到");
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "请输入待查找字符串");
				searchField.requestFocus();
			}
		}
	}
	/**
	 * 根据文档名加载
     * 
     * @param fileName
     *            文档名称
     */
    public void load(String fileName, String category)
    {
        Document document;
        try
        {
            // The category argument is not used; the document is read from the file name.
            document = TextUtil.loadXml(null, fileName);
            // On a load error the current tree is kept and the error is shown.
            setDocument(document.getRootElement());
        }
        catch (HgException e)
        {
            ErrorHandler.showError(this, e);
        }

    }	
}
