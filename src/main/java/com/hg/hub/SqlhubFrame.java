/*
 * Main window of the manager: a schema tree on the left, the selected node's toolbar and panel on
 * the right, and a status bar. Saved connections live in an XML-backed table. openConnection picks
 * one, connect builds a JDBC URL and opens it, and setSession closes the previous session and
 * installs a new tree model. Tree expansion loads children on demand, selection shows the node's
 * panel, and popup clicks select the node under the pointer first. The single instance is kept in
 * the static mainFrame, which setStatusMsg and showFrame rely on.
 */
package com.hg.hub;

import com.hg.appdb.XmlAttrField;
import com.hg.appdb.XmlTable;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Table;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.PopupUtil;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 虚拟数据库SQLHUB管理器主窗口。左边是模式树，右边是选中节点的工具条和面板，
 * 下边是状态栏
 */
public class SqlhubFrame extends JFrame {
	/** 唯一的主窗口 */
	public static SqlhubFrame mainFrame;

	public SchemaTree tree;
	/** 当前连接，未连接时为null */
	public DbSession session;
	/** 保存的连接(NAME, TYPE, USER, PASSWORD, INST, HOST, PORT, CERT) */
	public Table connectionTable;

	private JPanel viewPanel;
	private Component viewComp;
	private JToolBar nodeToolbar;
	private EtchedLabel statusLabel;

	public SqlhubFrame() {
		super("虚拟数据库SQLHUB管理器");
		// 状态栏和对话框都通过mainFrame找到主窗口，所以最先设置
		mainFrame = this;
		PopupUtil.frame = this;
		setIconImage(Resource.getIcon("sqlhub").getImage());

		ArrayList fields = new ArrayList();
		String[] names = { "NAME", "TYPE", "USER", "PASSWORD", "INST", "HOST", "PORT", "CERT" };
		for (int i = 0; i < names.length; i++) {
			fields.add(new XmlAttrField(names[i]));
		}
		// The connection store is backed by conf/connection.xml, resolved through SysManager, with
		// each of the eight names as an attribute field.
		connectionTable = new XmlTable("CONNECTION", null, SysManager.getRealPath("conf/connection.xml"), fields);

		setJMenuBar(createMenuBar());

		// The tree starts with a model for no session, so only the root shows until a connection
		// is opened.
		tree = new SchemaTree(this, new SqlHubTreeModel(null, false));
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				if (node instanceof BrowserTreeNode) {
					// Children are loaded just before expansion, then nodeStructureChanged makes
					// the tree redraw the node's new subtree. On error the message is shown and
					// expansion still goes ahead, because no veto is thrown.
					try {
						((BrowserTreeNode) node).loadChildren();
						((DefaultTreeModel) tree.getModel()).nodeStructureChanged((BrowserTreeNode) node);
					} catch (HgException ex) {
						ErrorHandler.showError(ex);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showSelectedNode();
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			// Both press and release are checked because platforms differ in which event is the
			// popup trigger.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup(e);
				}
			}
		});

		viewPanel = new JPanel(new BorderLayout());
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), viewPanel);
		split.setDividerLocation(220);
		getContentPane().add(split, BorderLayout.CENTER);
		statusLabel = new EtchedLabel(" ");
		getContentPane().add(statusLabel, BorderLayout.SOUTH);

		setSize(900, 640);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window by halving the spare screen space; for example, a 1920-wide screen
		// gives x = (1920 - 900) / 2 = 510.
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		// 服务器可能在同一进程中运行，关闭只隐藏窗口
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("文件");
		file.add(menuItem("连接...", "connection", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				openConnection();
			}
		}));
		file.add(menuItem("新建连接...", "new", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				new ConnectionDialog(connectionTable).setVisible(true);
			}
		}));
		file.add(menuItem("断开连接", "cancel", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		}));
		file.addSeparator();
		file.add(menuItem("打印...", "print", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				printTable();
			}
		}));
		file.addSeparator();
		file.add(menuItem("关闭", "quit", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		bar.add(file);
		JMenu tools = new JMenu("工具");
		tools.add(menuItem("刷新", "refresh", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				refreshNode();
			}
		}));
		tools.add(menuItem("服务器...", "sqlhub", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				DbServerFrame.showFrame();
			}
		}));
		bar.add(tools);
		JMenu help = new JMenu("帮助");
		help.add(menuItem("关于", "about", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				ErrorHandler.showAbout(SqlhubFrame.this, "<html>虚拟数据库SQLHUB管理器 6.9.7</html>");
			}
		}));
		bar.add(help);
		return bar;
	}

	private JMenuItem menuItem(String text, String icon, ReferencedActionListener listener) {
		JMenuItem item = new JMenuItem(text, Resource.getIcon(icon));
		item.addActionListener(listener);
		return item;
	}

	/**
	 * 在保存的连接中选一个连接；没有保存的连接时先新建一个
	 */
	public void openConnection() {
		try {
			// All saved connections are read. If there are none, the new-connection dialog is
			// shown and the table read again, and the method returns if it is still empty.
			RowSet rows = connectionTable.selectRows(null, null, "", null);
			if (rows.size() == 0) {
				new ConnectionDialog(connectionTable).setVisible(true);
				rows = connectionTable.selectRows(null, null, "", null);
				if (rows.size() == 0) {
					return;
				}
			}
			String[] names = new String[rows.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = rows.get(i).getString("NAME");
			}
			// The chooser lists the saved names with the first one preselected. It returns null on
			// cancel, and the loop condition turns that into no action.
			Object name = JOptionPane.showInputDialog(this, "连接", "连接数据库", JOptionPane.QUESTION_MESSAGE, null,
					names, names[0]);
			// The choice is matched by name, and connect is called for each saved entry with that
			// name.
			for (int i = 0; name != null && i < names.length; i++) {
				if (names[i].equals(name)) {
					connect(rows.get(i));
				}
			}
		} catch (HgException ex) {
			ErrorHandler.showError(this, ex);
		}
	}

	/**
	 * 按保存的连接连接数据库：LOC为本地数据库，NET、NETS、HTTP连接服务器
	 */
	public void connect(Row conn) throws HgException {
		// TYPE defaults to LOC when it is absent.
		String type = conn.getString("TYPE", "LOC");
		String url;
		try {
			if (type.equals("LOC")) {
				Class.forName("com.hg.jdbc.HgLocDriver");
				// For example, INST demo gives jdbc:hg:loc:demo.
				url = "jdbc:hg:loc:" + conn.getString("INST", "");
			} else {
				Class.forName("com.hg.jdbc.HgDriver");
				// Other types are lowercased into the URL; for example, TYPE NET, HOST h, PORT
				// 1000, INST db give jdbc:hg:net:@h:1000:db. A missing HOST becomes localhost.
				url = "jdbc:hg:" + type.toLowerCase() + ":@" + conn.getString("HOST", "localhost") + ":"
						+ conn.getString("PORT", "") + ":" + conn.getString("INST", "");
			}
			Properties info = new Properties();
			info.setProperty("user", conn.getString("USER", ""));
			info.setProperty("password", conn.getString("PASSWORD", ""));
			Connection c = DriverManager.getConnection(url, info);
			// An empty INST marks a manager connection, whose tree lists databases instead of
			// schemas.
			setSession(new DbSession(c), conn.getString("INST", "").length() == 0);
			setTitle("虚拟数据库SQLHUB管理器 - " + conn.getString("NAME", ""));
			setStatusMsg("已连接到" + url);
		} catch (Exception ex) {
			// Every failure, including a missing driver class, is rethrown as HgException with the
			// cause kept.
			throw new HgException("连接失败:" + ex.getMessage(), ex);
		}
	}

	/**
	 * 使用给定的连接，重建模式树；管理连接(数据库名为空)的树列出数据库
	 */
	public void setSession(DbSession newSession, boolean manager) {
		// The previous session is closed before it is replaced. Passing null, as disconnect does,
		// leaves no session and an empty tree.
		if (session != null) {
			session.close();
		}
		session = newSession;
		tree.setModel(new SqlHubTreeModel(session, manager));
		// The right side is reset to an empty panel and toolbar so nothing from the old session
		// stays visible.
		setViewComp(new JPanel());
		setNodeToolbar(new JToolBar());
	}

	public void disconnect() {
		setSession(null, false);
		setTitle("虚拟数据库SQLHUB管理器");
		setStatusMsg("已断开连接");
	}

	/**
	 * 显示选中节点的面板、工具条和弹出菜单
	 */
	void showSelectedNode() {
		Object node = tree.getLastSelectedPathComponent();
		if (!(node instanceof BrowserTreeNode)) {
			setViewComp(new JPanel());
			setNodeToolbar(new JToolBar());
			return;
		}
		// The cast requires the user object of every BrowserTreeNode to be a BasePanel.
		BasePanel panel = (BasePanel) ((BrowserTreeNode) node).getUserObject();
		try {
			// If building the panel fails, an empty panel is shown and the error reported; the
			// toolbar and popup menu are still installed.
			tree.setViewComponent(panel.getPanel());
		} catch (Exception ex) {
			tree.setViewComponent(new JPanel());
			ErrorHandler.showError(this, ex);
		}
		tree.setToolbar(panel.createToolBar());
		tree.setPopupMenu(panel.createPopupMenu());
	}

	private void popup(MouseEvent e) {
		// A right click selects the node under the pointer first, so the popup acts on that node;
		// clicks outside any row do nothing.
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			tree.setSelectionPath(path);
			tree.showPopup(e.getX(), e.getY());
		}
	}

	/**
	 * 打印当前面板上的表格
	 */
	public void printTable() {
		Object node = tree.getLastSelectedPathComponent();
		JTable table = null;
		if (node instanceof BrowserTreeNode) {
			BasePanel panel = (BasePanel) ((BrowserTreeNode) node).getUserObject();
			// The SQL console prints its result table, and any other panel prints its dataTable.
			table = panel instanceof SqlConsolePanel ? ((SqlConsolePanel) panel).resultTable : panel.dataTable;
		}
		if (table == null) {
			ErrorHandler.showMessage(this, "没有可打印的表格");
			return;
		}
		try {
			new TablePrinter(table);
		} catch (HgException ex) {
			ErrorHandler.showError(this, ex);
		}
	}

	/**
	 * 重新取得选中节点的子节点
	 */
	public void refreshNode() {
		Object node = tree.getLastSelectedPathComponent();
		// Only nodes whose children are already loaded are refreshed.
		if (node instanceof BrowserTreeNode && ((BrowserTreeNode) node).isLoaded()) {
			try {
				((BrowserTreeNode) node).refresh();
				((DefaultTreeModel) tree.getModel()).nodeStructureChanged((BrowserTreeNode) node);
			} catch (HgException ex) {
				ErrorHandler.showError(this, ex);
			}
		}
	}

	public void setViewComp(Component comp) {
		// The previous component is removed before the new one is added. revalidate and repaint
		// are needed because the panel changes after it has been shown.
		if (viewComp != null) {
			viewPanel.remove(viewComp);
		}
		viewComp = comp;
		viewPanel.add(comp, BorderLayout.CENTER);
		viewPanel.revalidate();
		viewPanel.repaint();
	}

	public void setNodeToolbar(JToolBar toolBar) {
		if (nodeToolbar != null) {
			viewPanel.remove(nodeToolbar);
		}
		nodeToolbar = toolBar;
		viewPanel.add(toolBar, BorderLayout.NORTH);
		viewPanel.revalidate();
		viewPanel.repaint();
	}

	public static void setStatusMsg(String msg) {
		// Does nothing before the frame exists, so it can be called from code that runs without a
		// window.
		if (mainFrame != null) {
			mainFrame.statusLabel.setText(msg);
		}
	}

	/**
	 * 显示唯一的主窗口
	 */
	public static void showFrame() {
		// The constructor assigns mainFrame itself, so the result of new is not stored here.
		if (mainFrame == null) {
			new SqlhubFrame();
		}
		mainFrame.setVisible(true);
	}
}
