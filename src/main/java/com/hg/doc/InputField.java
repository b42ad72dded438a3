/*
 * Form input element of a document layout. All of its settings are strings that go through the
 * attribute map, which is also how clones are built. On screen it paints a Swing component built
 * from the same parameters. When exported it hands those parameters to a StreamWriter or adds a
 * labelled shape to the document's print output.
 */
package com.hg.doc;

import com.hg.docviewer.Annotation;
import com.hg.docviewer.StreamWriter;
import com.hg.util.ColorUtil;
import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * Form input element. It is painted as a Swing control and, when exported,
 * passed on to the stream writer or the print output.
 */
public class InputField extends BlockBox
{
	/**
	 * Each attribute below is a string that defaults to empty in initDefaults and is copied to and
	 * from the attribute map by setAttributes and getAttributes.
	 */
	public String type;
	public String value;
	public String option;
	public String dataType;
	public String length;
	public String notNull;
	public String disabled;
	public String font;
	public String format;

	/**
	 * The copy is built from this element's attribute map, so any state not held in that map is
	 * not carried over.
	 */
	protected ElementLayout cloneFor(XDoc doc)
	{
		return new InputField(doc, getAttributes());
	}
	
	public InputField(XDoc doc, HashMap map)
	{
		super(doc, map);
	}

	public InputField(XDoc doc)
	{
		super(doc);
	}

	protected void initDefaults()
	{
		super.initDefaults();
		typeName = "input";
		type = "";
		value = "";
		option = "";
		dataType = "";
		length = "";
		notNull = "";
		disabled = "";
		font = "";
		format = "";
		// Input elements get no padding; the painted control is instead inset by margin and border
		// weight.
		padding = 0;
	}

	public void setAttributes(HashMap map)
	{
		super.setAttributes(map);
		type = MapValues.getString(map, "type", type);
		value = MapValues.getString(map, "value", value);
		option = MapValues.getString(map, "option", option);
		length = MapValues.getString(map, "length", length);
		notNull = MapValues.getString(map, "notNull", notNull);
		dataType = MapValues.getString(map, "dataType", dataType);
		disabled = MapValues.getString(map, "disabled", disabled);
		font = MapValues.getString(map, "font", font);
		format = MapValues.getString(map, "format", format);
	}

	public HashMap getAttributes()
	{
		HashMap map = super.getAttributes();
		map.put("type", type);
		map.put("value", value);
		map.put("option", option);
		map.put("length", length);
		map.put("notNull", notNull);
		map.put("dataType", dataType);
		map.put("disabled", disabled);
		map.put("font", font);
		map.put("format", format);
		// Added last, so an extra attribute with the same key as one of the keys above replaces
		// it.
		map.putAll(extraAttributes);
		return map;
	}
	
	/**
	 * Unlike getAttributes, this adds tooltip and, only when a fill colour is set, its hex colour,
	 * and it leaves out type, which callers pass separately.
	 */
	private HashMap buildRenderParams()
	{
		HashMap map = new HashMap();
		map.put("option", option);
		map.put("value", value);
		map.put("tooltip", toolTip);
		if (fillColor != null)
			map.put("color", ColorUtil.toHex(fillColor));
		map.put("length", length);
		map.put("notNull", notNull);
		map.put("dataType", dataType);
		map.put("disabled", disabled);
		map.put("font", font);
		map.put("format", format);
		return map;
	}
	
	protected void paintForeground(Graphics2D g, Shape clip)
	{
		// Hidden inputs paint no control at all.
		if (!type.equals("hidden"))
		{
			Rectangle bounds = getBounds();
			// The weight is truncated here; for example, margin 2, weight 1.5 and width 100 give
			// inset 3 and a width of 94.
			int inset = this.margin + (int)weight;
			bounds.setBounds(bounds.x + inset, bounds.y + inset,
				bounds.width - inset * 2, bounds.height - inset * 2);
			Annotation annotation = new Annotation(id, bounds, type, buildRenderParams());
			JComponent c = annotation.getComponent2();
			c.setBounds(2, 2, width, height);
			Annotation.paintTree(g, c);
		}
	}
	
	/**
	 * Tooltip and link are blanked only for the base painting and restored in finally, so they
	 * come back even if that painting throws.
	 */
	public void paint2(Graphics2D g)
	{
		// tooltip and link are suppressed while the base box is painted
		String temp1 = this.toolTip;
		String temp2 = this.href;
		this.toolTip = "";
		this.href = "";
		try
		{
			super.paint2(g);
		}
		finally
		{
			this.toolTip = temp1;
			this.href = temp2;
		}
		// The export step runs only when the shape condition holds and the output is a stream
		// writer or the document has a print target.
		if (TextUtil.checkShapeCondition(this) && (g instanceof StreamWriter || document.print != null))
		{
			Rectangle bounds = getBounds();
			// Here the weight is rounded up, and position and size are scaled to output units; for
			// example, margin 2, weight 1.2 and width 100 give inset 4 and an unscaled width of
			// 100 - 8 + 1 = 93.
			int inset = this.margin + (int)Math.ceil(weight);
			bounds.setLocation((int)g.getTransform().getTranslateX() + document.intScale(inset),
				(int)g.getTransform().getTranslateY() + document.intScale(inset));
			bounds.setSize(document.intScale(bounds.width - inset * 2 + 1),
				document.intScale(bounds.height - inset * 2 + 1));
			// A stream writer receives the input directly; any other graphics instead queues a
			// labelled shape on the print output.
			if (g instanceof StreamWriter)
				((StreamWriter)g).writeInput(id, bounds, type, buildRenderParams());
			else
			{
				LabeledShape labeledShape = new LabeledShape(id, bounds, 0);
				labeledShape.label = type;
				labeledShape.options = buildRenderParams();
				document.print.shapes.add(labeledShape);
			}
		}
	}

	public Object clone()
	{
		return new InputField(document, getAttributes());
	}
}
