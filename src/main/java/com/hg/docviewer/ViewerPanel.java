/*
 * Builds the page-by-page viewing panel: a PageView, its popup menu and a tool bar. Page
 * navigation is wired to ControlListener codes and viewer-wide actions to CommandListener. The
 * page number field is shared with the PageView so goToPage keeps it current, and setDocument
 * sizes that field and the page count label. The check items and the matching setters keep the
 * menu state and the PageView in step.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class ViewerPanel extends ViewerPanelBase {
  public PageView pageView = new PageView(this);
  private JTextField pageField;
  private JLabel pageCountLabel;
  private JCheckBoxMenuItem animateItem, aspectRatioItem;

  public ViewerPanel(JpdViewer viewer, ArrayList documents) {
    super(viewer, documents);
    // Four separate ControlListener instances take mouse, wheel, motion and key events from the
    // page view.
    pageView.addMouseListener(new ControlListener(this));
    pageView.addMouseWheelListener(new ControlListener(this));
    pageView.addMouseMotionListener(new ControlListener(this));
    pageView.addKeyListener(new ControlListener(this));

    JPopupMenu pagePopup = new JPopupMenu();
    // Popup items and tool bar buttons with the same label share a code, for example 0 for the
    // previous-page item and button and 4 for the first-page ones.
    pagePopup.add(new JMenuItem(Resource.getString("PrePage"))).addActionListener(
        new ControlListener(this, 0));
    pagePopup.add(new JMenuItem(Resource.getString("NextPage"))).addActionListener(
        new ControlListener(this, 1));
    pagePopup.add(new JMenuItem(Resource.getString("FirstPage"))).addActionListener(
        new ControlListener(this, 4));
    pagePopup.add(new JMenuItem(Resource.getString("LastPage"))).addActionListener(
        new ControlListener(this, 5));
    pagePopup.add(new JMenuItem(Resource.getString("ToPage"))).addActionListener(
        new ControlListener(this, 6));
    pagePopup.addSeparator();
    pagePopup.add(new JMenuItem(Resource.getString("DocumentView"))).addActionListener(
        new CommandListener(this.viewer, CommandListener.CMD_CHANGE_TYPE));
    // toolBarItem, navigationItem and toolBar are inherited fields; the two items flip visibility
    // through the viewer's setBarVisible and setNavVisible.
    toolBarItem.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_TOGGLE_BAR));
    pagePopup.add(toolBarItem);
    navigationItem.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_TOGGLE_NAV));
    pagePopup.add(navigationItem);
    // Both check items start selected, which matches PageView's defaults of animation on and
    // aspect ratio kept.
    animateItem = new JCheckBoxMenuItem(Resource.getString("EnableAnimate"), true);
    animateItem.addActionListener(new ControlListener(this,
        12));
    pagePopup.add(animateItem);
    aspectRatioItem = new JCheckBoxMenuItem(Resource.getString("MaintainAspectRatio"), true);
    aspectRatioItem.addActionListener(new ControlListener(this,
        13));
    pagePopup.add(aspectRatioItem);
    pagePopup.addSeparator();
    pagePopup.add(new JMenuItem(Resource.getString("Open"))).addActionListener(
        new CommandListener(this.viewer, CommandListener.CMD_OPEN));
    pagePopup.add(new JMenuItem(Resource.getString("Save"))).addActionListener(
        new CommandListener(this.viewer, CommandListener.CMD_SAVE));
    pagePopup.add(new JMenuItem(Resource.getString("Print"))).addActionListener(
        new CommandListener(this.viewer, CommandListener.CMD_PRINT));
    pagePopup.addSeparator();
    pagePopup.add(new JMenuItem(Resource.getString("About"))).addActionListener(
        new CommandListener(this.viewer, CommandListener.CMD_ABOUT));
    // PageView's showPopup shows this menu and needs it to be set.
    pageView.popupMenu = pagePopup;

    toolBar = new JToolBar(Resource.getString("ToolBar"));
    toolBar.setRollover(true);
    JButton button = new JButton(Resource.getIcon("doc"));// 文档界面
    button.setToolTipText(Resource.getString("DocumentView"));
    button.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_CHANGE_TYPE));
    toolBar.add(button);
    toolBar.addSeparator();
    JButton buttonFirst = new JButton(Resource.getIcon("first"));// 第一页
    buttonFirst.addActionListener(new ControlListener(this,
        4));
    toolBar.add(buttonFirst);
    JButton buttonPrevious = new JButton(Resource.getIcon("pre"));// 上页
    buttonPrevious.addActionListener(new ControlListener(this,
        0));
    toolBar.add(buttonPrevious);
    // Shared with pageView so goToPage writes the current page into it; Enter in the field fires
    // code 10.
    pageField = new JTextField("1");
    pageView.pageField = pageField;
    pageField.addActionListener(new ControlListener(this, 10));
    toolBar.add(pageField);
    pageCountLabel = new JLabel("/1");
    toolBar.add(pageCountLabel);
    JButton buttonNext = new JButton(Resource.getIcon("next"));// 下页
    buttonNext.addActionListener(new ControlListener(this,
        1));
    toolBar.add(buttonNext);
    JButton buttonLast = new JButton(Resource.getIcon("last"));// 最后一页
    buttonLast.addActionListener(new ControlListener(this,
        5));
    toolBar.add(buttonLast);
    toolBar.addSeparator();// 工具栏分隔条
    JButton buttonOpen = new JButton(Resource.getIcon("open"));// 打开文件
    buttonOpen.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_OPEN));
    toolBar.add(buttonOpen);
    JButton buttonSave = new JButton(Resource.getIcon("save"));// 保存文件
    buttonSave.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_SAVE));
    toolBar.add(buttonSave);
    JButton buttonPrint = new JButton(Resource.getIcon("print"));// 打印文件
    buttonPrint.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_PRINT));
    toolBar.add(buttonPrint);
    toolBar.addSeparator();// 分隔
    JButton buttonAbout = new JButton(Resource.getIcon("about")); // 关于
    buttonAbout.addActionListener(new CommandListener(this.viewer,
        CommandListener.CMD_ABOUT));
    toolBar.add(buttonAbout);
    toolBar.addSeparator();
    // The full-screen button is only added when the viewer has a frame.
    if (viewer.frame != null) {
      JButton full = new JButton(Resource.getIcon("full")); // 全屏
      full.setToolTipText(Resource.getString("FullScreenSwitch"));
      full.addActionListener(new CommandListener(this.viewer,
          CommandListener.CMD_FULL_SCREEN));
      toolBar.add(full);
    }
    JButton home = new JButton(Resource.getString("Let document automation to be a fashion")); // 首页
    home.setForeground(Color.BLUE);
    home.addActionListener(new CommandListener(this.viewer, CommandListener.CMD_HOMEPAGE));
    toolBar.add(home);
  }

  /**
   * Runs the base setDocument first, then passes the stored field, not the argument, to pageView.
   * The field's width is capped at 10 plus 10 per digit of the page count, so 120 pages allow 40
   * pixels, and it keeps its current maximum height.
   */
  public void setDocument(JpdDocument document) {
    super.setDocument(document);
    pageView.setDocument(this.document);
    pageField.setMaximumSize(new Dimension(10
        + String.valueOf(this.document.pageCount).length() * 10, (int) pageField
            .getMaximumSize().getHeight()));
    pageCountLabel.setText(new StringBuffer("/").append(this.document.pageCount).toString());
  }

  public JComponent createPanel() {
    return pageView;
  }

  public void printDocument() {
    viewer.print();
  }

  public void setDefaultType() {
    viewer.setType(0);
  }

  /**
   * Only the first argument is used; the range bounds are ignored.
   */
  public void onPageChange(int oldPageIndex, int minPage, int maxPage) {
    pageView.goToPage(oldPageIndex);
  }

  /**
   * The field holds a 1-based number; unparsable text is ignored and out-of-range values are
   * clamped by goToPage.
   */
  public void goToTypedPage() {
    try {
      pageView.goToPage(Integer.parseInt(pageField.getText()) - 1);
    } catch (Exception ex) {
    }
  }

  /**
   * Reads the check item after the user toggles it, so the menu state drives the view.
   */
  public void onAnimateToggled() {
    pageView.setAnimationEnabled(animateItem.isSelected());
  }

  public void onAspectToggled() {
    pageView.setKeepAspectRatio(aspectRatioItem.isSelected());
  }

  /**
   * For changes made in code, this updates both the check item and the view; setSelected fires no
   * action event, so the toggle handler is not run again.
   */
  public void setAnimateEnabled(boolean isEnabled) {
    animateItem.setSelected(isEnabled);
    pageView.setAnimationEnabled(isEnabled);
  }

  public void setAspectRatioKept(boolean isKept) {
    aspectRatioItem.setSelected(isKept);
    pageView.setKeepAspectRatio(isKept);
  }

  /**
   * Returns the page view's horizontal and vertical scale packed into a point, not a screen
   * position.
   */
  public Point2D getDefaultPosition() {
    return new Point2D.Double(pageView.scaleX, pageView.scaleY);
  }
}
