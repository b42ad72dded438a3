/*
 * Tree node for the server directory browser that fetches its children lazily. loadChildren asks
 * the shared ServerConnection for this path's subdirectories, then for its documents, and adds
 * directory nodes first and matching files after; all children share the same connection and
 * extension list.
 */
package com.hg.doc.client.tree;

import com.hg.doc.ServerConnection;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 服务器目录树的结点，用户对象为FileInfo；目录的下级在展开时从服务器读取
 */
public class FileNode extends DefaultMutableTreeNode {
	private ServerConnection server;
	private String[] extensions;
	private boolean loaded = false;

	public FileNode(ServerConnection server, FileInfo info, String[] extensions) {
		super(info);
		this.server = server;
		this.extensions = extensions;
	}

	/**
	 * A directory never reports itself as a leaf, even when empty, so the tree offers to expand it
	 * before anything is loaded.
	 */
	public boolean isLeaf() {
		return ((FileInfo) getUserObject()).isFile;
	}

	/**
	 * 读取目录的子目录及扩展名相符的文件，只读一次
	 */
	public void loadChildren() throws HgException {
		FileInfo info = (FileInfo) getUserObject();
		if (loaded || info.isFile) {
			return;
		}
		// Set before the server calls, so a failed load is not retried and keeps any children
		// already added.
		loaded = true;
		// For example, "/docs" gives child paths like "/docs/a.xdoc", while the root "/" is left
		// as it is.
		String dir = info.path.endsWith("/") ? info.path : info.path + "/";
		try {
			ArrayList dirs = server.listDirs(info.path);
			for (int i = 0; i < dirs.size(); i++) {
				String name = (String) ((Map) dirs.get(i)).get("NAME");
				add(new FileNode(server, new FileInfo(name, dir + name, false), extensions));
			}
			ArrayList docs = server.listDocs(info.path);
			for (int i = 0; i < docs.size(); i++) {
				String name = (String) ((Map) docs.get(i)).get("NAME");
				if (accepts(name)) {
					add(new FileNode(server, new FileInfo(name, dir + name, true), extensions));
				}
			}
		} catch (Exception e) {
			throw new HgException("读取服务器目录" + info.path + "失败", e);
		}
	}

	/**
	 * The check ignores case; a null or empty list accepts every name. With {"xdoc"},
	 * "Report.XDOC" passes and "a.xdocx" does not.
	 */
	private boolean accepts(String name) {
		if (extensions == null || extensions.length == 0) {
			return true;
		}
		for (int i = 0; i < extensions.length; i++) {
			if (name.toLowerCase().endsWith("." + extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
