/*
 * Routes Swing events to a viewer and a document panel. Each instance holds one command code, and
 * actionPerformed uses that code to pick a call on the controller, its page view or the viewer.
 * Mouse presses, drags and releases share a static drag origin, so drags scroll only after a
 * press. Moves select under the pointer, key presses go to the page view, and slider changes go to
 * the controller.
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
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommandListener implements Action, ActionListener, MouseMotionListener,
    MouseListener, KeyListener, ChangeListener {
  /**
   * Both constructors set this, but only the second sets controller, so commands that call the
   * controller or its page view need an instance built from a DocumentPanel.
   */
  private JpdViewer viewer;
  private DocumentPanel controller;
  public static final int CMD_PAGE_VIEW = 0;
  public static final int CMD_CONTINUOUS_VIEW = 1;
  public static final int CMD_PRINT_PAGE = 2;
  public static final int CMD_PRINT = 3;
  public static final int CMD_SPARE_A = 6;
  public static final int CMD_SPARE_C = 7;
  public static final int CMD_SPARE_G = 8;
  public static final int CMD_CHANGE_TYPE = 12;
  public static final int CMD_TOGGLE_BAR = 13;
  public static final int CMD_TOGGLE_NAV = 14;
  public static final int CMD_ABOUT = 15;
  public static final int CMD_SAVE = 16;
  public static final int CMD_GO_FIRST = 17;
  public static final int CMD_GO_LAST = 18;
  public static final int CMD_RESET_TYPE = 19;
  public static final int CMD_FIND_PAGE = 20;
  public static final int CMD_ANIMATE = 21;
  public static final int CMD_OPEN = 22;
  public static final int CMD_HOMEPAGE = 23;
  public static final int CMD_FULL_SCREEN = 24;
  public static final int CMD_PRINT_VIEW = 26;
  public static final int CMD_VIEW_SINGLE = 27;
  public static final int CMD_VIEW_FIT = 28;
  /**
   * Fixed at construction, so each button or menu item needs its own listener for its own command.
   */
  private int command;
  /**
   * Static, so the drag origin and flag are shared by every instance: a press seen by one listener
   * starts a drag for all of them.
   */
  private static Point dragStart;
  private static boolean dragging = false;

  public CommandListener(JpdViewer viewer, int command) {
    this.viewer = viewer;
    this.command = command;
  }

  public CommandListener(DocumentPanel controller, int command) {
    this.controller = controller;
    this.viewer = controller.viewer;
    this.command = command;
  }

  /**
   * Codes are matched by value, not by name: CMD_GO_FIRST calls previousPage and CMD_FIND_PAGE
   * calls lastPage. Codes with no branch, such as CMD_SPARE_A, do nothing.
   */
  public void actionPerformed(ActionEvent e) {
    if (command == CMD_PAGE_VIEW) {
      controller.onZoomFieldEdited();
    } else if (command == CMD_CONTINUOUS_VIEW) {
      controller.zoomOut();
    } else if (command == CMD_PRINT_PAGE) {
      controller.zoomIn();
    } else if (command == CMD_GO_FIRST) {
      controller.pageView.previousPage();
    } else if (command == CMD_GO_LAST) {
      controller.pageView.nextPage();
    } else if (command == CMD_RESET_TYPE) {
      controller.pageView.firstPage();
    } else if (command == CMD_FIND_PAGE) {
      controller.pageView.lastPage();
    } else if (command == CMD_ANIMATE) {
      controller.pageView.showTypedPage();
    } else if (command == CMD_PRINT_VIEW) {
      controller.setFitMode(2);
    } else if (command == CMD_VIEW_SINGLE) {
      controller.setFitMode(3);
    } else if (command == CMD_VIEW_FIT) {
      controller.setFitMode(0);
    } else if (command == CMD_ABOUT) {
      viewer.about();
    } else if (command == CMD_CHANGE_TYPE) {
      viewer.changeType();
    } else if (command == CMD_TOGGLE_NAV) {
      viewer.setNavVisible(!viewer.getView().isNavigationVisible());
    } else if (command == CMD_TOGGLE_BAR) {
      viewer.setBarVisible(!viewer.getView().isToolBarVisible());
    } else if (command == CMD_SAVE) {
      viewer.save();
    } else if (command == CMD_OPEN) {
      viewer.open();
    } else if (command == CMD_PRINT) {
      viewer.print();
    } else if (command == CMD_HOMEPAGE) {
      viewer.go("http://www.vendor.example");
    } else if (command == CMD_FULL_SCREEN) {
      viewer.fullScreen();
    }
  }

  /**
   * Scrolls by the offset from the press point, not from the last event, because dragStart is only
   * set in mousePressed. A press at (100,50) followed by drags to (130,40) and then (140,40) gives
   * scrollBy(30,-10), then scrollBy(40,-10).
   */
  public void mouseDragged(MouseEvent event) {
    if (dragging) {
      Point point = event.getPoint();
      controller.scrollBy(point.x - dragStart.x, point.y - dragStart.y);
    }
  }

  public void mouseMoved(MouseEvent event) {
    controller.selectAt(event.getPoint());
  }

  public void mouseClicked(MouseEvent event) {
    if (event.getButton() == MouseEvent.BUTTON3) {
      controller.pageView.showContextMenu(event.getPoint());
    } else {
      // Clicks other than the right button follow the link under the point.
      controller.onWheel(event.getPoint());
    }
  }

  public void mousePressed(MouseEvent event) {
    // Focus moves to the panel's component first, so later key presses can reach it.
    controller.createPanel().requestFocus();
    dragStart = event.getPoint();
    dragging = true;
  }

  public void mouseReleased(MouseEvent event) {
    dragging = false;
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void keyTyped(KeyEvent event) {
  }

  public void keyPressed(KeyEvent event) {
    controller.pageView.handleKeyPressed(event);
  }

  public void keyReleased(KeyEvent event) {
  }

  /**
   * Action properties are not kept: every key reads as null, putValue discards its value, and
   * isEnabled always reports true.
   */
  public Object getValue(String key) {
    return null;
  }

  public void putValue(String key, Object value) {
  }

  public void setEnabled(boolean value) {
  }

  public boolean isEnabled() {
    return true;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
  }

  public void stateChanged(ChangeEvent event) {
    controller.onZoomSliderChanged();
  }
}
