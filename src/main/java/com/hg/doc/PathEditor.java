/*
 * Interactive Swing canvas for drawing and editing vector outlines stored as lists of points. The
 * point lists in subpaths are the editable model; after edits, rebuildPaths regenerates one
 * GeneralPath per list plus the midpoint insertion handles, and painting, hit testing and SVG
 * export read those derived paths. A mouse press picks a target in a fixed priority order and sets
 * the state field. Drags then move, insert, rotate or scale according to that state and the
 * current tool, and releases finish shapes for the drawing tools. Path data enters through
 * loadPath and leaves through toSvgString, both via ShapeFactory.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import com.hg.swing.SearchTextField;
import com.hg.util.ValueConverter;

/**
 * Canvas component that listens to its own mouse, motion and key events, so all editing runs
 * through the handler methods below on the event thread.
 */
public class PathEditor extends JComponent implements MouseListener, MouseMotionListener, KeyListener {
    /** Subpaths, each a list of Vector2 points */
    public ArrayList subpaths = new ArrayList();
    /**
     * One GeneralPath per subpath, at the same index, rebuilt from scratch by rebuildPaths; index
     * i here and in subpaths must always refer to the same outline.
     */
    public ArrayList paths = new ArrayList();
    /** Segment midpoint handles: { subpath index, x, y, insert index } */
    public ArrayList handles = new ArrayList();

    /**
     * Half the side of every square point handle, so handles are drawn 6 by 6 pixels and hit tests
     * accept a 7 by 7 pixel area (inclusive of both edges).
     */
    private static int handleSize = 3;
    /**
     * One of the TOOL_ constants; TOOL_SELECT edits existing paths, the others create new ones on
     * mouse release.
     */
    private int tool = 0;

    public static final int TOOL_SELECT = 0;
    public static final int TOOL_FREEHAND = 1;
    public static final int TOOL_ELLIPSE = 2;
    public static final int TOOL_RECT = 3;
    public static final int TOOL_POLYGON = 4;
    public static final int TOOL_SHAPE_DIALOG = 5;

    /**
     * Press position, reset after each drag event in non-idle states so drag deltas are
     * incremental; in the idle state it stays fixed as the rubber band anchor.
     */
    private Point dragStart;
    private Point lastPoint;

    /**
     * Holds references to the very Vector2 objects inside subpaths, so changing their fields edits
     * the model directly.
     */
    public ArrayList selectedPoints = new ArrayList();

    /**
     * Current interaction mode, one of the STATE_ values, set by mousePressed and read by the
     * drag, paint and delete code.
     */
    private int state = STATE_IDLE;

    public static int STATE_IDLE = 0;
    public static int STATE_SELECT_PATH = 1;
    public static int STATE_SELECT_POINTS = 2;
    public static int STATE_INSERT_POINT = 3;
    public static int STATE_ROTATE = 4;
    public static int STATE_SCALE_TL = 5;
    public static int STATE_SCALE_TR = 6;
    public static int STATE_SCALE_BL = 7;
    public static int STATE_SCALE_BR = 8;

    /**
     * Integer index of the picked path in STATE_SELECT_PATH, or the picked double[] midpoint
     * handle in STATE_INSERT_POINT.
     */
    public Object selectedItem = null;
    /**
     * Index of the path whose bounding box, scale handles and rotate handle are shown; -1 when
     * none. It survives clicks on points, so those handles stay active.
     */
    private int selectedIndex = -1;

    /**
     * Freehand subpath being built; null means the next freehand release starts a new one.
     */
    private ArrayList currentSubpath = new ArrayList();

    /**
     * Time of the last freehand sample, used to throttle points added while dragging to one per
     * 250 ms.
     */
    private long lastSampleTime = System.currentTimeMillis();

    /**
     * Dashed rubber band rectangle, non-null only while a drag is in progress and cleared on
     * release.
     */
    private Rectangle selectionRect;

    /**
     * Optional field that receives the pointer position as "x,y" on every move and drag.
     */
    public SearchTextField infoLabel;


    public PathEditor() {
        super();
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Focus is needed for keyPressed to receive the delete key; mousePressed also requests it.
        this.setFocusable(true);
        // Matches the 2000 pixel grid drawn in paintComponent.
        setPreferredSize(new Dimension(2000, 2000));
    }

    /**
     * Joins the path string of each derived GeneralPath with single spaces, so the output reflects
     * the last rebuildPaths call.
     */
    public String toSvgString() {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < paths.size(); i++) {
            if (i > 0)
                result.append(" ");
            result.append(ShapeFactory.pathToString((Shape) paths.get(i)));
        }

        return result.toString();
    }

    /**
     * Replaces the whole drawing with the parsed path data and clears the path selection.
     */
    public void loadPath(String svg) {
        Shape shape = ShapeFactory.parsePathData(svg);
        subpaths.clear();

        Rectangle2D bounds = shape.getBounds2D();
        // Shifts the shape so its bounds start at 0,0 when either coordinate is negative; both
        // axes move, e.g. bounds at (-10, 5) become (0, 0), keeping content on the visible canvas.
        if (bounds.getX() < 0 || bounds.getY() < 0) {
            AffineTransform t = new AffineTransform();
            t.translate(-bounds.getX(), -bounds.getY());
            shape = t.createTransformedShape(shape);
        }

        addShape(shape);
        rebuildPaths();
        selectedIndex = -1;
        state = STATE_IDLE;
    }

    /**
     * Appends the subpaths of a shape to the model without rebuilding; callers call rebuildPaths
     * afterwards. A null shape is ignored.
     */
    private void addShape(Shape shape) {
        if (shape == null) {
            return;
        }
        subpaths.addAll(toSubpaths(shape));
    }

    /**
     * Flattens a shape into point lists: each MOVETO starts a new list, line ends become plain
     * points, and curve control points are created with the extra true argument so rebuildPaths
     * can tell them apart from end points.
     */
    private ArrayList toSubpaths(Shape shape) {
        ArrayList shapes = new ArrayList();

        ArrayList subpath = null;

        PathIterator iterator = shape.getPathIterator(null);
        while (!iterator.isDone()) {
            double[] seg = new double[6];
            int r = iterator.currentSegment(seg);

            switch (r) {
            case PathIterator.SEG_MOVETO:
                subpath = new ArrayList();
                shapes.add(subpath);

                subpath.add(new Vector2(seg[0], seg[1]));

                break;
            case PathIterator.SEG_LINETO:
                subpath.add(new Vector2(seg[0], seg[1]));
                break;
            case PathIterator.SEG_QUADTO:
                // A quadratic segment adds its control point, then its end point.
                subpath.add(new Vector2(seg[0], seg[1], true));
                subpath.add(new Vector2(seg[2], seg[3]));
                break;
            case PathIterator.SEG_CUBICTO:
                // A cubic segment adds two control points, then its end point.
                subpath.add(new Vector2(seg[0], seg[1], true));
                subpath.add(new Vector2(seg[2], seg[3], true));
                subpath.add(new Vector2(seg[4], seg[5]));
                break;
            case PathIterator.SEG_CLOSE:
                ((Vector2) subpath.get(subpath.size() - 1)).visible = true;
                break;
            }

            iterator.next();
        }

        return shapes;
    }

    /**
     * Walks each subpath and emits segments by looking ahead at the relative flags. For example,
     * points [A, B(relative), C(relative), D] give moveTo A then curveTo B, C, D, while [A, B, C]
     * give two lineTo segments. Only straight segments get a midpoint handle.
     */
    public void rebuildPaths() {
        paths.clear();
        handles.clear();

        GeneralPath gp;

        // Tracks the previous end point so each handle sits halfway along the segment just
        // emitted.
        Vector2 lastVector = new Vector2(0, 0);
        for (int i = 0; i < subpaths.size(); i++) {
            gp = new GeneralPath();
            ArrayList subpath = (ArrayList) subpaths.get(i);

            for (int j = 0; j < subpath.size(); j++) {
                Vector2 v = (Vector2) subpath.get(j);

                if (j == 0) {
                    lastVector = v;
                    gp.moveTo((float) v.x, (float) v.y);
                } else if (subpath.size() - j == 1) {
                    // last vector
                    handles.add(new double[] { i, (v.x + lastVector.x) / 2, (v.y + lastVector.y) / 2, j });
                    // The final point is always drawn as a straight line, even if it is flagged
                    // relative, and its handle inserts before index j, between the previous point
                    // and this one.
                    lastVector = v;
                    gp.lineTo((float) v.x, (float) v.y);
                } else if (subpath.size() - j == 2) {
                    Vector2 t = (Vector2) subpath.get(j + 1);
                    if (v.relative) {
                        gp.quadTo((float) v.x, (float) v.y, (float) t.x, (float) t.y);
                        lastVector = t;
                        break;
                    } else {
                        // Each handle records the index of the segment's end point, so inserting
                        // there puts the new point between that segment's two ends.
                        handles.add(new double[] { i, (v.x + lastVector.x) / 2, (v.y + lastVector.y) / 2, j });
                        lastVector = v;
                        gp.lineTo((float) v.x, (float) v.y);

                        handles.add(new double[] { i, (t.x + lastVector.x) / 2, (t.y + lastVector.y) / 2, j + 1 });
                        lastVector = t;
                        gp.lineTo((float) t.x, (float) t.y);
                        break;
                    }
                } else if (subpath.size() - j >= 3) {

                    // cubic, quad, line, (line, line)
                    Vector2 t1 = (Vector2) subpath.get(j + 1);
                    Vector2 t2 = (Vector2) subpath.get(j + 2);

                    // With three or more points left, a relative point followed by another
                    // relative point starts a cubic, and a relative point followed by a plain one
                    // starts a quadratic; j skips the consumed points.
                    if (v.relative) {
                        if (t1.relative) {
                            gp.curveTo((float) v.x, (float) v.y, (float) t1.x, (float) t1.y, (float) t2.x,
                                    (float) t2.y);
                            j = j + 2;
                            lastVector = t2;
                        } else {
                            gp.quadTo((float) v.x, (float) v.y, (float) t1.x, (float) t1.y);
                            j = j + 1;
                            lastVector = t1;
                        }
                    } else {
                        // A non-relative point with more points after it is a straight line end.
                        handles.add(new double[] { i, (v.x + lastVector.x) / 2, (v.y + lastVector.y) / 2, j });
                        lastVector = v;
                        gp.lineTo((float) v.x, (float) v.y);
                    }

                }

            }
            // The closed flag lives on the last point; an empty subpath still yields an empty
            // GeneralPath, keeping indices aligned.
            if (subpath.size() > 0 && ((Vector2) subpath.get(subpath.size() - 1)).visible) {
                gp.closePath();
            }
            paths.add(gp);
        }

        repaint();
    }

    /**
     * Paints in layers so later ones sit on top: background, filled shapes, grid and rulers,
     * selection handles, outlines, point handles, midpoint handles, highlights, then the rubber
     * band.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, getWidth(), getHeight());

        // All paths are merged into one GeneralPath before filling.
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < paths.size(); i++) {
            p.append((Shape) paths.get(i), false);
        }

        g2d.setColor(Color.LIGHT_GRAY);
        g2d.fill(p);

        g2d.setColor(new Color(230, 230, 230));
        // Light grid lines every 10 pixels up to the 2000 pixel preferred size.
        for (int i = 1; i < 200; i++) {
            g2d.drawLine(0, 10 * i, 2000, 10 * i);
            g2d.drawLine(10 * i, 0, 10 * i, 2000);
        }
        g2d.setColor(Color.black);
        // Ruler ticks and labels every 50 pixels along the top and left edges.
        for (int i = 1; i < 40; i++) {
            g2d.drawString(String.valueOf(50 * i), 10, 50 * i + 5);
            g2d.drawString(String.valueOf(50 * i), 50 * i, 20);
            g2d.drawLine(0, 50 * i, 10, 50 * i);
            g2d.drawLine(50 * i, 0, 50 * i, 10);
        }

        if (selectedIndex >= 0 && selectedIndex < paths.size()) {
            Rectangle r = ((Shape) paths.get(selectedIndex)).getBounds();
            g2d.setColor(Color.ORANGE);
            g2d.draw(r);

            // Handles sit on the box grown by 12 pixels; e.g. bounds (100,100,50,40) become
            // (94,94,62,52), giving corner handles at (94,94), (156,94), (94,146) and (156,146).
            // mousePressed tests exactly these positions.
            r.setBounds(r.x - handleSize * 2, r.y - handleSize * 2, r.width + handleSize * 4, r.height + handleSize * 4);
            g2d.fill(new Rectangle(r.x - handleSize, r.y - handleSize, handleSize * 2, handleSize * 2));
            g2d.fill(new Rectangle(r.x + r.width - handleSize, r.y - handleSize, handleSize * 2, handleSize * 2));
            g2d.fill(new Rectangle(r.x - handleSize, r.y + r.height - handleSize, handleSize * 2, handleSize * 2));
            g2d.fill(new Rectangle(r.x + r.width - handleSize, r.y + r.height - handleSize, handleSize * 2,
                    handleSize * 2));

            // Red rotate handle at the top middle of the grown box, (125,94) in the example above.
            g2d.setColor(Color.RED);
            g2d.fill(new Rectangle(r.x + r.width / 2 - handleSize, r.y - handleSize, handleSize * 2, handleSize * 2));

        }

        g2d.setColor(Color.black);
        for (int i = 0; i < paths.size(); i++) {
            g2d.draw((GeneralPath) paths.get(i));
        }

        for (int i = 0; i < subpaths.size(); i++) {
            ArrayList subpath = (ArrayList) subpaths.get(i);
            for (int j = 0; j < subpath.size(); j++) {
                Vector2 v = (Vector2) subpath.get(j);

                g2d.draw(new Rectangle2D.Double(v.x - handleSize, v.y - handleSize, handleSize * 2, handleSize * 2));
            }
        }

        g2d.setColor(Color.CYAN);
        for (int i = 0; i < handles.size(); i++) {
            double[] v = (double[]) handles.get(i);

            g2d.draw(new Rectangle2D.Double(v[1] - handleSize, v[2] - handleSize, handleSize * 2, handleSize * 2));
        }

        g2d.setColor(Color.GREEN);
        // Selected points or the selected path are drawn again in green on top of the black
        // outlines.
        if (state == STATE_SELECT_POINTS) {
            for (int i = 0; i < selectedPoints.size(); i++) {
                Vector2 v = (Vector2) selectedPoints.get(i);

                g2d.draw(new Rectangle2D.Double(v.x - handleSize, v.y - handleSize, handleSize * 2, handleSize * 2));
            }
        } else if (state == STATE_SELECT_PATH) {
            g2d.draw((Shape) paths.get(((Integer) selectedItem).intValue()));
        }

        // The dashed stroke is set last, so only the rubber band rectangle uses it.
        BasicStroke dashedLine = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 4 },
                0);
        g2d.setStroke(dashedLine);
        if (selectionRect != null) {
            g2d.draw(selectionRect);
        }
    }

    /**
     * Dropping currentSubpath makes a later freehand release begin a fresh subpath instead of
     * extending the old one.
     */
    public void setTool(int type) {
        tool = type;
        currentSubpath = null;
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Sets the relative flag on each selected point; rebuildPaths then treats flagged points as
     * curve controls, so the outline bends through them instead of having corners.
     */
    public void setSelectedSmooth(boolean smooth) {
        if (state == STATE_SELECT_POINTS) {
            for (int i = 0; i < selectedPoints.size(); i++) {
                ((Vector2) selectedPoints.get(i)).relative = smooth;
            }
            rebuildPaths();
        }
    }

    /**
     * Sets the closed flag, stored on the last point of the selected subpath, then rebuilds so
     * closePath is applied or dropped.
     */
    public void setPathClosed(boolean smooth) {
        if (state == STATE_SELECT_PATH) {
            ArrayList subpath = (ArrayList) subpaths.get(((Integer) selectedItem).intValue());
            ((Vector2) subpath.get(subpath.size() - 1)).visible = smooth;
            for (int i = 0; i < selectedPoints.size(); i++) {
                ((Vector2) selectedPoints.get(i)).relative = smooth;
            }
            rebuildPaths();
        }
    }

    /**
     * Removes the selected points or the selected subpath, then resets all selection state so no
     * stale index or point reference is reused.
     */
    public void deleteSelection() {
        if (state == STATE_SELECT_POINTS) {
            for (int i = 0; i < subpaths.size(); i++) {
                ArrayList subpath = (ArrayList) subpaths.get(i);
                for (int j = 0; j < selectedPoints.size(); j++) {
                    // ArrayList.remove(Object) removes the first element equal to the selected
                    // point; every subpath is tried because the owning subpath is not recorded.
                    subpath.remove(selectedPoints.get(j));
                }
            }
            rebuildPaths();
        } else if (state == STATE_SELECT_PATH) {
            // Removing a subpath shifts the indices of later ones, which is why selectedIndex is
            // reset below.
            subpaths.remove(((Integer) selectedItem).intValue());
            rebuildPaths();
        }
        selectedIndex = -1;
        selectedPoints.clear();
        state = STATE_IDLE;
    }

    /**
     * Chooses what the press grabs, in this order: an existing point, a midpoint handle, a scale
     * or rotate handle of the selected path, the inside of a path, and finally nothing. The first
     * match returns, so a point handle wins over anything under it.
     */
    public void mousePressed(MouseEvent e) {
        requestFocus();

        dragStart = e.getPoint();
        // Hit test is the handle square inclusive on all sides, 3 pixels either way from the
        // point.
        for (int i = 0; i < subpaths.size(); i++) {
            ArrayList subpath = (ArrayList) subpaths.get(i);

            for (int j = 0; j < subpath.size(); j++) {
                Vector2 v = (Vector2) subpath.get(j);
                if (v.x - handleSize <= dragStart.x && v.x + handleSize >= dragStart.x
                        && v.y - handleSize <= dragStart.y && v.y + handleSize >= dragStart.y) {
                    selectedPoints.clear();
                    selectedPoints.add(v);
                    state = STATE_SELECT_POINTS;
                    return;
                }
            }
        }

        // Pressing a midpoint handle only arms insertion; the point itself is created on the first
        // drag event.
        for (int i = 0; i < handles.size(); i++) {
            double[] v = (double[]) handles.get(i);
            if (v[1] - handleSize <= dragStart.x && v[1] + handleSize >= dragStart.x && v[2] - handleSize <= dragStart.y
                    && v[2] + handleSize >= dragStart.y) {
                state = STATE_INSERT_POINT;
                selectedItem = v;
                return;
            }
        }

        // Corner and rotate handles exist only while a path is selected, using the same grown box
        // as paintComponent.
        if (selectedIndex >= 0) {
            Rectangle r = ((Shape) paths.get(selectedIndex)).getBounds();
            r.setBounds(r.x - handleSize * 2, r.y - handleSize * 2, r.width + handleSize * 4, r.height + handleSize * 4);
            if (r.x - handleSize <= dragStart.x && r.x + handleSize >= dragStart.x && r.y - handleSize <= dragStart.y
                    && r.y + handleSize >= dragStart.y) {
                state = STATE_SCALE_TL;
                return;
            }
            if (r.x + r.width - handleSize <= dragStart.x && r.x + r.width + handleSize >= dragStart.x
                    && r.y - handleSize <= dragStart.y && r.y + handleSize >= dragStart.y) {
                state = STATE_SCALE_TR;
                return;
            }
            if (r.x - handleSize <= dragStart.x && r.x + handleSize >= dragStart.x
                    && r.y + r.height - handleSize <= dragStart.y && r.y + r.height + handleSize >= dragStart.y) {
                state = STATE_SCALE_BL;
                return;
            }
            if (r.x + r.width - handleSize <= dragStart.x && r.x + r.width + handleSize >= dragStart.x
                    && r.y + r.height - handleSize <= dragStart.y && r.y + r.height + handleSize >= dragStart.y) {
                state = STATE_SCALE_BR;
                return;
            }
            if (r.x + r.width / 2 - handleSize <= dragStart.x && r.x + r.width / 2 + handleSize >= dragStart.x
                    && r.y - handleSize <= dragStart.y && r.y + handleSize >= dragStart.y) {
                state = STATE_ROTATE;
                return;
            }
        }

        // Uses GeneralPath.contains, so only a press inside a filled area selects a path; the
        // first matching index wins.
        for (int i = 0; i < paths.size(); i++) {
            if (((GeneralPath) paths.get(i)).contains(dragStart)) {
                state = STATE_SELECT_PATH;
                selectedItem = new Integer(i);
                selectedIndex = i;
                selectedPoints.clear();
                return;
            }
        }

        // Pressing empty space clears the point selection and returns to idle, where a drag draws
        // a rubber band.
        selectedPoints.clear();
        state = STATE_IDLE;
        repaint();
    }

    public void mouseReleased(MouseEvent e) {
        // A double click with the freehand tool closes the subpath being built and ends it.
        if (tool == TOOL_FREEHAND && e.getClickCount() == 2) {
            ((Vector2) currentSubpath.get(currentSubpath.size() - 1)).visible = true;
            currentSubpath = null;
            rebuildPaths();
            return;
        }

        selectionRect = null;

        lastPoint = e.getPoint();

        if (tool == TOOL_SELECT) {
            // A rubber band drag leaves the state idle while filling selectedPoints; the release
            // turns that into a point selection.
            if (state == STATE_IDLE && selectedPoints.size() > 0) {
                state = STATE_SELECT_POINTS;
            }
            repaint();
        } else {
            // Normalized rectangle from press to release, so dragging in any direction gives a
            // positive width and height.
            Rectangle r = new Rectangle(dragStart.x < lastPoint.x ? dragStart.x : lastPoint.x,
                    dragStart.y < lastPoint.y ? dragStart.y : lastPoint.y, Math.abs(dragStart.x - lastPoint.x),
                    Math.abs(dragStart.y - lastPoint.y));

            // Zero-size drags create no shape, except freehand, where a plain click adds a point.
            if (tool != TOOL_FREEHAND && r.width == 0 && r.getHeight() == 0) {
                return;
            }

            // Each freehand release appends a corner point; holding Control makes it a curve
            // control instead.
            if (tool == TOOL_FREEHAND) {
                if (currentSubpath == null) {
                    currentSubpath = new ArrayList();
                    subpaths.add(currentSubpath);
                }
                Vector2 v = new Vector2(lastPoint.x, lastPoint.y);
                if (e.isControlDown()) {
                    v.relative = true;
                }

                currentSubpath.add(v);
                lastSampleTime = System.currentTimeMillis();
                rebuildPaths();
            } else if (tool == TOOL_ELLIPSE) {
                addShape(new Ellipse2D.Double(r.x, r.y, r.getWidth(), r.getHeight()));
                rebuildPaths();
            } else if (tool == TOOL_RECT) {
                addShape(r);
                rebuildPaths();
            } else if (tool == TOOL_POLYGON) {
                // Asks for the number of corners, defaulting to 3; cancelling returns null and
                // aborts.
                String input = JOptionPane.showInputDialog(this, "点数", "3");
                if (input == null)
                    return;
                int n = ValueConverter.toIntOrZero(input);
                // Fewer than three corners cannot form a polygon, so such input is ignored.
                if (n <= 2)
                    return;

                GeneralPath np = new GeneralPath();
                // Vertices lie on a unit circle starting at -90 degrees, straight up on screen,
                // since y grows downward.
                double offset = -90;
                // For even counts the start turns by half a step so an edge lies flat on top; e.g.
                // n = 4 gives -45, 45, 135, 225 degrees, an axis-aligned square. The integer
                // division gives whole degrees only, e.g. 12 for n = 14.
                if (n % 2 == 0)
                    offset += 180 / n;

                np.moveTo((float) Math.cos(Math.toRadians(offset)), (float) Math.sin(Math.toRadians(offset)));
                // Running to i = n returns to the start angle, repeating the first vertex before
                // closePath; e.g. n = 3 yields (0,-1), (0.87,0.5), (-0.87,0.5) and back.
                for (int i = 1; i <= n; i++) {
                    double angle = 360 / (double) n * i + offset;

                    np.lineTo((float) Math.cos(Math.toRadians(angle)), (float) Math.sin(Math.toRadians(angle)));
                }
                np.closePath();

                Shape shape = np;

                AffineTransform t = new AffineTransform();
                // 将新的路径缩放至合适的大小
                Rectangle2D bounds = shape.getBounds2D();
                // Stretches the polygon bounds to the dragged rectangle size; the unit triangle's
                // 1.73 by 1.5 bounds become exactly r.width by r.height.
                t.scale(r.width / bounds.getWidth(), r.height / bounds.getHeight());
                shape = t.createTransformedShape(shape);

                // 将新多边形平移至原点
                bounds = shape.getBounds2D();
                t = new AffineTransform();
                t.translate(-bounds.getX(), -bounds.getY());
                shape = t.createTransformedShape(shape);

                addShape(shape);
                rebuildPaths();
            } else if (tool == TOOL_SHAPE_DIALOG) {
                TextDialog dialog = new TextDialog();
                dialog.setVisible(true);

                // The dialog's confirmed flag is read as soon as setVisible returns.
                if (dialog.confirmed) {
                    Shape shape = dialog.getTextShape(r);
                    addShape(shape);
                }
                rebuildPaths();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Drags apply the edit chosen at press time; with a drawing tool they either sample freehand
     * points or preview the new shape's rectangle.
     */
    public void mouseDragged(MouseEvent e) {
        if (infoLabel != null) {
            Point p = e.getPoint();
            infoLabel.setText(new StringBuffer().append(p.x).append(",").append(p.y).toString());
        }

        if (tool == TOOL_SELECT) {
            lastPoint = e.getPoint();
            if (state == STATE_SELECT_POINTS) {
                for (int i = 0; i < selectedPoints.size(); i++) {
                    Vector2 v = (Vector2) selectedPoints.get(i);
                    // The delta since the previous drag event is applied, because dragStart is
                    // reset at the end of each event.
                    v.x += lastPoint.x - dragStart.x;
                    v.y += lastPoint.y - dragStart.y;
                }
                rebuildPaths();
            } else if (state == STATE_ROTATE) {
                rotateSelected();
            } else if (state == STATE_SCALE_TL) {
                scaleSelected(STATE_SCALE_TL);
            } else if (state == STATE_SCALE_TR) {
                scaleSelected(STATE_SCALE_TR);
            } else if (state == STATE_SCALE_BL) {
                scaleSelected(STATE_SCALE_BL);
            } else if (state == STATE_SCALE_BR) {
                scaleSelected(STATE_SCALE_BR);
            } else if (state == STATE_SELECT_PATH) {
                ArrayList subpath = (ArrayList) subpaths.get(((Integer) selectedItem).intValue());
                for (int i = 0; i < subpath.size(); i++) {
                    Vector2 v = (Vector2) subpath.get(i);
                    v.x += lastPoint.x - dragStart.x;
                    v.y += lastPoint.y - dragStart.y;
                }
                rebuildPaths();
            } else if (state == STATE_INSERT_POINT) {
                // add a new point for STATE_SELECT_POINTS
                double[] v = (double[]) selectedItem;
                // The new point starts at the handle's midpoint plus the drag offset and goes into
                // the handle's recorded insert index.
                Vector2 n = new Vector2(v[1] + lastPoint.x - dragStart.x, v[2] + lastPoint.y - dragStart.y);
                ((ArrayList) subpaths.get((int) v[0])).add((int) v[3], n);
                rebuildPaths();
                selectedPoints.clear();
                selectedPoints.add(n);

                // After the insert the state becomes point selection, so following drag events
                // move the new point instead of inserting more.
                state = STATE_SELECT_POINTS;
            } else if (state == STATE_IDLE) {
                selectionRect = new Rectangle(dragStart.x < lastPoint.x ? dragStart.x : lastPoint.x,
                        dragStart.y < lastPoint.y ? dragStart.y : lastPoint.y, Math.abs(dragStart.x - lastPoint.x),
                        Math.abs(dragStart.y - lastPoint.y));

                selectedPoints.clear();
                for (int i = 0; i < subpaths.size(); i++) {
                    ArrayList subpath = (ArrayList) subpaths.get(i);
                    for (int j = 0; j < subpath.size(); j++) {
                        Vector2 v = (Vector2) subpath.get(j);
                        if (selectionRect.contains(v.x, v.y)) {
                            selectedPoints.add(v);
                        }
                    }
                }

                repaint();
            }
            // Idle keeps dragStart as the rubber band anchor; all other states work from the
            // previous event.
            if (state != STATE_IDLE) {
                dragStart = e.getPoint();
            }
        } else {
            if (tool == TOOL_FREEHAND) {
                // Adds a curve control point at most every 250 ms and only if the pointer moved;
                // before the first release has started a subpath, nothing is sampled.
                if (currentSubpath != null && !currentSubpath.isEmpty()
                        && System.currentTimeMillis() - lastSampleTime > 250) {
                    lastSampleTime = System.currentTimeMillis();

                    Vector2 last = (Vector2) currentSubpath.get(currentSubpath.size() - 1);

                    if (last.x != e.getX() || last.y != e.getY()) {
                        Vector2 v = new Vector2(e.getX(), e.getY());
                        v.relative = true;
                        currentSubpath.add(v);
                        rebuildPaths();
                    }
                }
            } else {
                // Drawing tools show the rectangle they will fill on release.
                lastPoint = e.getPoint();
                selectionRect = new Rectangle(dragStart.x < lastPoint.x ? dragStart.x : lastPoint.x,
                        dragStart.y < lastPoint.y ? dragStart.y : lastPoint.y, Math.abs(dragStart.x - lastPoint.x),
                        Math.abs(dragStart.y - lastPoint.y));

                repaint();
            }
        }
    }

    /**
     * Rotates the selected path about its bounds center by the angle the pointer swept since the
     * previous event. E.g. center (100,100), previous (150,100) at angle 0 and current (100,150)
     * at pi/2 rotate by 90 degrees, clockwise on screen.
     */
    private void rotateSelected() {
        GeneralPath gp = (GeneralPath) paths.get(selectedIndex);
        Rectangle r = gp.getBounds();

        Shape shape = gp;
        AffineTransform t = new AffineTransform();
        double angle = Math.atan2(lastPoint.y - r.getCenterY(), lastPoint.x - r.getCenterX());
        double oldAngle = Math.atan2(dragStart.y - r.getCenterY(), dragStart.x - r.getCenterX());
        t.rotate(angle - oldAngle, r.getCenterX(), r.getCenterY());
        shape = t.createTransformedShape(shape);

        // The rotated outline replaces the subpath's points with new objects taken from its first
        // subpath; a path built by rebuildPaths has only one.
        ArrayList subpath = (ArrayList) subpaths.get(selectedIndex);
        subpath.clear();
        subpath.addAll((ArrayList) toSubpaths(shape).get(0));

        dragStart = lastPoint;
        rebuildPaths();
    }

    /**
     * Reverses the order of the selected subpath's points, re-read from its derived path so curve
     * controls come back in order.
     */
    public void reversePath() {
        if (selectedIndex >= 0 && selectedIndex < paths.size()) {
            ArrayList subpath = (ArrayList) toSubpaths((GeneralPath) paths.get(selectedIndex)).get(0);
            ArrayList newPath = new ArrayList();
            for (int j = subpath.size() - 1; j >= 0; j--) {
                newPath.add(subpath.get(j));
            }
            // Swaps the closed flag so it stays on the last point after reversal, where
            // rebuildPaths looks for it.
            Vector2 first = (Vector2) newPath.get(0);
            Vector2 last = (Vector2) newPath.get(newPath.size() - 1);
            boolean closed = first.visible;
            first.visible = last.visible;
            last.visible = closed;
            ArrayList oldSubPath = (ArrayList) subpaths.get(selectedIndex);
            oldSubPath.clear();
            oldSubPath.addAll(newPath);

            rebuildPaths();
        }
    }

    /** scale */
    private void scaleSelected(int corner) {
        // dx and dy move the top-left corner, and dw and dh feed a factor of width / (width + dw).
        // E.g. bounds (100,100,50,40) with the bottom-right handle dragged 10 right give dw = -10,
        // a factor of 1.25 and width 62.5. The top-left handle dragged by (10,5) gives factors
        // 50/60 and 40/45 and a new origin of (110,105).
        double dx = 0, dy = 0, dw = 0, dh = 0;

        if (corner == STATE_SCALE_TL) {
            dx = lastPoint.x - dragStart.x;
            dy = lastPoint.y - dragStart.y;
            dw = dx;
            dh = dy;
        } else if (corner == STATE_SCALE_TR) {
            dy = lastPoint.y - dragStart.y;
            dw = dragStart.x - lastPoint.x;
            dh = lastPoint.y - dragStart.y;
        } else if (corner == STATE_SCALE_BL) {
            dx = lastPoint.x - dragStart.x;
            dw = lastPoint.x - dragStart.x;
            dh = dragStart.y - lastPoint.y;
        } else if (corner == STATE_SCALE_BR) {
            dw = dragStart.x - lastPoint.x;
            dh = dragStart.y - lastPoint.y;
        }

        GeneralPath gp = (GeneralPath) paths.get(selectedIndex);
        Rectangle2D bounds = gp.getBounds2D();

        // The new origin is computed from the bounds before any transform.
        double newX = dx + bounds.getX();
        double newY = dy + bounds.getY();

        Shape shape = gp;
        AffineTransform t;

        // upper left corner set to 0,0
        t = new AffineTransform();
        t.translate(-bounds.getX(), -bounds.getY());
        shape = t.createTransformedShape(shape);

        // scale
        t = new AffineTransform();
        // Scaling happens with the corner at the origin, so the following translate alone places
        // the result.
        t.scale(bounds.getWidth() / (bounds.getWidth() + dw), bounds.getHeight() / (bounds.getHeight() + dh));
        shape = t.createTransformedShape(shape);

        // translate to new position
        t = new AffineTransform();
        t.translate(newX, newY);
        shape = t.createTransformedShape(shape);

        ArrayList subpath = (ArrayList) subpaths.get(selectedIndex);

        subpath.clear();
        subpath.addAll((ArrayList) toSubpaths(shape).get(0));

        dragStart = lastPoint;
        rebuildPaths();
    }

    /**
     * Plain moves only update the coordinate readout.
     */
    public void mouseMoved(MouseEvent e) {
        if (infoLabel != null) {
            Point p = e.getPoint();
            infoLabel.setText(new StringBuffer().append(p.x).append(",").append(p.y).toString());
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // Character 127 is the ASCII DEL key, which deletes the current selection.
        if (e.getKeyChar() == 127) {
            deleteSelection();
        }
    }

    public void keyReleased(KeyEvent e) {
    }
}
