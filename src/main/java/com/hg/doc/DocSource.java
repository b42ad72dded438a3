/*
 * Arc shape element that stores a start angle, an extent and a closure type. It round-trips these
 * through the attribute map and builds a java.awt.geom.Arc2D inside its width and height box for
 * drawing.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.util.HashMap;

/**
 * 弧形图元：外框内椭圆上从arcStart起arcExtent度的弧，arcType为圆弧、弓形或扇形。
 */
public class DocSource extends DocElement {

	public static final String ARC_OPEN = "open";
	public static final String ARC_CHORD = "chord";
	public static final String ARC_PIE = "pie";

	public int arcStart;
	public int arcExtent;
	public String arcType;

	public DocSource(XDoc doc) {
		super(doc);
	}

	public DocSource(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	/**
	 * Defaults give a quarter arc: start 0, extent 90 degrees, pie closure.
	 */
	protected void initDefaults() {
		super.initDefaults();
		typeName = "arc";
		arcStart = 0;
		arcExtent = 90;
		arcType = ARC_PIE;
	}

	protected ElementLayout cloneFor(XDoc doc) {
		return new DocSource(doc, getAttributes());
	}

	public Object clone() {
		return new DocSource(document, getAttributes());
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		arcStart = MapValues.getInt(map, "arcStart", arcStart);
		arcExtent = MapValues.getInt(map, "arcExtent", arcExtent);
		arcType = MapValues.getString(map, "arcType", arcType);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("arcStart", String.valueOf(arcStart));
		map.put("arcExtent", String.valueOf(arcExtent));
		map.put("arcType", arcType);
		// Extra attributes are merged last, so a key there overrides the arc values written above.
		map.putAll(extraAttributes);
		return map;
	}

	protected Shape getBaseShape(Graphics2D g) {
		// Any arcType other than open or chord, including null, falls back to Arc2D.PIE.
		int type = ARC_OPEN.equals(arcType) ? Arc2D.OPEN : ARC_CHORD.equals(arcType) ? Arc2D.CHORD : Arc2D.PIE;
		return new Arc2D.Double(0, 0, width, height, arcStart, arcExtent, type);
	}
}
