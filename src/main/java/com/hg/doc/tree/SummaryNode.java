package com.hg.doc.tree;

import com.hg.doc.DocParam;
import com.hg.doc.ParamSettings;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 业务参数根节点
 */
public class SummaryNode extends ItemNode {
	public SummaryNode() {
		super();
		this.label = "业务参数";
	}

	public ArrayList children() throws HgException {
		ArrayList params = new ArrayList();
		// Reads the shared ParamSettings document, not the active one, so every tree lists the
		// same business parameters. Without a readable settings file the list is empty.
		for (int i = 0; ParamSettings.settingsDoc != null && i < ParamSettings.settingsDoc.params.size(); i++) {
			params.add(new ItemTreeNode(new ParamNode((DocParam) ParamSettings.settingsDoc.params.get(i))));
		}
		return params;
	}
}
