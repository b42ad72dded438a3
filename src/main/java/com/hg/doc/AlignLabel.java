/*
 * Paints only an icon, named "align" plus the label's text, 10 pixels from the left and vertically
 * centred, over the combo-box selection colour when selected is true.
 */
package com.hg.doc;

class AlignLabel extends javax.swing.JLabel
{
	public boolean selected;
	public AlignLabel(String text,boolean selected)
	{
		setText(text);
		this.selected=selected;
	}
	public void paintComponent(java.awt.Graphics g)
	{
		java.awt.Graphics2D g2=(java.awt.Graphics2D)g;
		if(selected)
		{
			g2.setColor(javax.swing.UIManager.getColor("ComboBox.selectionBackground"));
			g2.fillRect(0,0,getWidth(),getHeight());
			g2.setColor(java.awt.Color.BLACK);
		}
		java.awt.Image img=com.hg.swing.Resource.getIcon("align"+getText()).getImage();
		g2.drawImage(img,10,(getHeight()-img.getHeight(null))/2,null);
	}
}
