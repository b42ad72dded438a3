/*
 * Shows one document page scaled into this component and centred on black. goToPage clamps the
 * index and renders the page into pageImage or backBuffer. It then either repaints or starts a
 * thread on this Runnable that plays a 24-frame transition or draws the page slice by slice. Each
 * start stamps lastAnimTime, and a running loop stops once the stamp differs from the one it
 * captured. Mouse points are mapped back to page coordinates with the same centring offset and
 * scale.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class PageView extends JComponent implements Runnable {
	private boolean keepAspectRatio = true;
	protected ViewerPanel owner;
	public JpdDocument document;
	public int pageIndex = -1;
	protected double scaleX, scaleY;
	/**
	 * A value of -2 makes goToPage draw into pageImage without a transition. Other values go to
	 * ImageTransition, and animateFrames resets this to -1 after one use.
	 */
	protected int renderMode = -1;
	private long lastAnimTime;
	public BufferedImage pageImage;
	public BufferedImage backBuffer;
	private static final int STEP = 1;
	private boolean bufferedAnimation = false;
	private Object[] hoverResult;
	private boolean animationEnabled = true;
	public JPopupMenu popupMenu;
	public JTextField pageField;

	public PageView(ViewerPanel viewerPanel) {
		owner = viewerPanel;
	}

	/**
	 * document must be set before the first positive size, since the scale comes from its page
	 * size. Example: a 600x800 page in a 300x300 area has ratio 0.75, below 1.0, so scale = 300 /
	 * 800 = 0.375 and both buffers become 225x300.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (width > 0 && height > 0) {
			Rectangle rect = getBounds();
			if (keepAspectRatio) { // 等比缩放
				if ((double) document.pageWidth / document.pageHeight
						> (double) rect.width / rect.height) {
					scaleX = (double) rect.width / document.pageWidth;
				} else {
					scaleX = (double) rect.height / document.pageHeight;
				}
				scaleY = scaleX;
			} else {
				scaleX = (double) rect.width / document.pageWidth;
				scaleY = (double) rect.height / document.pageHeight;
			}
			// Both buffers are reallocated on every resize and the page is redrawn. The first call
			// turns the initial index -1 into page 0.
			pageImage = new BufferedImage((int) (document.pageWidth * scaleX),
					(int) (document.pageHeight * scaleY), BufferedImage.TYPE_INT_RGB);
			backBuffer = new BufferedImage((int) (document.pageWidth * scaleX),
					(int) (document.pageHeight * scaleY), BufferedImage.TYPE_INT_RGB);
			goToPage(pageIndex);
		}
	}

	public void setDocument(JpdDocument document) {
		this.document = document;
		// Buffers exist only after a positive-size setBounds, so before that the page is drawn on
		// the first resize.
		if (pageImage != null) {
			goToPage(pageIndex);
		}
	}

	public void nextPage() {
		goToPage(pageIndex + 1);
	}

	public void previousPage() {
		goToPage(pageIndex - 1);
	}

	/**
	 * Out-of-range indexes are clamped. Below zero it shows page 0 unless page 0 is already shown;
	 * past the end it shows the last page unless the last page is already shown.
	 */
	public void goToPage(int pageIndex) {
		if (pageIndex < 0) {
			if (this.pageIndex == 0) {
				return;
			}
			this.pageIndex = 0;
		} else if (pageIndex > document.pageCount - 1) {
			if (this.pageIndex == document.pageCount - 1) {
				return;
			}
			this.pageIndex = document.pageCount - 1;
		} else {
			this.pageIndex = pageIndex;
		}
		if (pageField != null) {
			pageField.setText(String.valueOf(this.pageIndex + 1));
		}

		// With zero pages the clamp leaves an index outside this range, so nothing is drawn.
		if (this.pageIndex >= 0 && this.pageIndex < document.pageCount) {
			PageLayer layer = document.getPage(this.pageIndex);
			Graphics2D g2;
			// When the layer prepares slices, animateRendering draws it piece by piece on a new
			// thread, and the scale is handed to the layer instead of the Graphics.
			if (animationEnabled && layer.prepareSlices()) {
				layer.setScale(scaleX, scaleY);
				bufferedAnimation = false;
				lastAnimTime = System.currentTimeMillis();
				new Thread(this).start();
			} else {
				// Otherwise the whole page is drawn into backBuffer when a transition will follow,
				// so animateFrames can build frames from the old pageImage and the new backBuffer.
				// With animation off or mode -2, the page goes straight into pageImage.
				if (animationEnabled && renderMode != -2) {
					g2 = (Graphics2D) backBuffer.getGraphics();
				} else {
					g2 = (Graphics2D) pageImage.getGraphics();
				}
				Rectangle rect = new Rectangle(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
				Color c = g2.getColor();
				g2.setColor(Color.WHITE); // page background is white
				g2.fill(rect);
				g2.setColor(c);
        g2.scale(scaleX, scaleY);
				JpdDocument.setRenderingHints(g2);
				layer.paintPage(g2, true);
				if (animationEnabled && renderMode != -2) {
					bufferedAnimation = true;
					lastAnimTime = System.currentTimeMillis();
					new Thread(this).start();
				} else {
					repaint();
				}
			}
		}
	}

	/**
	 * Relies on pageImage already being allocated by setBounds; the hover outline gets the same
	 * centring offset and scale as the image.
	 */
	protected void paintComponent(Graphics g) {
	  Graphics2D g2 = (Graphics2D) g;
		JpdDocument.setRenderingHints(g2);
  	Rectangle rect = getVisibleRect();
		g2.setColor(Color.BLACK); // background 
		g2.fill(rect);
		g2.drawImage(pageImage, null, (rect.width - pageImage.getWidth()) / 2,
				(rect.height - pageImage.getHeight()) / 2);
		if (hoverResult != null) {
			ViewerPanelBase.drawOutlined(g2, (Shape) hoverResult[1], new Point(
					(rect.width - pageImage.getWidth()) / 2, (rect.height - pageImage.getHeight()) / 2),
					scaleX, scaleY);
		}
	}

	public void run() {
		if (bufferedAnimation) {
			animateFrames();
		} else {
			animateRendering();
		}
	}

	/**
	 * Plays 24 frames at 41 ms each, about one second, replacing pageImage with each frame and
	 * painting it at once. A frame that overruns skips ceil(overrun / 41) frames, capped at
	 * frameCount - 2 so the loop's increment still reaches the last frame. For example, a 100 ms
	 * frame at i = 5 jumps to 7, then the loop moves on to 8.
	 */
	private void animateFrames() {
		ImageTransition transition = new ImageTransition(pageImage, backBuffer,
				24, renderMode);
		renderMode = -1;
		long time = 0;
		long t = lastAnimTime;
		int wait = 41;
		int frameCount = 24;
		Rectangle rect = getVisibleRect();
		for (int i = 0; i < frameCount && t == lastAnimTime; i++) {
			long start = System.currentTimeMillis();
			pageImage = transition.render(i);
			paintImmediately(rect);
			try {
				long diff = System.currentTimeMillis() - start;
				if (diff < wait) {
					Thread.sleep(wait - diff);
				} else {
					i += Math.ceil((double) (diff - wait) / wait);
					if (i > frameCount - 2) {
						i = frameCount - 2;
					}
				}
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Repeats passes of up to 24 steps, each clearing to white and calling paintSlices with the
	 * pass number and step. It stops when paintSlices returns true or a newer page change alters
	 * lastAnimTime; that stamp is only checked between passes.
	 */
	public void animateRendering() {
		long time = 0;
		long t = lastAnimTime;
		int wait = 41;
		Graphics2D g2 = (Graphics2D) pageImage.getGraphics();
		JpdDocument.setRenderingHints(g2);
		int frameIndex = 0, frameCount = 24;
		boolean loop = false;
		PageLayer layer = document.getPage(pageIndex);
		Rectangle rect = getVisibleRect();
		while (t == lastAnimTime) {
			for (int i = 0; i < frameCount; i++) {
				long start = System.currentTimeMillis();
				g2.setColor(Color.WHITE); // page background is white
				g2.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
				loop = layer.paintSlices(g2, frameIndex, i);
				paintImmediately(rect);
				if (loop) {
					break;
				}
				long diff = System.currentTimeMillis() - start;
				if (diff < wait) {
					try {
						Thread.sleep(wait - diff);
					} catch (InterruptedException ex) {
					}
				} else {
					i += Math.ceil((double) (diff - wait) / wait);
					if (i > frameCount - 2) {
						i = frameCount - 2;
					}
				}
			}
			if (loop) {
				break;
			} else {
				frameIndex++;
			}
		}
		repaint();
	}

	public String getTitle() {
		return document.title;
	}

	public void movePages(int pageStep) {
		goToPage(pageIndex + pageStep);
	}

	public void printDocument() {
		owner.viewer.print();
	}

	public void setDefaultType() {
		owner.viewer.setType(0);
	}

	public void showPopup(Point point) {
		popupMenu.show(this, point.x, point.y);
	}

	public void goToFirstPage() {
		goToPage(0);
	}

	public void goToLastPage() {
		goToPage(document.pageCount - 1);
	}

	/**
	 * A change is detected by reference, so a repaint happens only when hitTest returns a
	 * different array or null. The tooltip comes separately from the first element of findLinkAt.
	 */
	public void updateHover(Point point) {
		Object[] result = hitTest(point);
		if (result != null) {
			if (hoverResult != result) {
				hoverResult = result;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			if (hoverResult != null) {
				hoverResult = null;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		result = findLinkAt(point);
		if (result != null) {
			setToolTipText((String) result[0]);
		} else {
			setToolTipText(null);
		}
	}

	/**
	 * Maps to page coordinates by removing the centring offset and dividing by the scale. With
	 * visible width 500, image width 300 and scale 0.5, x = 250 becomes (250 - 100) / 0.5 = 300.
	 */
	private Object[] hitTest(Point point) {
		Rectangle rect;
		if (pageIndex >= 0 && pageIndex < document.pageCount) {
			rect = getVisibleRect();
			return document.getPage(pageIndex).findHotspot(
					(int) ((point.x - (rect.width - pageImage.getWidth()) / 2) / scaleX),
					(int) ((point.y - (rect.height - pageImage.getHeight()) / 2) / scaleY));
		} else {
			return null;
		}
	}

	private Object[] findLinkAt(Point point) {
		Rectangle rect;
		if (pageIndex >= 0 && pageIndex < document.pageCount) {
			rect = getVisibleRect();
			return document.getPage(pageIndex).findLink(
					(int) ((point.x - (rect.width - pageImage.getWidth()) / 2) / scaleX),
					(int) ((point.y - (rect.height - pageImage.getHeight()) / 2) / scaleY));
		} else {
			return null;
		}
	}

	/**
	 * Text starting with # needs at least two comma-separated parts and jumps to the 1-based page
	 * in the first, so #3,10,20 goes to index 2; bad numbers are ignored. Other targets go to
	 * viewer.go, and a click outside any hotspot advances one page.
	 */
	public void handleClick(Point point) {
		Object[] result = hitTest(point);
		if (result != null) {
			String url = (String) result[0];
			if (url.startsWith("#")) { // 跳转到页面的格式：#2,xx,xx
				String[] p = url.substring(1).split(",");
				if (p.length > 1) {
					try {
						goToPage(Integer.parseInt(p[0]) - 1);
					} catch (Exception err) {
					}
				}
			} else {
				owner.viewer.go(url);
			}
		} else {
			nextPage();
		}
	}

	public void setAnimationEnabled(boolean isEnabled) {
		if (animationEnabled != isEnabled) {
			animationEnabled = isEnabled;
			if (document != null) {
				goToPage(pageIndex);
			}
		}
	}

	public void setKeepAspectRatio(boolean keep) {
		if (keep != keepAspectRatio) {
			keepAspectRatio = keep;
			setBounds(getBounds());
		}
	}

	protected void handleKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP
				|| keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_BACK_SPACE) {
			previousPage();
		} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN
				|| keyCode == KeyEvent.VK_PAGE_DOWN || keyCode == KeyEvent.VK_ENTER) {
			nextPage();
		} else if (keyCode == KeyEvent.VK_HOME) {
			goToFirstPage();
		} else if (keyCode == KeyEvent.VK_END) {
			goToLastPage();
		} else if (event.isControlDown() && keyCode == KeyEvent.VK_G) {
			goToPageDialog();
		}
	}

	/**
	 * Offers the valid range with the current 1-based page filled in. Cancel returns null and is
	 * ignored, unparsable text is dropped, and out-of-range numbers are clamped by goToPage.
	 */
	public void goToPageDialog() {
		String page = JOptionPane.showInputDialog(this, Resource.getString("ToPage")
		    + "(1~" + document.pageCount + ")", String.valueOf(pageIndex + 1));
		if (page != null) {
			try {
				goToPage(Integer.parseInt(page) - 1);
			} catch (Exception ex) {
			}
		}
	}
}
