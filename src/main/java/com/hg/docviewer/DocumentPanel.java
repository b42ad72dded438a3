/*
 * Builds the main viewing panel: a PageView2 shown through its scroll pane, a toolbar of zoom,
 * fit, page navigation, file and info controls, and a right-click popup menu. Every control is
 * wired to a CommandListener created with this panel and an integer command code. The zoom is held
 * as a factor in pageView.zoom and shown as a whole percentage in the slider and text field;
 * setZoom keeps all three in step. setDocument sizes the page field and count label from the
 * document's page count.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class DocumentPanel extends ViewerPanelBase {

    /**
     * Also read by ControlListener through the host, and its scrollPane is the component that
     * createPanel returns.
     */
    public PageView2 pageView;

    private JTextField zoomField, pageField;
    private JLabel pageCountLabel;
    private JSlider zoomSlider;

    public DocumentPanel(JpdViewer viewer, ArrayList documents) {
        super(viewer, documents);
        // The view is created with this panel as its owner. It then gets mouse, motion and key
        // listeners so that clicks, hover and keys on the page reach the command handlers.
        pageView = new PageView2(this);
        pageView.addMouseListener(new CommandListener(this, ControlListener.ACTION_VIEW_CLICK));
        pageView.addMouseMotionListener(new CommandListener(this, ControlListener.ACTION_VIEW_CLICK));
        pageView.addKeyListener(new CommandListener(this, ControlListener.ACTION_ZOOM));
        toolBar = new JToolBar(Resource.getString("ToolBar"));
        toolBar.setRollover(true);

        JButton btnAni = new JButton(Resource.getIcon("slide"));
        btnAni.setToolTipText(Resource.getString("SlideView"));
        btnAni.addActionListener(new CommandListener(this, ControlListener.ACTION_SLIDE_VIEW));
        toolBar.add(btnAni);

        toolBar.addSeparator();
        zoomSlider = new JSlider();
        // The slider covers 10 to 250 percent and starts at 100, matching the initial text of
        // zoomField.
        zoomSlider.setMaximum(250);
        zoomSlider.setMinimum(10);
        zoomSlider.setValue(100);
        zoomSlider.addChangeListener(new CommandListener(this, ControlListener.ACTION_ZOOM));
        // The slider and field take the slide button's height, so they line up with the toolbar
        // buttons.
        int minSize = btnAni.getPreferredSize().height;
        setFixedSize(zoomSlider, 120, minSize);
        toolBar.add(zoomSlider);
        zoomField = new JTextField("100");
        zoomField.addActionListener(new CommandListener(this, ControlListener.ACTION_ZOOM));
        setFixedSize(zoomField, 32, minSize);
        toolBar.add(zoomField);
        JLabel pl = new JLabel("%");
        toolBar.add(pl);
        zoomField.setMaximumSize(zoomField.getPreferredSize());

        JButton btnFitWidth = new JButton(Resource.getIcon("width"));
        btnFitWidth.setToolTipText(Resource.getString("AdaptToWidth"));
        btnFitWidth.addActionListener(new CommandListener(this, 26));
        toolBar.add(btnFitWidth);
        JButton btnFitPage = new JButton(Resource.getIcon("page"));
        btnFitPage.setToolTipText(Resource.getString("AdaptToPage"));
        btnFitPage.addActionListener(new CommandListener(this, 27));
        toolBar.add(btnFitPage);
        JButton btnFact = new JButton(Resource.getIcon("fact"));
        btnFact.setToolTipText(Resource.getString("FactSize"));
        btnFact.addActionListener(new CommandListener(this, 28));
        toolBar.add(btnFact);

        toolBar.addSeparator();
        JButton btnFirst = new JButton(Resource.getIcon("first"));
        btnFirst.addActionListener(new CommandListener(this, 19));
        toolBar.add(btnFirst);
        JButton btnPre = new JButton(Resource.getIcon("pre"));
        btnPre.addActionListener(new CommandListener(this, 17));
        toolBar.add(btnPre);
        pageField = new JTextField("1");
        // The same text field object is handed to pageView, so the view and the toolbar share one
        // page-number field.
        pageView.pageField = pageField;
        pageField.addActionListener(new CommandListener(this, 21));
        toolBar.add(pageField);
        pageCountLabel = new JLabel("/1");
        toolBar.add(pageCountLabel);
        JButton btnNext = new JButton(Resource.getIcon("next"));
        btnNext.addActionListener(new CommandListener(this, 18));
        toolBar.add(btnNext);
        JButton btnLast = new JButton(Resource.getIcon("last"));
        btnLast.addActionListener(new CommandListener(this, 20));
        toolBar.add(btnLast);

        toolBar.addSeparator();
        JButton btnOpen = new JButton(Resource.getIcon("open"));
        btnOpen.addActionListener(new CommandListener(this, 22));
        toolBar.add(btnOpen);
        JButton btnSave = new JButton(Resource.getIcon("save"));
        btnSave.addActionListener(new CommandListener(this, 16));
        toolBar.add(btnSave);
        JButton btnPrint = new JButton(Resource.getIcon("print"));
        btnPrint.addActionListener(new CommandListener(this, 3));
        toolBar.add(btnPrint);

        toolBar.addSeparator();
        JButton btnInfo = new JButton(Resource.getIcon("about"));
        btnInfo.addActionListener(new CommandListener(this, 15));
        toolBar.add(btnInfo);

        toolBar.addSeparator();

        // The full-screen button is added only when the viewer has a frame.
        if (viewer.frame != null) {
            JButton btnFull = new JButton(Resource.getIcon("full"));
            btnFull.setToolTipText(Resource.getString("FullScreenSwitch"));
            btnFull.addActionListener(new CommandListener(this, 24));
            toolBar.add(btnFull);
        }

		JButton btnSlogan =new JButton(Resource.getString("Let document automation to be a fashion"));
		btnSlogan.setForeground(Color.BLUE);
		btnSlogan.addActionListener(new CommandListener(this,23));
		toolBar.add(btnSlogan);

        JPopupMenu popup = new JPopupMenu();
        popup.add(new JMenuItem(Resource.getString("SlideView"))).addActionListener(new CommandListener(this,
                ControlListener.ACTION_SLIDE_VIEW));
        // toolBarItem and navigationItem come from the base class. Both start selected, matching
        // the initial layout in which the toolbar and navigation pane are visible.
        toolBarItem.addActionListener(new CommandListener(this,
                ControlListener.ACTION_TOGGLE_SIDEBAR));
        toolBarItem.setSelected(true);
        popup.add(toolBarItem);
        navigationItem.addActionListener(new CommandListener(this,
                14));
        navigationItem.setSelected(true);
        popup.add(navigationItem);

        popup.addSeparator();
        popup.add(new JMenuItem(Resource.getString("Open"))).addActionListener(new CommandListener(this,
                22));
        popup.add(new JMenuItem(Resource.getString("Save"))).addActionListener(new CommandListener(this,
                16));
        popup.add(new JMenuItem(Resource.getString("Print"))).addActionListener(new CommandListener(this,
                3));
        popup.addSeparator();
        popup.add(new JMenuItem(Resource.getString("About"))).addActionListener(new CommandListener(this,
                15));
        // The popup is given to pageView, whose showPopup is what ControlListener calls on a
        // right-click.
        pageView.popupMenu = popup;
    }

    /**
     * The size is set first and then copied to the minimum, maximum and preferred sizes, so layout
     * managers neither stretch nor shrink the component.
     */
    private void setFixedSize(JComponent c, int w, int h) {
        c.setSize(new Dimension(w, h));
        c.setMinimumSize(c.getSize());
        c.setMaximumSize(c.getSize());
        c.setPreferredSize(c.getSize());
    }

    /**
     * The base class sets the document field that the following lines read, so super.setDocument
     * must run first. The page field's width is (digits in pageCount + 1) * 10; for example, 125
     * pages gives (3+1)*10 = 40 px.
     */
    public void setDocument(JpdDocument d) {
        super.setDocument(d);
        pageView.setDocument(document);
		setFixedSize( pageField, ( String.valueOf( document.pageCount ).length() + 1 ) * 10, zoomField.getHeight() );
        pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
    }

    public void print() {
        viewer.print();
    }

    /**
     * Returns the current zoom factor as both coordinates.
     */
    public Point2D getDefaultPosition() {
        return new Point2D.Double(pageView.zoom, pageView.zoom);
    }

    public int getZoom() {
        // Truncates to a whole percentage: a factor of 1.257 gives 125.
        return (int) (pageView.zoom * 100);
    }

    public JComponent createPanel() {
        return pageView.scrollPane;
    }

    /**
     * The view's location inside the viewport is a non-positive offset. The delta is applied, x
     * and y are capped at 0, and they are then held so the viewport's far edge does not pass the
     * scroll range. Example: location (-50,-200) with dx=-30 and dy=10 gives (-80,-190) before
     * clamping.
     */
    public void scrollBy(int dx, int dy) {
        Point pos = pageView.getLocation();
        pos.translate(dx, dy);
        if (pos.x > 0) {
            pos.move(0, pos.y);
        }
        if (pos.y > 0) {
            pos.move(pos.x, 0);
        }
		int vMax = pageView.scrollPane.getHorizontalScrollBar().getMaximum();
		int hMax = pageView.scrollPane.getVerticalScrollBar().getMaximum();
        Dimension viewportSize = pageView.scrollPane.getViewport().getSize();
        // If the viewport would reach beyond the horizontal range, x is pinned at width minus
        // range so the right edge lines up with the end of the content. The same is done for y
        // with the vertical range.
        if (viewportSize.width - pos.x > vMax) {
            pos.move(viewportSize.width - vMax, pos.y);
        }
        if (viewportSize.height - pos.y > hMax) {
            pos.move(pos.x, viewportSize.height - hMax);
        }
        // Scroll bar values are the negated offsets: an offset of -190 gives a scroll value of
        // 190.
        pageView.scrollPane.getVerticalScrollBar().setValue(-pos.y);
        pageView.scrollPane.getHorizontalScrollBar().setValue(-pos.x);
    }

    public void focusView() {
        pageView.scrollPane.requestFocus();
    }

    public void onWheel(Point point) {
        pageView.handleClick(point);
    }

    public void selectAt(Point point) {
        pageView.handleHover(point);
    }

    public void onPageChange(int pageIndex, int x, int y) {
        // Packs the page index and position into the array form that scrollToCell takes.
        pageView.scrollToCell(new int[]{pageIndex, x, y});
    }

    public void onZoomSliderChanged() {
        setZoom(zoomSlider.getValue());
    }

    /**
     * Takes a percentage. The slider and field are updated first with the truncated value, and
     * then the value is turned into a factor with a floor of 0.1. Example: 5 leaves the field
     * showing "5", the slider clamps itself to its minimum of 10, and the factor 0.05 is raised to
     * 0.1.
     */
    private void setZoom(double zoom) {
        zoomSlider.setValue((int) zoom);
        zoomField.setText(String.valueOf((int) zoom));
        zoom = zoom / 100;
        if (zoom < 0.1) {
            zoom = 0.1;
        }
		pageView.setZoom( zoom );
    }

    public void zoomOut() {
        // Steps 10 percentage points from the truncated current zoom, so repeated zoomOut calls
        // stop at the 0.1 factor floor in setZoom.
        setZoom(getZoom() - 10);
    }

    public void zoomIn() {
        setZoom(getZoom() + 10);
    }

    /**
     * Any mode that is not 0 lets the view compute its own zoom, reads it back as a percentage,
     * and pushes it through setZoom so the slider and field match. Example: 0.873 becomes 87 and
     * is set back as 0.87. Mode 0 resets the zoom to 100 percent.
     */
    public void setFitMode(int mode) {
        int zoom = 100;
        pageView.zoomMode = mode;
        // mode 0 keeps the custom zoom; other modes compute it from the view
        if (mode != 0) {
            pageView.applyZoomMode();
            zoom = (int) (pageView.zoom * 100);
        }
        setZoom(zoom);
    }

    /**
     * Text that cannot be parsed falls back to 100 percent, and setZoom then rewrites the field
     * with that value.
     */
    public void onZoomFieldEdited() {
        int zoom = 100;
        try {
            zoom = Integer.parseInt(zoomField.getText());
        } catch (Exception e) {
        }
        setZoom(zoom);
    }

}
