/*
 * Lets the user browse a document server. The connect button opens a login dialog over
 * serverConnection. refresh then lists the current directory's subdirectories, each ending in "/",
 * followed by its documents. Double-clicking a directory enters it; double-clicking a document
 * asks the owning builder to open it by a "$:"-prefixed server path. serverDir is the shared
 * state: it is shown in dirLabel, and saveToServer uploads and then relists it.
 */
package com.hg.doc;

import com.hg.doc.client.ServerLoginDialog;
import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * 服务器页: 登录文档服务, 浏览目录与文档, 打开文档, 保存到服务器.
 */
public class MainFrame extends JPanel {
	public DocBuilder owner;
	public ServerConnection serverConnection = new ServerConnection();
	public Principal principal = new Principal(this);
	/**
	 * Empty means the root; otherwise the value starts with "/" and has no trailing slash, e.g.
	 * "/a/b".
	 */
	private String serverDir = "";
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	private JLabel dirLabel = new JLabel("/");

	public MainFrame() {
		super(new BorderLayout());
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		JButton login = new JButton("连接", Resource.getIcon("connection"));
		login.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ServerLoginDialog dialog = new ServerLoginDialog(MainFrame.this);
				dialog.setVisible(true);
				refresh();
			}
		});
		bar.add(login);
		JButton up = new JButton(Resource.getIcon("up"));
		up.setToolTipText("上一级");
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Example: "/a/b" gives k 2 and "/a"; "/a" gives k 0 and the root "".
				int k = serverDir.lastIndexOf('/');
				serverDir = k > 0 ? serverDir.substring(0, k) : "";
				refresh();
			}
		});
		bar.add(up);
		JButton refresh = new JButton(Resource.getIcon("refresh"));
		refresh.setToolTipText("刷新");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		bar.add(refresh);
		bar.addSeparator();
		bar.add(dirLabel);
		add(bar, BorderLayout.NORTH);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					open(list.getSelectedValue().toString());
				}
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** 目录以"/"结尾; 打开目录或在设计器中打开文档 */
	private void open(String name) {
		// Directory entries are the ones refresh ended with "/". The slash is dropped before
		// joining, so "docs/" at the root gives "/docs".
		if (name.endsWith("/")) {
			serverDir = serverDir + "/" + name.substring(0, name.length() - 1);
			refresh();
		} else if (owner != null) {
			try {
				owner.openDocument("$:" + serverDir + "/" + name, false);
			} catch (Exception e) {
				ErrorHandler.showError(this, e);
			}
		}
	}

	/** 列出当前目录 */
	public void refresh() {
		// The list is cleared and the label updated before the connection check, so the list is
		// left empty while not connected.
		listModel.clear();
		dirLabel.setText(serverDir.length() == 0 ? "/" : serverDir);
		if (!serverConnection.isConnected()) {
			return;
		}
		try {
			ArrayList dirs = serverConnection.listDirs(serverDir);
			for (int i = 0; i < dirs.size(); i++) {
				// Each row is a map, and its "NAME" entry is the shown name.
				listModel.addElement(((java.util.Map) dirs.get(i)).get("NAME") + "/");
			}
			ArrayList docs = serverConnection.listDocs(serverDir);
			for (int i = 0; i < docs.size(); i++) {
				listModel.addElement(String.valueOf(((java.util.Map) docs.get(i)).get("NAME")));
			}
		} catch (Exception e) {
			ErrorHandler.showError(this, e);
		}
	}

	public String getServerDir() {
		return serverDir;
	}

	/** 上传文档到服务器路径 */
	public void saveToServer(InputStream in, String path) throws Exception {
		// The list is refreshed only after a successful upload; a failure propagates to the
		// caller.
		serverConnection.upload(in, path);
		refresh();
	}
}
