/*
 * Editable choice list offering an empty entry, invertX and invertY, then the text before the
 * first comma on each line of the dshape resource next to XDoc. Lines without a comma, or starting
 * with one, are skipped. A missing resource or a read error leaves only the three fixed choices.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 变形属性: 空、水平/垂直翻转与资源 dshape 中的变形模板名称 (见 ShapeWarp).
 */
public class DistortEditor extends ChoiceBox {
	public DistortEditor() {
		setEditable(true);
		addItem("");
		addItem("invertX");
		addItem("invertY");
		try {
			InputStream in = XDoc.class.getResourceAsStream("dshape");
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					int k = line.indexOf(',');
					if (k > 0) {
						addItem(line.substring(0, k));
					}
				}
				reader.close();
			}
		} catch (Exception e) {
		}
	}
}
