/*
 * Models a shape whose outline comes from either a list of integer points or a side count. The
 * points are joined by straight segments or quadratic curves; the side count gives a regular
 * polygon fitted to the element's width and height. setAttributes parses the "points" text into
 * the list, and updatePointsText writes the list back. getAttributes saves that text together with
 * the curve flag, so the list and text must be kept in step after edits.
 */
package com.hg.doc;

import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多边形块级模型
 */
public class PolygonElement extends BlockBox {
	protected ElementLayout cloneFor(XDoc document) {
		return new PolygonElement(document, getAttributes());
	}


	//参数
	public ArrayList points;		//点列表
	public String pointsText;		//点列表文本,逗号分隔的坐标;不含逗号的整数N表示正N边形,仅在点列表为空时使用
	public boolean curved;			//是否为曲线

	public PolygonElement(XDoc document, HashMap attributes) {
		super(document, attributes);
	}

	public PolygonElement(XDoc document) {
		super(document);
	}

	/**
	 * @see com.hg.doc.BlockBox#initDefaults()
	 */
	protected void initDefaults() {
		super.initDefaults();
		typeName = "polygon";
		pointsText = "";
		points = new ArrayList();
		curved = false;
	}

	/**
	 * @see com.hg.doc.BlockBox#setAttributes(java.util.HashMap)
	 */
	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);
		curved = MapValues.getBoolean(attributes, "curve", curved);
		// Only a present "points" key changes the geometry, and an empty value clears the text but
		// keeps the old list. Numbers are read in pairs and an odd last one is dropped, so
		// "0,0,10,5,3" gives (0,0) and (10,5). A single number such as "6" gives an empty list,
		// which selects the side-count branch of getBaseShape. A non-integer entry makes parseInt
		// throw.
		if(attributes.containsKey("points")) {
			pointsText = MapValues.getString(attributes, "points", "");
			if(pointsText.length() > 0) {
				String[] pt = pointsText.split(",");
				points = new ArrayList();
				if(pt.length >= 2) {
					for (int i = 0; i < pt.length / 2; i++) {
						points.add(new Point(Integer.parseInt(pt[i*2]), Integer.parseInt(pt[i*2+1])));
					}
				}
			}
		}
	}
	
	/**
	 * @see com.hg.doc.BlockBox#getAttributes()
	 */
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		// Points and curve are put after extraAttributes so they override any copies held there;
		// "arc" from the base map is dropped.
		map.putAll(extraAttributes);
		map.put("points", pointsText);
		map.put("curve", String.valueOf(curved));
		map.remove("arc");
		return map;
	}

	/**
	 * @see com.hg.doc.BlockBox#clone()
	 */
	public Object clone() {
		return new PolygonElement(document, getAttributes());
	}

	/**
	 * @see com.hg.doc.BlockBox#getBaseShape(java.awt.Graphics2D)
	 */
	protected Shape getBaseShape(Graphics2D g2d) {
		GeneralPath path = new GeneralPath();
		// Explicit points take priority over a side count; straight mode joins them in order and
		// leaves the path open.
		if(points != null && points.size() > 0) {
			Point point = (Point) points.get(0);
			path.moveTo(point.x, point.y);
			if(!curved) {
				for (int i = 1; i < points.size(); i++) {
					point = (Point) points.get(i);
					path.lineTo(point.x, point.y);
				}
			}
			else {
				// Curved mode uses each inner point as a control point and ends each curve midway
				// to the next point, with the last curve ending on the final point. For P0..P3 it
				// moves to P0, curves via P1 to mid(P1,P2), then via P2 to P3. With two points
				// only the move is made.
				if(points.size() > 2) {
					Point mid = new Point();
					int i = 1;
					for (; i < points.size() - 2; i++) {
						Point p1 = copyPoint((Point) points.get(i));
						Point p2 = copyPoint((Point) points.get(i+1));
						mid.setLocation((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
						path.quadTo(p1.x, p1.y, mid.x, mid.y);
					}
					Point p1 = copyPoint((Point) points.get(i));
					Point p2 = copyPoint((Point) points.get(i+1));
					path.quadTo(p1.x, p1.y, p2.x, p2.y);
				}
			}
		}
		else if(pointsText.length() > 0 && pointsText.indexOf(',') < 0) {
			//不带","的文本
			int n = ValueConverter.toIntOrZero(pointsText);
			if(n > 2) {
				// Starting at -90 degrees puts a vertex at the top. For even n a half-step shift
				// lays a side flat: n=4 gives vertices at -45, 45, 135 and 225 degrees, a square
				// with horizontal sides.
				double angle = -90;
				//偶数时平放
				if(n % 2 == 0) {
					angle += 180.0 / n;
				}
				path.moveTo((float) Math.cos(Math.toRadians(angle)), (float) Math.sin(Math.toRadians(angle)));
				for (int i = 1; i <= n; i++) {
					path.lineTo((float) Math.cos(Math.toRadians(angle + (360.0 / n) * i)), (float) Math.sin(Math.toRadians(angle + (360.0 / n) * i)));
				}
				path.closePath();
				
				//0.拟合到0,0-width,height空间
				AffineTransform transform = new AffineTransform();
				Shape shape = path.createTransformedShape(transform);		//复制
				Rectangle2D bounds = shape.getBounds2D();
				//缩放到实际大小
				transform = new AffineTransform();
				transform.scale(width / bounds.getWidth(), height / bounds.getHeight());
				shape = transform.createTransformedShape(shape);
		
				//移动到0,0开始
				bounds = shape.getBounds2D();
				transform = new AffineTransform();
				transform.translate(-bounds.getX(), -bounds.getY());
				shape = transform.createTransformedShape(shape);
		
				return shape;
			}
		}
		else {
			// No points, and either no text or text containing a comma.
			return super.getBaseShape(g2d);
		}
		// Also reached with an empty path when the side count is 2 or less.
		return path;
	}

	private Point copyPoint(Point point) {
		Point copy = new Point();
		copy.setLocation(point.x, point.y);
		return copy;
	}

	/**
	 * 按point列表更新文本
	 */
	public void updatePointsText() {
		// Produces "x1,y1,x2,y2...", the form setAttributes parses; with no points the text
		// becomes empty, which also clears any side count.
		StringBuffer buffer = new StringBuffer();
		if(points != null && points.size() > 0) {
			Point point;
			for (int i = 0; i < points.size(); i++) {
				point = (Point) points.get(i);
				if(i > 0) {
					buffer.append(",");
				}
				buffer.append(point.x).append(",").append(point.y);
			}
		}
		pointsText = buffer.toString();
	}
}
