package com.hg.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label that either paints normally or fills its bounds with its icon image
 * used as a repeated texture.
 * 
 * When the flag given to the constructor is false, the icon must be an
 * ImageIcon holding a BufferedImage and the super class paintComponent()
 * is not called.
 */
class TiledBackgroundLabel extends JLabel
{
	/**
	 * The flag is read the other way round from its name: true paints normally, false tiles the
	 * icon.
	 */
	private boolean tiled;
	
	/**
	 * Creates the label.
	 * @param tiled true to paint the label normally, false to fill it with the icon texture
	 */
	public TiledBackgroundLabel(boolean tiled)
	{
		this.tiled = tiled;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		if (tiled) super.paintComponent(g);
		else {
			Graphics2D g2 = (Graphics2D)g;
			// Throws if there is no icon or it is not an ImageIcon over a BufferedImage.
			BufferedImage img = (BufferedImage)((ImageIcon)getIcon()).getImage();
			// Anchored at 0,0 with the image's own size, so tiles repeat every image width and
			// height.
			g2.setPaint(new TexturePaint(img, new Rectangle(0, 0, img.getWidth(), img.getHeight())));
			g2.fill(getBounds());
		}
	}
};
