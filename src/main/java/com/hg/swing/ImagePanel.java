/*
 * Component that paints one image, either scaled to fit and centred, or at actual size from the
 * top-left corner.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class ImagePanel extends JComponent {
	public BufferedImage image;
	public boolean fit =true;
	
	public ImagePanel() {
		super();
	}
	
	/**
	 * At actual size it asks for the image's own size so an enclosing scroll pane can scroll;
	 * otherwise it asks for a fixed width of 180 and no height.
	 */
	public Dimension getPreferredSize(){
		if (!fit && image!=null)
			return new Dimension(image.getWidth(),image.getHeight());
		else
			return new Dimension(180,0); 
	}
	
	/**
	 * Paints the component.
	 * @param g
	 */
	protected void paintComponent(Graphics g) {
		g.setColor(this.getBackground());
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		//show image
		if (image!=null) {
			if (fit) {
				double scale;
				// Scales by the tighter side to keep the aspect ratio. A 400x200 image in a
				// 200x200 panel has the wider ratio, so scale is 0.5 and it is drawn 200x100 at
				// (0, 50).
				if ((double)image.getWidth() / image.getHeight() > (double)this.getWidth()/this.getHeight()){
					scale = (double)this.getWidth() / image.getWidth();
				}else 
					scale = (double)this.getHeight() / image.getHeight();
				g.drawImage(image, (this.getWidth()-(int) (scale*image.getWidth())) / 2, 
						(this.getHeight()-(int) (scale*image.getHeight())) / 2, 					
						(int) (scale*image.getWidth()), 
						(int) (scale*image.getHeight()), null);
					
			}else	
				g.drawImage(image, 0,0, null);
			
		}
	}
}
