/*
 * Lays out every page of a JpdDocument in a grid of equal cells inside its own scroll pane. It
 * paints the visible pages and maps mouse points to page coordinates for link clicks, hotspot
 * highlighting and tooltips. getPreferredSize recomputes columns, rows and offsetX, and it also
 * positions each page's Annotation items unless page numbers are shown. paintComponent,
 * cellToPoint and pointToCell read those values, so layout must run after any change to zoom or
 * size. applyZoomMode derives zoom from the viewport. The page field is refreshed on each paint
 * and read back by the page navigation methods, which clamp to valid pages.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class PageView2 extends JComponent
{
    /**
     * MARGIN surrounds the whole grid; CELL_GAP separates neighbouring cells both across and down.
     */
    public static final int MARGIN = 10;
    public static final int CELL_GAP = 10;

    public JScrollPane scrollPane;
    protected DocumentPanel controller;

    private JLabel tooltipLabel;
    
    protected JpdDocument document;
    
    /**
     * Written only by getPreferredSize; offsetX is the extra left indent that centres the grid
     * horizontally.
     */
    private int columns = 1;
    private int rows = 0;
    private int offsetX = 0;
    
    /**
     * When true, a number is drawn under each page and annotation layout is skipped.
     */
    public boolean showPageNumbers = false;
    
    public final static int ZOOM_FREE = 0;
    public final static int ZOOM_ACTUAL = 1;
    public final static int ZOOM_FIT_WIDTH = 2;
    public final static int ZOOM_FIT_PAGE = 3;

    /**
     * Selects how applyZoomMode computes zoom; ZOOM_FREE leaves zoom untouched.
     */
    public int zoomMode = ZOOM_FIT_WIDTH;
    /**
     * Screen pixels per page unit; a cell is the page size times zoom, truncated to int.
     */
    public double zoom = 1.0;
    /**
     * Only read in ZOOM_ACTUAL mode, where zoom becomes actualPercent divided by the page width.
     */
    public int actualPercent = 100;
    
    public JPopupMenu popupMenu;
    
    /**
     * Holds a 1-based page number; paintComponent overwrites it and the navigation methods parse
     * it.
     */
    public JTextField pageField;
    
    
    public PageView2(DocumentPanel controller)
    {
        this.controller = controller;
        scrollPane = new JScrollPane(this);
        // Mouse wheel and arrow scrolling move 20 pixels per step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        tooltipLabel = new JLabel();
        tooltipLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        tooltipLabel.setOpaque(true);
        tooltipLabel.setBackground(new Color(255, 255, 192));
        tooltipLabel.setVisible(false);
    }
    
    public void setZoom(double z)
    {
        this.zoom = z;
        tooltipLabel.setVisible(false);
        // The tooltip font follows the zoom, e.g. zoom 1.5 gives 18-point text.
        tooltipLabel.setFont(new Font(tooltipLabel.getFont().getName(), Font.PLAIN, (int)(12 * z)));
        relayout();
    }
    
    public Dimension getPreferredSize()
    {
        if (document != null)
        {
            // The width left for cells once the margins on both sides are removed.
            double w = viewportWidth() - 2 * MARGIN;
            if (w > cellWidth() + CELL_GAP)
            {
                // c is the fractional number of cells that fit, and the unused fraction is split
                // between both sides; e.g. w 1000, cell 300 and gap 10 give c ≈ 3.23, 3 columns
                // and offsetX ≈ 35.
                double c = w / (cellWidth() + CELL_GAP);
                columns = (int)Math.floor(c);
                if (document.pageCount == 1)
                {
                    // A single page is centred in the full width instead, e.g. (1000 - 300) / 2 =
                    // 350.
                    offsetX = (int)((w - cellWidth()) / 2);
                    if (offsetX < 0) offsetX = 0;
                }
                else
                {
                    offsetX = (int)(((cellWidth() + CELL_GAP) * (c - columns)) / 2);
                }
            }
            else
            {
                // If not even one cell and gap fit, one column is drawn flush with the left
                // margin.
                offsetX = 0;
                columns = 1;
            }
            if (columns <= 0) columns = 1;
            // Rounds up so a partly filled last row counts; 7 pages in 3 columns gives 3 rows.
            rows = (int)Math.ceil((double)document.pageCount / columns);
            
            // Page i sits in column i % columns and row i / columns, and each annotation is laid
            // out at that cell's top-left corner with the current zoom.
            if (!showPageNumbers && document.hasData)
            {
                for (int i = 0; i < document.pageCount; i++)
                {
                    ArrayList items = document.getPageItems(i, true);
                    if (items != null)
                    {
                        for (int k = 0; k < items.size(); k++)
                        {
                            ((Annotation)items.get(k)).layout(this, offsetX + MARGIN + (i % columns) * (cellWidth() + CELL_GAP), MARGIN + (i / columns) * (cellHeight() + CELL_GAP), zoom);
                        }
                    }
                }
            }
            
            return new Dimension(MARGIN + columns*(cellWidth() + CELL_GAP), 2*MARGIN + rows*(cellHeight() + CELL_GAP));
        }
        else
        {
            return new Dimension(0, 0);
        }
    }
    
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        
        g2.setColor(UIManager.getColor("Label.background"));
        // Only the visible part of the component is cleared, not its whole preferred area.
        Rectangle view = scrollPane.getViewport().getViewRect();
        g2.fill(view);
        
        if (showPageNumbers)
        {
            g2.setFont(new Font("", Font.PLAIN, 12));
        }
        
        JpdDocument.setRenderingHints(g2);
        
        if (zoomMode == ZOOM_ACTUAL)
        {
            // In actual-size mode the speed rendering hint replaces the quality one set just
            // above.
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        }
        
        if (pageField != null && document != null)
        {
            // Reports the first page of the top visible row; e.g. view.y 1250 with row height 410
            // and 3 columns gives 3 * 3 + 1 = 10.
            pageField.setText(String.valueOf((view.y / (cellHeight() + PageView2.CELL_GAP)) * columns + 1));
        }

        Color color0 = g2.getColor();
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < columns; x++)
            {
                // Cells outside the visible rectangle are skipped before any drawing work.
                if (!view.intersects(offsetX + MARGIN + x * (cellWidth() + CELL_GAP), MARGIN + y * (cellHeight() + CELL_GAP), cellWidth(), cellHeight())) continue;
                
                // Guards the trailing empty cells of a partly filled last row.
                if (y * columns + x < document.pageCount)
                {
                    // A gray rectangle offset 4 pixels right and down, overlaid by the white page,
                    // forms a drop shadow; the rectangle is then reused for the border and the
                    // number's position.
                    Rectangle shadow = new Rectangle(offsetX + MARGIN + x * (cellWidth() + CELL_GAP) + 4, MARGIN + y * (cellHeight() + CELL_GAP) + 4, cellWidth(), cellHeight());
                    g2.setColor(Color.GRAY);
                    g2.fill(shadow);
                    shadow.setFrame(shadow.getX() - 4, shadow.getY() - 4, shadow.getWidth(), shadow.getHeight());
                    g2.setColor(Color.WHITE);
                    g2.fill(shadow);
                    
                    g2.setColor(color0);
                    // The child graphics is translated and clipped to the cell, and scaled so the
                    // page paints in its own units.
                    Graphics2D g2b = (Graphics2D)g.create(offsetX + MARGIN + x * (cellWidth() + CELL_GAP), MARGIN + y * (cellHeight() + CELL_GAP), cellWidth(), cellHeight());
                    g2b.scale(zoom, zoom);
                    PageLayer pageLayer = document.getPage(y * columns + x);
                    pageLayer.paintPage(g2b, false);
                    
                    g2.setColor(Color.BLACK);
                    g2.draw(shadow);
                    if (showPageNumbers)
                    {
                        g2.drawString(String.valueOf(y * columns + x + 1), shadow.x + shadow.width / 2, shadow.y + shadow.height + 10);
                    }
                }
            }
        }
        
        // selection holds the page index and the hovered hotspot, whose second element is its
        // Shape in page units, drawn relative to that page's top-left corner.
        if (selection != null)
        {
            Shape selectedShape = (Shape)((Object[])selection[1])[1];
            ViewerPanelBase.drawOutlined(g2, selectedShape, cellToPoint(new int[] { (Integer)selection[0], 0, 0 }), zoom, zoom);
        }
    }
    
    public void applyZoomMode()
    {
        if (zoomMode == ZOOM_ACTUAL)
        {
            // Zoom derived from the percentage and page width, so one page unit maps to
            // actualPercent / pageWidth pixels.
            zoom = (double)actualPercent / (double)document.pageWidth;
        }
        else if (zoomMode == ZOOM_FIT_WIDTH)
        {
            zoom = (double)(viewportWidth() - 2 * MARGIN) / (double)document.pageWidth;
        }
        else if (zoomMode == ZOOM_FIT_PAGE)
        {
            Dimension viewportSize = viewportSize();
            // Fit page checks aspect ratios: a page relatively wider than the viewport is limited
            // by width, otherwise by height.
            if ((double)document.pageWidth / (double)document.pageHeight > (double)viewportSize.width / (double)viewportSize.height)
            {
                zoom = (double)(viewportSize.width - 2 * MARGIN) / (double)document.pageWidth;
            }
            else
            {
                zoom = (double)(viewportSize.height - 2 * MARGIN) / (double)document.pageHeight;
            }
        }
    }
    
    private int viewportWidth()
    {
        return (int)viewportSize().getWidth();
    }
    
    /**
     * When a scroll bar is hidden its extent is still subtracted, so the computed size leaves the
     * room the bar would take.
     */
    private Dimension viewportSize()
    {
        Dimension size = scrollPane.getViewport().getSize();
        if (!scrollPane.getVerticalScrollBar().isVisible())
        {
            size.width -= scrollPane.getVerticalScrollBar().getWidth();
        }
        if (!scrollPane.getHorizontalScrollBar().isVisible())
        {
            size.height -= scrollPane.getHorizontalScrollBar().getHeight();
        }
        return size;
    }
    
    private int cellHeight()
    {
        return (int)(document.pageHeight * zoom);
    }
    
    private int cellWidth()
    {
        return (int)(document.pageWidth * zoom);
    }
    
    public void setDocument(JpdDocument d)
    {
        document = d;
        // Drops any earlier children, then re-adds the tooltip label so it remains a child for the
        // new document.
        removeAll();
        tooltipLabel.setVisible(false);
        add(tooltipLabel);
        relayout();
    }
    
    public void relayout()
    {
        // Needs a parent, which the scroll pane's viewport supplies from the constructor on.
        getParent().doLayout();
        scrollPane.updateUI();
    }
    
    public void scrollToCell(int[] cell)
    {
        Point point = cellToPoint(cell);
        // Asking for a viewport-sized rectangle from the target point scrolls it to the top-left
        // where the content allows.
        scrollRectToVisible(new Rectangle(point.x, point.y, scrollPane.getViewport().getWidth(), scrollPane.getViewport().getHeight()));
    }
    
    public Point cellToPoint(int[] cell)
    {
        int pageNumber = cell[0];
        Point point = new Point();
        // cell holds page index plus x and y in page units; e.g. page 4 in 3 columns lands in
        // column 1 of row 1, with the offsets scaled by zoom.
        point.x = (pageNumber % columns) * (cellWidth() + CELL_GAP) + offsetX + MARGIN + (int)(cell[1] * zoom);
        point.y = (pageNumber / columns) * (cellHeight() + CELL_GAP) + MARGIN + (int)(cell[2] * zoom);
        return point;
    }
    
    /**
     * Returns [page, offsetX, offsetY]
     */
    protected int[] pointToCell(Point point)
    {
        // Inverse of cellToPoint: the quotients pick the cell and the remainders give the position
        // inside it, divided by zoom back to page units. A point in a gap yields an offset past
        // the page edge.
        Point p = new Point(point.x - offsetX - MARGIN, point.y - MARGIN);
        int page = (p.y / (cellHeight() + CELL_GAP)) * columns + p.x / (cellWidth() + CELL_GAP);
        p.x %= cellWidth() + CELL_GAP;
        p.y %= cellHeight() + CELL_GAP;
        return new int[] { page, (int)(p.x / zoom), (int)(p.y / zoom) };
    }
    
    /**
     * Any text that is not an integer yields 0 instead of throwing.
     */
    private static int parseIntSafe(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception ee) { }
        return 0;
    }
    
    public void handleClick(Point point)
    {
        requestFocus();
        int[] cell = pointToCell(point);
        int page = cell[0];
        // Only pages from 0 up to below the count are accepted.
        if (page >= 0 && page < document.pageCount)
        {
            Object[] hotspot = document.getPage(page).findHotspot(cell[1], cell[2]);
            if (hotspot != null)
            {
                String linkTo = (String)hotspot[0];
                // Internal links have the form "#page,x,y" with a 1-based page; missing parts stay
                // 0, so "#3,100,200" scrolls to {2, 100, 200}.
                if (linkTo.startsWith("#"))
                {
                    String[] coords = linkTo.substring(1).split(",");
                    int[] target = new int[3];
                    for (int i = 0; i < target.length; i++)
                    {
                        if (coords.length > i)
                        {
                            target[i] = parseIntSafe(coords[i]);
                        }
                    }
                    // Converts to a 0-based index; 0 is left as is, so the first page is reached
                    // either way.
                    if (target[0] > 0) target[0]--;
                    scrollToCell(target);
                }
                else
                {
                    // Any other link text is handed to the controller's viewer.
                    controller.viewer.go(linkTo);
                }
            }
        }
    }
    
    /**
     * Null when no hotspot is under the mouse; otherwise page index and hotspot array.
     */
    private Object[] selection;

    public void handleHover(Point point)
    {
        Point point2 = point;
        int[] cell = pointToCell(point2);
        int page = cell[0];
        if (page >= 0 && page < document.pageCount)
        {
            PageLayer pageLayer = document.getPage(page);
            Object[] hotspot = pageLayer.findHotspot(cell[1], cell[2]);
            if (hotspot != null)
            {
                // Compared by identity, so moving within the same hotspot causes no extra repaint.
                if (selection == null || selection[1] != hotspot)
                {
                    selection = new Object[] { new Integer(page), hotspot };
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            else
            {
                if (selection != null)
                {
                    selection = null;
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            
            // Tooltip text comes from a separate link lookup, not from the hotspot found above.
            Object[] link = pageLayer.findLink(cell[1], cell[2]);
            if (link != null)
                setToolTipText((String)link[0]);
            else
                setToolTipText(null);
        }
    }
    
    public void showContextMenu(Point point)
    {
        popupMenu.show(this, point.x, point.y);
    }
    
    /**
     * An empty or non-numeric page field counts as page 1.
     */
    private int readPageNumber()
    {
        try
        {
            return Integer.parseInt(pageField.getText());
        }
        catch (Exception ignored) { }
        return 1;
    }
    
    public void previousPage()
    {
        showPage(readPageNumber() - 1);
    }
    
    public void nextPage()
    {
        showPage(readPageNumber() + 1);
    }
    
    public void firstPage()
    {
        showPage(1);
    }
    
    public void lastPage()
    {
        showPage(document.pageCount);
    }
    
    public void showTypedPage()
    {
        showPage(readPageNumber());
    }
    
    public void showPage(int pageNumber)
    {
        // Out-of-range numbers are clamped, so next page on the last page stays put and previous
        // page on page 1 stays on page 1.
        if (pageNumber <= 0)
        {
            pageNumber = 1;
        }
        if (pageNumber > document.pageCount)
        {
            pageNumber = document.pageCount;
        }
        
        pageField.setText(String.valueOf(pageNumber));
        
        scrollToCell(new int[] { pageNumber - 1, 0, 0 });
    }
    
    protected void handleKeyPressed(KeyEvent e)
    {
        int keyCode = e.getKeyCode();
        // Home and End jump to the ends; the equals and minus keys ask the controller to zoom.
        if (keyCode == KeyEvent.VK_HOME)
        {
            firstPage();
        }
        else if (keyCode == KeyEvent.VK_END)
        {
            lastPage();
        }
        else if (keyCode == KeyEvent.VK_EQUALS)
        {
            controller.zoomIn();
        }
        else if (keyCode == KeyEvent.VK_MINUS)
        {
            controller.zoomOut();
        }
    }
    
    public void hideTooltip()
    {
        tooltipLabel.setVisible(false);
    }
    
    /**
     * Places the label right above the given component; null text only hides it.
     */
    public void showTooltip(String text, JComponent cell)
    {
        if (text != null)
        {
            tooltipLabel.setText(text);
            tooltipLabel.setSize(tooltipLabel.getPreferredSize());
            tooltipLabel.setLocation(cell.getX(), cell.getY() - tooltipLabel.getHeight());
        }
        tooltipLabel.setVisible(text != null);
    }
}
