/*
 * A shape that draws another element, looked up by its group name, scaled into its own box. The
 * group name travels as the "gname" attribute through getAttributes and setAttributes, so clone
 * and cloneFor keep it.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import com.hg.util.MapValues;

public class GroupShape extends DocElement {

	public String groupName;

	public GroupShape(XDoc document, HashMap map) {
		super(document, map);
	}

	public GroupShape(XDoc document) {
		super(document);
	}

	protected void initDefaults() {
		super.initDefaults();
		this.typeName = "gshape";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);

		this.groupName = MapValues.getString(map, "gname", this.groupName);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();

		map.put("gname", this.groupName);

		map.putAll(extraAttributes);

		return map;
	}

	public Object clone() {
		return new GroupShape(this.document, this.getAttributes());
	}

	protected ElementLayout cloneFor(XDoc targetDoc) {
		return new GroupShape(targetDoc, this.getAttributes());
	}

	/**
	 * Draws nothing when no element with that name exists. The referenced document takes this
	 * document's scale, and drawing is limited to this element's size plus one pixel and scaled so
	 * the target fits inside the margins; a 100-wide shape with margin 5 drawing a 45-wide element
	 * scales x by 2.
	 */
	protected void paintForeground(Graphics2D g2, Shape screenArea) {
		DocElement docElement = DocLoader2.findElement(this.document, this.groupName);
		if (docElement == null) {
			return;
		}
		docElement.document.scale = this.document.scale;
		Graphics2D graphics = (Graphics2D) g2.create(0, 0, this.width + 1, this.height + 1);
		AffineTransform t = AffineTransform.getScaleInstance((double) (this.width - this.margin * 2) / (double) docElement.width,
				(double) (this.height - this.margin * 2) / (double) docElement.height);
		graphics.transform(t);
		docElement.paint2(graphics);
	}
}
