/*
 * Tree node for one section of a document's outline (parameters, database connections, datasets or
 * content) that loads its children lazily and edits the document's collections. A placeholder
 * child is added in the constructor, and load fills the real children once through populate, which
 * rebuilds them from the document each time it is called. The user object is the section key:
 * populate, toString and addNode all branch on it. Add and edit requests go through dialogs that
 * are created once per node and cached, and name changes are checked against the document's
 * existing entries before the maps are rekeyed and text in the active view is replaced.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.PoolConfig;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class DocTreeNode extends DefaultMutableTreeNode {
	private boolean loaded = false;
	private XDoc doc;
	public String nodeName;
	private DocBuilder builder;

	/**
	 * Created on first use by the getters and reused afterwards, so their state (such as confirmed
	 * or saved) belongs to the last action.
	 */
	private ParamDialog paramDialog;
	ConnEditDialog connDialog;
	CreateDatasetDialog rowSetDialog;
	
	public DocTreeNode(DocBuilder builder, XDoc doc, String nodeName) {
		super(nodeName);
		this.builder = builder;
		this.nodeName = nodeName;
		this.doc = doc;
		// Empty placeholder child so the tree shows an expand handle before load has run.
		add(new DefaultMutableTreeNode());
	}
	
	
	public boolean isLoaded() {
		return loaded;
	}

	public void load() throws HgException {
		// The loaded flag makes load run populate only once; populate itself can be called again
		// to refresh.
		if (!loaded) {
			this.populate();
			loaded = true;
		}
	}
	
	public void populate() throws HgException {
		String typeName = (String)getUserObject();
		
		//clear all
		removeAllChildren();
		
		// Parameters come from the active view's document in their ordered form, not from the doc
		// field used by the other sections.
		if (typeName.equals("params")) {
			ArrayList params = builder.getActiveView().getDocument().getOrderParams();
			for (int i = 0; i < params.size(); i++) {
				DocParam param = (DocParam)params.get(i);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(param);
				add(node);
			}
		} 
		
		else if (typeName.equals("dbconns")) {
			Iterator items = doc.connMap.keySet().iterator();
			while (items.hasNext()) {				
				Object cf = doc.connMap.get(items.next());
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(cf);
				add(node);
			}
		} 
		
		else if (typeName.equals("rowsets")) {
			Iterator items = doc.rowSetMap.keySet().iterator();
			while (items.hasNext()) {				
				Object dsr = doc.rowSetMap.get(items.next());
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(dsr);
				add(node);
			}
		} 
		
		else if (typeName.equals("content")) {
			// Content lists paragraph layouts first, then shape layouts, each wrapped in a
			// ContentNode.
			for (int i = 0; i < doc.paraList.size(); i++) {
				this.add(new ContentNode((ElementLayout)doc.paraList.get(i)));
			}
			for (int i = 0; i < doc.shapeList.size(); i++) {
				this.add(new ContentNode((ElementLayout)doc.shapeList.get(i)));
			}
		}
		
	}
	
	/**
	 * Maps the section key to its display title; any key not listed gives an empty string.
	 */
	public String toString() {
		String typeName = (String)getUserObject();
		String nodeTitle = "";
		
		if (typeName.equals("pubDbConns")) {
			nodeTitle = "公共数据库连接";
		} 
		
		else if (typeName.equals("pubParams")) {
			nodeTitle = "公共参数";
		} 
		
		else if (typeName.equals("params")) {
			nodeTitle = "参数";
		} 
		
		else if (typeName.equals("dbconns")) {
			nodeTitle = "数据库连接";
		} 
		
		else if (typeName.equals("rowsets")) {
			nodeTitle = "数据集";
		} 
		
		else if (typeName.equals("content")) {
			nodeTitle = "内容";
		}
		
		return nodeTitle;
	}
	
	
	public ParamDialog getParamDialog() {
		if (paramDialog == null) {
			paramDialog = new ParamDialog(builder);
			paramDialog.setLocationRelativeTo(builder.paramPanel);
		}
		return paramDialog;
	}
	
	public ConnEditDialog getConnDialog() {
		if (connDialog == null) {
			connDialog = new ConnEditDialog();
			connDialog.setLocationRelativeTo(builder.paramPanel);
		}
		return connDialog;
	}
	
	public CreateDatasetDialog getRowSetDialog() {
		if (rowSetDialog == null) {
			rowSetDialog = new CreateDatasetDialog(builder);
			rowSetDialog.setLocationRelativeTo(builder.paramPanel);
		}
		return rowSetDialog;
	}
	
	public void addNode() {
		String typeName = (String)getUserObject();
		if (typeName.equals("params")) {
	        boolean firstRun = true;
	        // Repeats the create dialog for as long as the user saves, allowing several parameters
	        // to be added in a row; the first pass always runs.
	        while (firstRun || paramDialog.saved) {
	        	firstRun = false;
		        getParamDialog().showCreate();
				if (paramDialog.confirmed) {
					//if param exists
					boolean exists = false;
					// A new parameter is added only if no existing one has the same name;
					// otherwise a message is shown.
					for (int i = 0; i < doc.params.size(); i++) {
						if (((DocParam)doc.params.get(i)).name.equals(paramDialog.param.name)) {
							JOptionPane.showMessageDialog(null, "参数" + paramDialog.param.name + "已经存在");								
							exists = true;
						}
					}
					if (!exists) {
						doc.params.add(paramDialog.param);
					}					
				}
	        }
		} 
		
		else if (typeName.equals("dbconns")) {
			getConnDialog().openNew();
			if (connDialog.confirmed) {
				// Connections and datasets are keyed by name, so an existing key rejects the new
				// entry instead of overwriting it.
				if (doc.connMap.get(connDialog.connection.name) != null) {
					JOptionPane.showMessageDialog(null, "数据库连接" + connDialog.connection.name + "已经存在");
				} else {
					doc.connMap.put(connDialog.connection.name, connDialog.connection);
				}
			}
		}
		
		else if (typeName.equals("rowsets")) {			
			getRowSetDialog().initForNew(doc);
			if (rowSetDialog.confirmed) {
				if (doc.rowSetMap.get(rowSetDialog.dataset.name) != null) {
					JOptionPane.showMessageDialog(null, "数据集" + rowSetDialog.dataset.name + "已经存在");
				} else {
					doc.rowSetMap.put(rowSetDialog.dataset.name, rowSetDialog.dataset);
				}
			}
		}
				
	}
	
	public void updateObject(Object object) {
		if (object instanceof DocParam) {
			String oldName = ((DocParam)object).name;
			getParamDialog().param = (DocParam)object;
			getParamDialog().showEdit();

			// On rename, the edited object is skipped and any other parameter with the new name
			// restores the old name and stops before any text is replaced.
			if (!oldName.equals(paramDialog.param.name)) {
				
				//if param exists
				for (int i = 0; i < doc.params.size(); i++) {
					if (!((DocParam)doc.params.get(i)).equals(paramDialog.param)
						&& ((DocParam)doc.params.get(i)).name.equals(paramDialog.param.name)
					) {
						paramDialog.param.name = oldName;
						JOptionPane.showMessageDialog(null, "参数" + paramDialog.param.name + "已经存在,保留原名称");								
						return;
					}
				}
				
				// The last argument to replaceText differs per kind of name: 0 for parameters, 2
				// for connections, 1 for datasets.
				builder.getActiveView().replaceText(oldName, paramDialog.param.name, 0);
			}
		}

		else if (object instanceof PoolConfig) {
			getConnDialog().connection = (PoolConfig)object;
			String oldName = getConnDialog().connection.name;
			getConnDialog().openEdit();
			if (!oldName.equals(getConnDialog().connection.name)) {
				if (doc.connMap.get(getConnDialog().connection.name) != null) {
					String newName = getConnDialog().connection.name;
					getConnDialog().connection.name = oldName;
					JOptionPane.showMessageDialog(null, "数据库连接" + newName + "已经存在,保留原名称");
					return;
				}
				// The entry is rekeyed by removing the old name and storing the same object under
				// the new one.
				doc.connMap.remove(oldName);
				doc.connMap.put(getConnDialog().connection.name, getConnDialog().connection);
			}
			if (!oldName.equals(getConnDialog().connection.name)) {
				builder.getActiveView().replaceText(oldName, getConnDialog().connection.name, 2);
			}
		}
		
		else if (object instanceof DataSetRef) {
			getRowSetDialog().dataset = (DataSetRef)object;
			String oldName = getRowSetDialog().dataset.name;
			getRowSetDialog().showForEdit();
			if (!oldName.equals(getRowSetDialog().dataset.name)) {
				if (doc.rowSetMap.get(getRowSetDialog().dataset.name) != null) {
					String newName = getRowSetDialog().dataset.name;
					getRowSetDialog().dataset.name = oldName;
					JOptionPane.showMessageDialog(null, "数据集" + newName + "已经存在,保留原名称");
					return;
				}
				// Dataset renames rekey the map and replace the name in the active view in the
				// same branch.
				doc.rowSetMap.remove(oldName);
				doc.rowSetMap.put(getRowSetDialog().dataset.name, getRowSetDialog().dataset);
				builder.getActiveView().replaceText(oldName, getRowSetDialog().dataset.name, 1);
			}
		}
	}
	
}
