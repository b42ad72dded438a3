/*
 * Panel listing the ids of a document's named styles. The apply button or a double-click sets the
 * selected name as the class property of the active editor's selection, and delete removes the
 * style and then relists. The delete button acts only on the document stored by setDocument.
 * loadStyle builds a view for a named style.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * "格式"页: 文档的命名格式(StyleSheet). 双击一个格式把它作为选中内容的格式(class).
 */
public class FormatPanel extends JPanel {
	private final DocBuilder builder;
	public JToolBar topBar = new JToolBar();
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	private XDoc document;

	public FormatPanel(DocBuilder builder) {
		super(new BorderLayout());
		this.builder = builder;
		topBar.setFloatable(false);
		JButton apply = new JButton(Resource.getIcon("setStyle"));
		apply.setToolTipText("应用格式");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySelected();
			}
		});
		topBar.add(apply);
		JButton delete = new JButton(Resource.getIcon("delete"));
		delete.setToolTipText("删除格式");
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (document != null && list.getSelectedValue() != null) {
					// After removal the whole list is rebuilt from the document.
					document.styles.removeElement(list.getSelectedValue().toString());
					setDocument(document);
				}
			}
		});
		topBar.add(delete);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					applySelected();
				}
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	private void applySelected() {
		if (list.getSelectedValue() != null) {
			builder.getActiveOrView().setSelectedProperty("class", list.getSelectedValue().toString());
		}
	}

	/** 列出文档的格式 */
	public void setDocument(XDoc doc) {
		document = doc;
		// Passing null, or a document without styles, just empties the list.
		listModel.clear();
		if (doc != null && doc.styles != null) {
			for (int i = 0; i < doc.styles.items.size(); i++) {
				listModel.addElement(((ElementLayout) doc.styles.items.get(i)).id);
			}
		}
	}

	/** 格式元素的一个副本做成视图 */
	public DocView loadStyle(XDoc doc, String name) throws com.hg.util.HgException {
		ElementLayout style = doc.styles.findByName(name);
		// A style missing from the given document is looked up in the panel's current document
		// instead.
		if (style == null) {
			style = document.styles.findByName(name);
		}
		// The style goes through ElementLayout.copyTree with doc, and createElement then picks the
		// view type.
		return DocView.createElement(builder, (ShapeElement) ElementLayout.copyTree(doc, style));
	}
}
