/*
 * Draws each list entry as a thumbnail. One panel holding a centred label is reused for every
 * cell: each call replaces the label's icon with the image ShapeRenderer produces for the entry
 * and sets the panel background from the list's selection colours. Because the same component is
 * returned for every index, the list paints it like a stamp, cell after cell. The repaint and
 * property-change overrides are empty, so reconfiguring the panel for each cell triggers no
 * repaints or change events.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * 列表条目缩略图渲染器
 */
class ThumbnailRenderer extends JPanel implements ListCellRenderer {
  /**
   * The single label shared by every cell. The vertical flag is passed to its tiled background.
   */
  private final TiledBackgroundLabel label;
  private ShapeRenderer provider;

  /**
   * 构造函数
   *
   * @param vertical boolean 是否垂直
   * @param provider ShapeRenderer 形状渲染器
   */
  public ThumbnailRenderer(boolean vertical, ShapeRenderer provider) {
    super(new BorderLayout());

    label = new TiledBackgroundLabel(vertical);
    this.provider = provider;

    // The BorderLayout replaces these bounds when the panel is laid out, so the label fills the
    // panel.
    label.setBounds(0, 0, 100, 100);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalAlignment(SwingConstants.CENTER);
    add(label, BorderLayout.CENTER);

    // Each cell asks for 60 by 60 pixels, etched border included.
    setPreferredSize(new Dimension(60, 60));
    setBorder(BorderFactory.createEtchedBorder());
  }

  public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {

    // A fresh icon is built on every call, so provider.render runs each time any cell is painted.
    label.setIcon(new ImageIcon(provider.render(value)));
    // Only the panel background follows selection; the label keeps its own appearance.
    setBackground(isSelected ?
                  list.getSelectionBackground() : list.getBackground());
    return this;
  }

  /**
   * Empty so the stamp component never schedules repaints of its own.
   */
  public void repaint(long tm, int x, int y, int width, int height) {
  }

  public void repaint(Rectangle r) {
  }

  /**
   * Empty overrides suppress every property-change notification from this panel, including the one
   * setBackground would fire.
   */
  protected void firePropertyChange(String propertyName, Object oldValue,
                                    Object newValue) {
  }

  public void firePropertyChange(String propertyName, byte oldValue,
                                 byte newValue) {
  }

  public void firePropertyChange(String propertyName, char oldValue,
                                 char newValue) {
  }

  public void firePropertyChange(String propertyName, short oldValue,
                                 short newValue) {
  }

  public void firePropertyChange(String propertyName, int oldValue,
                                 int newValue) {
  }

  public void firePropertyChange(String propertyName, long oldValue,
                                 long newValue) {
  }

  public void firePropertyChange(String propertyName, float oldValue,
                                 float newValue) {
  }

  public void firePropertyChange(String propertyName, double oldValue,
                                 double newValue) {
  }

  public void firePropertyChange(String propertyName, boolean oldValue,
                                 boolean newValue) {
  }
}
