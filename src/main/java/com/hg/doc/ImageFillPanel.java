/*
 * Library panel whose toolbar adds a link toggle and a set-as-background action. The action writes
 * the selected library entry into the active object's fillImg property, either as a reference or
 * as the entry's shape XML, and then refreshes the view.
 */
package com.hg.doc;

import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

/**
 * 图形库面板类
 * 
 */
public class ImageFillPanel extends ComponentLibrary {
	public JToggleButton linkToggle;

	public ImageFillPanel(DocBuilder owner, String docPath) {
		super(owner, docPath);
	}

	protected void initUi() {
		super.initUi();
		linkToggle = new JToggleButton(Resource.getIcon("link"), false);
		linkToggle.setToolTipText("链接方式");
		toolBar.add(linkToggle);
		toolBar.add(new ObjectAction("设为背景", Resource.getIcon("img"), this) {
			public void actionPerformed(ActionEvent e) {
				applyFill();
			}
		});
	}

	// 设为对象填充属性
	public void applyFill() {
		// An empty path means nothing usable is selected, and the property is left unchanged.
		String name = getSelectedPath(true);
		if (name.length() > 0) {
			// With the link toggle on, entry "a" in library "lib" is stored as ":a@lib"; otherwise
			// the shape XML itself is stored.
			context.getActiveOrView().setSelectedProperty(
					"fillImg",
					linkToggle.isSelected() ? (":" + name + "@" + docPath) : getShapeXml(name));
			context.setActiveObjectAndRefresh(context.getActiveOrView(), true);
			context.refreshView();
		}
	}

	protected String getDragKey() {
		return "gShapeLib";
	}

	@Override
	protected String getRootLabel() {
		return "图形库:" + docPath;
	}

	protected void onEntriesChanged() {
		super.onEntriesChanged();
	}

	/**
	 * Returns "" when the name is absent or its entry is not a ShapeElement.
	 */
	public String getShapeXml(String name) {
		String v = "";
		if (entries.containsKey(name) && entries.get(name) instanceof ShapeElement) {
			v = XmlReader.toElement((ShapeElement) entries.get(name)).asXML();
		}
		return v;
	}
}
