/*
 * Paints the EMF picture named by the url attribute: the file is read through FreeHEP's
 * EMFInputStream and drawn by EMFRenderer onto the given graphics. An empty url paints nothing,
 * and any error is printed instead of thrown.
 */
package com.hg.doc;

import com.hg.util.FilePath;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.InputStream;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

/**
 * 展现EMF文件。
 */
public class EmfElement extends ExtEle {
	public void paint(Graphics g) {
		try {
			String url = getAttribute("url", "");
			if (url.length() > 0) {
				InputStream in = new FilePath(url).openStream();
				try {
					EMFInputStream emfin = new EMFInputStream(in);
					EMFRenderer emfRenderer = new EMFRenderer(emfin);
					emfRenderer.paint((Graphics2D) g);
				}
				finally {
					in.close();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
