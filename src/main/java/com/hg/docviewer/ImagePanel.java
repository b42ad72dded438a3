/*
 * Paints a BufferedImage scaled to fit inside the component, keeping its aspect ratio and centring
 * it over a background fill; a null image leaves only the background.
 */
package com.hg.docviewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImagePanel extends JComponent
{
    public BufferedImage image;
    
    protected void paintComponent(Graphics g)
    {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if (image != null)
        {
            double factor;
            
            // When the image is relatively wider than the panel, width limits the scale; e.g.
            // 400x200 in 200x200 gives ratio 2 > 1, factor 0.5, drawn 200x100 at y 50.
            if ((double)image.getWidth() / (double)image.getHeight() > (double)getWidth() / (double)getHeight())
            {
                factor = (double)getWidth() / (double)image.getWidth();
            }
            else
            {
                factor = (double)getHeight() / (double)image.getHeight();
            }
            
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            g.drawImage(image, (getWidth() - (int)(image.getWidth() * factor)) / 2, (getHeight() - (int)(image.getHeight() * factor)) / 2,
                    (int)(image.getWidth() * factor), (int)(image.getHeight() * factor), null);
        }
    }
}
