/*
 * Builds a closed outline from the inherited point list using cubic Bézier segments. The first
 * point starts the path, and each following group of three points supplies two control points and
 * an end point. Copies made by clone and cloneFor are rebuilt from the attribute map.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.HashMap;

public class CurveElement extends PolygonElement {

  protected ElementLayout cloneFor(XDoc doc) {
    return new CurveElement(doc, getAttributes());
  }

  public CurveElement(XDoc doc, HashMap a) {
    super(doc, a);
  }

  public CurveElement(XDoc doc) {
    super(doc);
  }

  protected void initDefaults() {
    super.initDefaults();
    typeName = "curve";
  }

  public Object clone() {
    return new CurveElement(document, getAttributes());
  }

  protected Shape getBaseShape(Graphics2D g) {
    GeneralPath path = new GeneralPath();
    if (points != null && points.size() > 0) {
      Point p = (Point)points.get(0);
      path.moveTo(p.x, p.y);
      // Walks the points three at a time from index 1, and any trailing points that don't fill a
      // group are ignored. For example, with 6 points, indexes 1 to 3 make one curve; at i=4, 4+2
      // is not below 6, so points 4 and 5 are dropped.
      for (int i=1; i+2<points.size(); i+=3) {
        Point p1 = (Point)points.get(i);
        Point p2 = (Point)points.get(i+1);
        Point p3 = (Point)points.get(i+2);
        path.curveTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
      }
      // Joins the last end point back to the first point. With a single point, the path is only a
      // moveTo and a close.
      path.closePath();
    }
    return path;
  }
}
