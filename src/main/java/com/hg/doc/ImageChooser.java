/*
 * Path field whose button either shows the owner's recent-files dialog (allowText true) or a file
 * chooser limited to xdoc and zdoc files. The text changes and a change is fired only when a value
 * comes back; cancelling leaves the field as it was.
 */
package com.hg.doc;

import com.hg.swing.PathField;

/**
 * 图片路径字段: 按钮打开图片选择对话框; allowText为false时只选文件路径.
 */
public class ImageChooser extends PathField {
	private final DocBuilder owner;
	private final boolean allowText;

	public ImageChooser(DocBuilder owner) {
		this(owner, true);
	}

	public ImageChooser(DocBuilder owner, boolean allowText) {
		super("");
		this.owner = owner;
		this.allowText = allowText;
	}

	protected void onReset() {
		String value;
		if (allowText) {
			value = owner.getRecentFiles().showDialog();
		} else {
			value = AppPaths.chooseFile(this, new String[]{"xdoc", "zdoc"}, getText());
		}
		if (value != null) {
			setText(value);
			fireChanged();
		}
	}
}
