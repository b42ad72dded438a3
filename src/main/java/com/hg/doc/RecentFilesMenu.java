/*
 * On reset, fills in a URL chosen from a shape dialog.
 */
package com.hg.doc;

public class RecentFilesMenu extends com.hg.swing.PathField
{
	//弹出选择对话框,选中后填入
	protected void onReset()
	{
		String url=ShapeSelectDialog.pick(1);
		if(url!=null)
		{
			setText(url);
			fireChanged();
		}
	}
}
