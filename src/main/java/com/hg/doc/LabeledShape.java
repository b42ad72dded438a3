/*
 * A NamedShape that also carries a label text and an options map, both public fields set by
 * callers.
 */
package com.hg.doc;

import java.awt.Shape;
import java.util.Map;

public class LabeledShape extends NamedShape {

	public String label;
	public Map options;

	public LabeledShape(String name, Shape shape, int margin) {
		super(name, shape, margin);
	}
}
