/*
 * Takes a screenshot of the whole screen with the main frame hidden and shows it full screen in an
 * undecorated frame, where the user drags out, moves or resizes a red selection rectangle. Mouse
 * moves pick a handle mode and drag edges from the pointer position, drags apply them to the
 * corner coordinates, and each paint rebuilds the selection and its eight hit rectangles from
 * those corners. A double-click inside the selection crops the image, puts it on the system
 * clipboard, closes the overlay, shows the main frame again and pastes into the builder's active
 * view.
 */
package com.hg.doc;

import com.hg.swing.ImageTransferable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ScreenCapture
{
	public static void showCaptureOverlay(JFrame mainFrame, DocBuilder docController)
	{
		try
		{
			mainFrame.setVisible(false);
			// The half-second pause lets the hidden main frame leave the screen before the
			// capture, so it is not in the image.
			Thread.sleep(500);
			Robot robot = new Robot();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			BufferedImage image = robot.createScreenCapture(new Rectangle(0, 0, d.width, d.height));
			//Window
			JFrame overlayFrame = new JFrame();
			// The overlay gets both frames so it can dispose overlayFrame and show mainFrame again
			// when it finishes.
			CaptureOverlay overlay = new CaptureOverlay(mainFrame, overlayFrame, docController, image, d.width, d.height);

			overlayFrame.getContentPane().add(overlay, "Center");
			overlayFrame.setUndecorated(true);
			overlayFrame.setSize(d);
			overlayFrame.setVisible(true);
			//setup overlay property
			overlayFrame.getClass().getMethod("setAlwaysOnTop", new Class[]
			{
				boolean.class
			}).invoke(overlayFrame, new Object[]
			{
				Boolean.TRUE
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On any failure the main frame is shown again so the application is not left hidden.
			mainFrame.setVisible(true);
		}
	}

	//copy image to system clipboard
	public static void copyImageToClipboard(JFrame mainFrame, BufferedImage image)
	{
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		ImageTransferable data = new ImageTransferable(image);
		// The null owner means no callback when another program later replaces the clipboard
		// contents.
		clip.setContents(data, null);
	}

	//capture selected area
	static class CaptureOverlay extends JPanel implements MouseListener, MouseMotionListener
	{
		private BufferedImage capturedImage;
		private int width;
		private int height;
		// coordinate
		private int x1;
		private int y1;
		private int x2;
		private int y2;
		/**
		 * Rebuilt from the corners on each paint; the mouse handlers use the last painted value
		 * for hit tests and cropping.
		 */
		private Rectangle selection;
		/**
		 * Pointer position at the press or previous drag step; drags add the offset from it, and a
		 * new selection uses it as the fixed corner.
		 */
		private int lastX;
		private int lastY;
		private JFrame dialogFrame;
		private Cursor crosshairCursor;
		private DocCursor handleMode = DocCursor.defaultCursor;
		/**
		 * Hit areas for the eight handles clockwise from top-left: nw, n, ne, e, se, s, sw, w,
		 * matching the first eight cursors listed in updateHoverMode.
		 */
		private Rectangle handleRects[];
		/**
		 * Values of dragXEdge and dragYEdge: MODE_MOVE_X and MODE_MOVE_ALL make a drag shift x1 or
		 * y1, MODE_STRETCH_X and MODE_STRETCH_Y shift x2 or y2, and 0 means neither.
		 */
		public static final int MODE_MOVE_X = 1;
		public static final int MODE_MOVE_ALL = 2;
		public static final int MODE_STRETCH_X = 3;
		public static final int MODE_STRETCH_Y = 4;
		private int dragXEdge;
		private int dragYEdge;
		private Point mousePoint;
		/**
		 * True until a press; while true the instruction box follows the pointer.
		 */
		private boolean selecting;
		public JFrame parentFrame;
		private DocBuilder docController;

		public CaptureOverlay(JFrame parentFrame, JFrame dialogFrame, DocBuilder docController, BufferedImage capturedImage, int width, int height)
		{
			selection = new Rectangle(0, 0, 0, 0);
			crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
			mousePoint = new Point();
			selecting = true;
			this.parentFrame = parentFrame;
			this.docController = docController;
			this.dialogFrame = dialogFrame;
			this.capturedImage = capturedImage;
			this.width = width;
			this.height = height;
			addMouseListener(this);
			addMouseMotionListener(this);
			initHandleRects();
		}

		//init handle rects
		private void initHandleRects()
		{
			// Filled with empty rects so hit tests before the first paint match nothing.
			handleRects = new Rectangle[8];
			for (int i = 0; i < handleRects.length; i++)
				handleRects[i] = new Rectangle();

		}

		public void paintComponent(Graphics g)
		{
			//  draw captured image
			g.drawImage(capturedImage, 0, 0, width, height, this);
			g.setColor(Color.RED);
			//draw rect
			g.drawLine(x1, y1, x2, y1);
			g.drawLine(x1, y2, x2, y2);
			g.drawLine(x1, y1, x1, y2);
			g.drawLine(x2, y1, x2, y2);
			int x = x1 < x2 ? x1 : x2;
			int y = y1 < y2 ? y1 : y2;
			// Normalized to a top-left origin and non-negative size whatever the drag direction.
			selection = new Rectangle(x, y, Math.abs(x2 - x1), Math.abs(y2 - y1));
			int mx = (x1 + x2) / 2;
			int my = (y1 + y2) / 2;
			// The 5 by 5 squares sit on the raw corners and midpoints, while the 10 by 10 hit
			// rectangles below use the normalized corners around the same points.
			g.fillRect(mx - 2, y1 - 2, 5, 5);
			g.fillRect(mx - 2, y2 - 2, 5, 5);
			g.fillRect(x1 - 2, my - 2, 5, 5);
			g.fillRect(x2 - 2, my - 2, 5, 5);
			g.fillRect(x1 - 2, y1 - 2, 5, 5);
			g.fillRect(x1 - 2, y2 - 2, 5, 5);
			g.fillRect(x2 - 2, y1 - 2, 5, 5);
			g.fillRect(x2 - 2, y2 - 2, 5, 5);
			//set coordinate of handles recs
			handleRects[0] = new Rectangle(x - 5, y - 5, 10, 10);
			handleRects[1] = new Rectangle(mx - 5, y - 5, 10, 10);
			handleRects[2] = new Rectangle((x1 <= x2 ? x2 : x1) - 5, y - 5, 10, 10);
			handleRects[3] = new Rectangle((x1 <= x2 ? x2 : x1) - 5, my - 5, 10, 10);
			handleRects[4] = new Rectangle((x1 <= x2 ? x2 : x1) - 5, (y1 <= y2 ? y2 : y1) - 5, 10, 10);
			handleRects[5] = new Rectangle(mx - 5, (y1 <= y2 ? y2 : y1) - 5, 10, 10);
			handleRects[6] = new Rectangle(x - 5, (y1 <= y2 ? y2 : y1) - 5, 10, 10);
			handleRects[7] = new Rectangle(x - 5, my - 5, 10, 10);
			//show capture text message
			if (selecting)
			{
				g.setColor(Color.WHITE);
				g.fillRect(mousePoint.x, mousePoint.y, 170, 20);
				g.setColor(Color.RED);
				g.drawRect(mousePoint.x, mousePoint.y, 170, 20);
				g.setColor(Color.BLACK);
				g.drawString("按下鼠标左键不放选择截图区", mousePoint.x + 2, mousePoint.y + 15);
			}
			else
			{
				g.drawString("双击鼠标完成截图", x + 2, y + 15);
			}
		}

		private void applyHandleMode(DocCursor cursor)
		{
			if (cursor == DocCursor.defaultCursor)
			{//default mode,create new select rect
				dragYEdge = 0;
				dragXEdge = 0;
			}
			else if (cursor == DocCursor.eCursor)
			{
				dragYEdge = 0;
				// Picks whichever of x1 and x2 is the right edge; e.g. x1 100, x2 40 gives
				// MODE_MOVE_X, so the east handle moves x1 at 100.
				dragXEdge = x2 > x1 ? MODE_STRETCH_X : MODE_MOVE_X;

			}
			else if (cursor == DocCursor.wCursor)
			{
				dragYEdge = 0;
				dragXEdge = x2 > x1 ? MODE_MOVE_X : MODE_STRETCH_X;

			}
			else if (cursor == DocCursor.nCursor)
			{
				dragXEdge = 0;
				// The top edge is the smaller y: with y1 > y2 that is y2, moved under
				// MODE_STRETCH_Y, otherwise y1, moved under MODE_MOVE_ALL.
				dragYEdge = y1 > y2 ? MODE_STRETCH_Y : MODE_MOVE_ALL;

			}
			else if (cursor == DocCursor.sCursor)
			{
				dragXEdge = 0;
				dragYEdge = y1 > y2 ? MODE_MOVE_ALL : MODE_STRETCH_Y;

			}
			else if (cursor == DocCursor.neCursor)
			{
				// Corner handles combine the rules of their two edges.
				dragYEdge = y1 > y2 ? MODE_STRETCH_Y : MODE_MOVE_ALL;
				dragXEdge = x2 > x1 ? MODE_STRETCH_X : MODE_MOVE_X;
			}
			else if (cursor == DocCursor.nwCursor)
			{
				dragYEdge = y1 > y2 ? MODE_STRETCH_Y : MODE_MOVE_ALL;
				dragXEdge = x2 > x1 ? MODE_MOVE_X : MODE_STRETCH_X;
			}
			else if (cursor == DocCursor.seCursor)
			{
				dragYEdge = y1 > y2 ? MODE_MOVE_ALL : MODE_STRETCH_Y;
				dragXEdge = x2 > x1 ? MODE_STRETCH_X : MODE_MOVE_X;
			}
			else if (cursor == DocCursor.swCursor)
			{
				dragYEdge = y1 > y2 ? MODE_MOVE_ALL : MODE_STRETCH_Y;
				dragXEdge = x2 > x1 ? MODE_MOVE_X : MODE_STRETCH_X;

			}
			else
			{
				dragYEdge = 0;
				dragXEdge = 0;
			}
		}

		public void mouseMoved(MouseEvent e)
		{
			// Hover sets handleMode first, then the drag edges follow from the current corners;
			// drags call neither, so the mode from the last move holds for the whole drag.
			updateHoverMode(e);
			applyHandleMode(handleMode);
			if (selecting)
			{
				mousePoint = e.getPoint();
				repaint();
			}
		}

		//hover cursor
		private void updateHoverMode(MouseEvent e)
		{
			// Inside the selection the whole rectangle moves; outside, a hit handle sets its
			// resize mode, and anywhere else a new rectangle is drawn.
			if (!selection.contains(e.getPoint()))
			{
				DocCursor modenames[] = {
						DocCursor.nwCursor,
						DocCursor.nCursor,
						DocCursor.neCursor,
						DocCursor.eCursor,
						DocCursor.seCursor,
						DocCursor.sCursor,
						DocCursor.swCursor,
						DocCursor.wCursor,
						DocCursor.moveCursor,
						DocCursor.defaultCursor
				};
				// Only the eight handle slots are tested; where handles overlap on a small
				// selection, the first one hit wins.
				for (int i = 0; i < handleRects.length; i++)
				{
					if (!handleRects[i].contains(e.getPoint()))
						continue;
					handleMode = modenames[i];
					setCursor(modenames[i].getCursor());
					return;
				}

				setCursor(crosshairCursor);
				handleMode = DocCursor.defaultCursor;
			}
			else
			{
				setCursor(new Cursor(Cursor.MOVE_CURSOR));
				handleMode = DocCursor.moveCursor;
			}
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseDragged(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();
			if (handleMode == DocCursor.moveCursor)
			{
				// Both corners shift by the offset since the last event, and the current point
				// becomes the new reference.
				x1 += x - lastX;
				y1 += y - lastY;
				x2 += x - lastX;
				y2 += y - lastY;
				lastX = x;
				lastY = y;
			}
			else if (handleMode == DocCursor.eCursor || handleMode == DocCursor.wCursor)
			{
				if (dragXEdge == MODE_MOVE_X)
				{
					x1 += x - lastX;
					lastX = x;
				}
				else
				{
					x2 += x - lastX;
					lastX = x;
				}
			}
			else if (handleMode == DocCursor.nCursor || handleMode == DocCursor.sCursor)
			{
				if (dragYEdge == MODE_MOVE_ALL)
				{
					y1 += y - lastY;
					lastY = y;
				}
				else
				{
					y2 += y - lastY;
					lastY = y;
				}
			}
			else if (handleMode == DocCursor.neCursor || handleMode == DocCursor.nwCursor || handleMode == DocCursor.seCursor || handleMode == DocCursor.swCursor)
			{
				if (dragYEdge == MODE_MOVE_ALL)
				{
					y1 += y - lastY;
					lastY = y;
				}
				else
				{
					y2 += y - lastY;
					lastY = y;
				}
				if (dragXEdge == MODE_MOVE_X)
				{
					x1 += x - lastX;
					lastX = x;
				}
				else
				{
					x2 += x - lastX;
					lastX = x;
				}
			}
			else
			{
				// A new rectangle runs from the press point, fixed because lastX and lastY are not
				// updated here, to the current point.
				x1 = lastX;
				y1 = lastY;
				x2 = e.getX();
				y2 = e.getY();
			}
			repaint();
		}

		public void mousePressed(MouseEvent e)
		{
			// A press hides the instruction box and records the reference point for a following
			// drag.
			selecting = false;
			lastX = e.getX();
			lastY = e.getY();
		}

		public void mouseReleased(MouseEvent e)
		{
			// Only popup-trigger releases act: inside the selection the corners reset so a new
			// selection starts, elsewhere the overlay closes without copying.
			if (!e.isPopupTrigger())
				return;
			if (handleMode == DocCursor.moveCursor)
			{
				selecting = true;
				mousePoint = e.getPoint();
				x1 = 0;
				y1 = 0;
				x2 = 0;
				y2 = 0;
				repaint();
			}
			else
			{
				dialogFrame.dispose();
				restoreParentFrame();
			}
		}

		public void mouseClicked(MouseEvent e)
		{
			//doubleclick
			if (e.getClickCount() == 2)
			{
				Point p = e.getPoint();
				if (selection.contains(p))
				{
					// The bounds are strict, so a selection touching the right or bottom edge also
					// takes the clamped branch.
					if (selection.x >= 0 && selection.y >= 0 && selection.x + selection.width < getWidth() && selection.y + selection.height < getHeight())
					{
						//clip from captured image
						BufferedImage master = capturedImage.getSubimage(selection.x, selection.y, selection.width, selection.height);
						//copy to clipboard
						ScreenCapture.copyImageToClipboard(dialogFrame, master);
						//clean up and exit
						dialogFrame.dispose();
						restoreParentFrame();
					}
					else
					{
						// selection reaches past the panel edge
						int x = Math.max(selection.x, 0);
						int y = Math.max(selection.y, 0);
						int width = selection.x + selection.width - x;
						int height = selection.y + selection.height - y;
						if (x + width >= getWidth())
							width = getWidth() - x;
						if (y + height >= getHeight())
							height = getHeight() - y;
						BufferedImage master = capturedImage.getSubimage(x, y, width, height);
						//copy selected image to clipboard
						ScreenCapture.copyImageToClipboard(dialogFrame, master);
						//dispose
						dialogFrame.dispose();
						restoreParentFrame();
					}
					// Runs after either branch, once the overlay is gone and the main frame
					// visible, so the new clipboard image lands in the active view.
					docController.getActiveView().pasteFromClipboard();
				}
			}
		}

		//show parent frame again
		private void restoreParentFrame()
		{
			parentFrame.setVisible(true);
		}
	}
}
