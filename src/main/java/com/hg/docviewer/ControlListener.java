/*
 * Routes Swing action, mouse, wheel and key events to a ViewerPanel and its pageView. Each
 * instance is bound to one integer action code at construction, and actionPerformed dispatches on
 * that code to page navigation or to toggles on the host. The mouse and key callbacks ignore the
 * code and forward clicks, hover points, wheel rotation and key presses directly. A press point
 * held in a static field pairs each mousePressed with the next mouseReleased, so a drag becomes a
 * one-page move with a direction-specific transition.
 */
package com.hg.docviewer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class ControlListener implements ActionListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	public static final int ACTION_ZOOM = 0;
	public static final int ACTION_REFRESH = 1;
	
	public static final int ACTION_SEARCH = 4;
	public static final int ACTION_SELECT_DOCUMENT = 5;
	public static final int ACTION_VIEW_CLICK = 6;
	public static final int ACTION_INFO = 10;
	public static final int ACTION_SLIDE_VIEW = 12;
	public static final int ACTION_TOGGLE_SIDEBAR = 13;
	private ViewerPanel host;
	/**
	 * The one-argument constructor stores -1, which matches no branch in actionPerformed, so such
	 * an instance only reacts to mouse and key events.
	 */
	private int action;
	/**
	 * Static, so it is shared by every instance: a press recorded by one listener is read by a
	 * release arriving at another.
	 */
	private static Point pressPoint;

	public ControlListener(ViewerPanel host) {
		this(host, -1);
	}

	public ControlListener(ViewerPanel host, int action) {
		this.action = action;
		this.host = host;
	}

	/**
	 * Each code maps to exactly one call. For example, code 0 moves to the previous page and code
	 * 1 to the next. Codes not listed here fall through with no effect.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (action == ACTION_ZOOM) {
			host.pageView.previousPage();
		} else if (action == ACTION_REFRESH) {
			host.pageView.nextPage();
		} else if (action == ACTION_SEARCH) {
			host.pageView.goToFirstPage();
		} else if (action == ACTION_SELECT_DOCUMENT) {
			host.pageView.goToLastPage();
		} else if (action == ACTION_INFO) {
			host.goToTypedPage();
		} else if (action == ACTION_SLIDE_VIEW) {
			host.onAnimateToggled();
		} else if (action == ACTION_TOGGLE_SIDEBAR) {
			host.onAspectToggled();
		} else if (action == ACTION_VIEW_CLICK) {
			host.pageView.goToPageDialog();
		}
	}

	public void mouseClicked(MouseEvent evt) {
		// The right button opens the popup at the click point, and any other button goes to
		// handleClick. Focus is requested afterwards in both cases, so later key presses reach
		// handleKey.
		if (evt.getButton() == MouseEvent.BUTTON3) {
			host.pageView.showPopup(evt.getPoint());
		} else {
			host.pageView.handleClick(evt.getPoint());
		}
		host.pageView.requestFocus();
	}

	public void mousePressed(MouseEvent evt) {
		pressPoint = evt.getPoint();
	}

	public void mouseReleased(MouseEvent evt) {
		// Skips right-button releases, releases with no recorded press, and releases at the exact
		// press point, since those plain clicks are already handled in mouseClicked.
		if (evt.getButton() != MouseEvent.BUTTON3 && pressPoint != null && !pressPoint.equals(evt.getPoint())) {
			int dx = pressPoint.x - evt.getPoint().x;
			int dy = pressPoint.y - evt.getPoint().y;
			// The dominant axis decides the direction: dragging left or up gives +1, and dragging
			// right or down gives -1. Example: press (100,50), release (40,60) gives dx=60 and
			// dy=-10, so the drag is horizontal, and 100>40 gives delta=1. When |dx| equals |dy|,
			// the vertical branch is used.
			int delta = Math.abs(dx) > Math.abs(dy) ? pressPoint.x > evt.getPoint().x ? 1 : -1 : pressPoint.y > evt.getPoint().y ? 1 : -1;
			// Tells goToPage which of four transitions to use, by drag axis and direction.
			host.pageView.renderMode = Math.abs(dx) > Math.abs(dy) ? delta == -1 ? 21 : 22 : delta == -1 ? 23 : 24;//翻页幻灯
			host.pageView.movePages(delta);
		}
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseWheelMoved(MouseWheelEvent evt) {
		// The wheel rotation count is passed straight through as the page delta, so its sign
		// chooses the direction.
		host.pageView.movePages(evt.getWheelRotation());
	}

	public void mouseDragged(MouseEvent evt) {
	}

	public void mouseMoved(MouseEvent evt) {
		host.pageView.updateHover(evt.getPoint());
	}

	public void keyTyped(KeyEvent evt) {
	}

	public void keyPressed(KeyEvent evt) {
		host.pageView.handleKey(evt);
	}

	public void keyReleased(KeyEvent evt) {
	}

}
