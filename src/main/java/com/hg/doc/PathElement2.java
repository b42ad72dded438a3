/*
 * Block element whose outline is path data from the path attribute, stretched to fill the
 * element's width and height with its bounding box moved to the origin; with no path, the base
 * class supplies the shape.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class PathElement2 extends BlockBox {
	public String path;

	protected ElementLayout cloneFor(XDoc document) {
		return new PathElement2(document, getAttributes());
	}

	public PathElement2(XDoc document, HashMap attributes) {
		super(document, attributes);
	}

	public PathElement2(XDoc document) {
		super(document);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "path";
	}
	
	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);
		path = MapValues.getString(attributes, "path", path);
	}
	
	public HashMap getAttributes() {
		HashMap attribs = super.getAttributes();
		attribs.put("path", path);
		attribs.putAll(extraAttributes);
		return attribs;
	}
	
	public Object clone() {
		return new PathElement2(document, getAttributes());
	}
	
	protected Shape getBaseShape(Graphics2D g) {
		if (path != null && path.length() > 0) {
			Shape baseShape = ShapeFactory.parsePathData(path);
			Rectangle2D bounds = baseShape.getBounds2D();
			AffineTransform scale = new AffineTransform();
			// Separate x and y factors stretch the path to the element's box: path bounds of 50 by
			// 20 in a 100 by 100 element scale by 2 and 5.
			scale.scale(width / bounds.getWidth(), height / bounds.getHeight());
			baseShape = scale.createTransformedShape(baseShape);
			// move the bounding rect to top-left
			bounds = baseShape.getBounds2D();
			AffineTransform translate = new AffineTransform();
			// A path whose bounds start at 10,10 and are scaled by 2 starts at 20,20 and is moved
			// back by -20,-20.
			translate.translate(-bounds.getX(), -bounds.getY());
			baseShape = translate.createTransformedShape(baseShape);
			return baseShape;
		}
		// A null or empty path falls back to the base shape.
		return super.getBaseShape(g);
	}
}
