/*
 * Represents a document shape, either a plain or rounded rectangle, that holds text paragraphs,
 * nested shapes and charts, and can size, lay out, paint and split itself across pages. Attributes
 * move in and out as string maps through setAttributes and getAttributes; row and col are held
 * zero-based but written one-based. resolve calls updateSize, which for non-normal size types
 * takes, per axis, the larger of the child-based extent and the measured text size. Painting goes
 * paint2, then paintContent, which paints the fill, the children below the text, the text lines
 * from layoutCache, the other children, and the border. layoutRows fills layoutCache and can hand
 * overflowing paragraphs back; splitBox and splitTable use it, together with splitElement, to cut
 * an element into page-sized parts.
 */
package com.hg.doc;

import com.hg.docviewer.StreamWriter;
import com.hg.sql.Session;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An element represents a shape and can contain other elements, paragraphs and charts as children.
 * The position is relative to the parent element.
 */
public class DocElement extends ShapeElement {

	/**
	 * Values accepted for sizeType; any value other than SIZE_NORMAL lets updateSize recompute
	 * width, height or both.
	 */
	public static final String SIZE_NORMAL = "normal";
	public static final String SIZE_AUTO_WIDTH = "autowidth";
	public static final String SIZE_AUTO_HEIGHT = "autoheight";
	public static final String SIZE_AUTO = "autosize";

	/**
	 * Position relative to the parent's origin; paintChildren uses left and top as the offset of
	 * the child's graphics.
	 */
	public int left;
	public int top;
	public int width;
	public int height;
	/**
	 * Corner arc diameter; 0 gives a plain rectangle in getBaseShape, any other value a
	 * RoundRectangle2D with this arc in both directions.
	 */
	public int arc;
	/**
	 * Fill colour; null means no solid or gradient fill, so only an image from fillImage can fill
	 * the shape.
	 */
	public Color fillColor;
	public String fillImage;
	/**
	 * Second gradient colour; paintFill sets it to white on the field when a gradient is requested
	 * and it is null.
	 */
	public Color fillColor2;
	/**
	 * One of the SIZE_* constants; compared by string equality everywhere.
	 */
	public String sizeType;
	/**
	 * Rotation in degrees applied by the parent in paintChildren, around the centre of a square
	 * whose side is the element's diagonal.
	 */
	public int rotate;
	/** rotation of shape, not element */
	public int shapeRotate;

	/**
	 * Gradient spec: empty or "0" means a plain fill, a single number picks a preset in Gradients,
	 * and a comma list gives start x, start y, end x, end y as fractions of width and height, plus
	 * an optional boolean.
	 */
	public String gradual;
	public String href;
	public String hatt;
	/**
	 * Comma list of 0/1 flags read by paintBorder for left, top, right, bottom, the two diagonals,
	 * the horizontal middle and the vertical middle.
	 */
	public String line;
	/**
	 * Comma-separated filter names applied in order by paint2; filterParam holds the matching
	 * parameters separated by semicolons.
	 */
	public String filter;
	public String filterParam;
	/**
	 * Number of text columns; layoutRows raises values below 1 to 1 on the field itself.
	 */
	public int column;
	/**
	 * Padding and margin are per side and summed by getPaddingTotal; the margin also shrinks the
	 * fill shape and clips painting done by paintForeground.
	 */
	public int padding;
	public int margin;
	/**
	 * "v" lays text out vertically, with lines stacked from the right edge towards the left; any
	 * other value gives horizontal flow.
	 */
	public String layoutFlow;
	/** Animation ID. */
	public String animate;
	/** Animation order. */
	public int animateOrder;
	/**
	 * animateTimes and animateLength are passed to StreamWriter.setAnimation along with animate
	 * and animateOrder.
	 */
	public int animateTimes;
	public int animateLength;
	/** Tooltip text. */
	public String toolTip;
	/** Row position of merged table cell. */
	public int row;
	/**
	 * Zero-based like row; getAttributes writes col + 1 and setAttributes subtracts 1.
	 */
	public int col;
	/**
	 * Number of rows and columns covered by a merged cell; 1 by default.
	 */
	public int rowSpan;
	public int colSpan;

	/** Cache of all laid-out lines of this element. */
	public ArrayList layoutCache;
	/**
	 * Set by layoutRows once any text run of the own paragraphs contains '#'. After that,
	 * getLayoutLines lays the text out again on every call instead of reusing layoutCache; nothing
	 * resets it to false.
	 */
	private boolean hasCellRefs = false;
	protected BufferedImage image;

	/**
	 * Builds the copy only from getAttributes(); splitBox and splitTable add the original's
	 * children to their copies themselves.
	 */
	@Override
	protected ElementLayout cloneFor(XDoc doc) {
		return new DocElement(doc, getAttributes());
	}

	/**
	 * Same attribute-based copy, bound to this element's own document.
	 */
	@Override
	public Object clone() {
		return new DocElement(document, getAttributes());
	}

	public DocElement(XDoc document, HashMap attributes) {
		super(document, attributes);
	}

	public DocElement(XDoc document) {
		super(document);
	}

	/**
	 * Defaults in place before any attributes are applied: a 100 by 100 rectangle with padding 4,
	 * horizontal flow, one column, top alignment and no animation.
	 */
	@Override
	protected void initDefaults() {
		super.initDefaults();
		typeName = "rect";
		fillColor = null;
		fillImage = "";
		align = "top";
		sizeType = SIZE_NORMAL;
		left = top = 0;
		width = 100;
		height = 100;
		rotate = 0;
		padding = 4;
		layoutFlow = "h";
		href = "";
		animate = "none";
		animateOrder = 1;
		animateLength = 1;
		animateTimes = 1;
		toolTip = "";
		line = "";
		column = 1;
		gradual = filter = filterParam = "";
		margin = 0;
		colSpan = rowSpan = 1;
	}

	/**
	 * Resolve element attributes and size.
	 */
	public ElementLayout resolve(Session session) throws HgException {
		DocElement element = (DocElement)super.resolve(session);
		element.updateSize();
		return element;
	}

	/**
	 * Writes every field as a string on top of the superclass map. extraAttributes is added last,
	 * so its entries overwrite keys of the same name. Colours are written as hex, or as empty when
	 * null; row and col are written one-based, so row 0 becomes "1".
	 */
	public HashMap getAttributes() {
		HashMap attributes = super.getAttributes();
		attributes.put("left", String.valueOf(left));
		attributes.put("top", String.valueOf(top));
		attributes.put("sizeType", sizeType);
		attributes.put("width", String.valueOf(width));
		attributes.put("height", String.valueOf(height));
		attributes.put("fillColor", fillColor == null ? "" : ColorUtil.toHex(fillColor));
		attributes.put("fillColor2", fillColor2 == null ? "" : ColorUtil.toHex(fillColor2));
		attributes.put("fillImg", fillImage);
		attributes.put("line", line);
		// "0" means no gradient; it is normalised to empty on the field itself, not only in the
		// returned map.
		if (gradual.equals("0")) {
			gradual = "";
		}
		attributes.put("gradual", gradual);
		attributes.put("arc", String.valueOf(arc));
		attributes.put("href", href);
		attributes.put("filter", filter);
		attributes.put("filterParam", filterParam);
		attributes.put("column", String.valueOf(column));
		attributes.put("rotate", String.valueOf(rotate));
		attributes.put("srotate", String.valueOf(shapeRotate));
		attributes.put("padding", String.valueOf(padding));
		attributes.put("margin", String.valueOf(margin));
		attributes.put("toolTip", toolTip);
		attributes.put("layoutFlow", layoutFlow);
		attributes.put("animate", animate);
		attributes.put("animateOrder", String.valueOf(animateOrder));
		attributes.put("animateTimes", String.valueOf(animateTimes));
		attributes.put("animateLength", String.valueOf(animateLength));
		attributes.put("row", String.valueOf(row + 1));
		attributes.put("rowSpan", String.valueOf(rowSpan));
		attributes.put("col", String.valueOf(col + 1));
		attributes.put("colSpan", String.valueOf(colSpan));
		attributes.putAll(extraAttributes);
		return attributes;
	}

	/**
	 * Each key is optional, and a missing key keeps the current field value. The colours are
	 * replaced only when their key is present, with null as the parse fallback, so an empty value
	 * clears the fill.
	 */
	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);
		left = MapValues.getInt(attributes, "left", left);
		top = MapValues.getInt(attributes, "top", top);
		sizeType = MapValues.getString(attributes, "sizeType", sizeType);
		width = MapValues.getInt(attributes, "width", width);
		height = MapValues.getInt(attributes, "height", height);
		arc = MapValues.getInt(attributes, "arc", arc);
		if (attributes.containsKey("fillColor")) {
			fillColor = ColorUtil.parseColor(MapValues.getString(attributes, "fillColor", ""), null);
		}
		if (attributes.containsKey("fillColor2")) {
			fillColor2 = ColorUtil.parseColor(MapValues.getString(attributes, "fillColor2", ""), null);
		}
		gradual = MapValues.getString(attributes, "gradual", gradual);
		fillImage = MapValues.getString(attributes, "fillImg", fillImage);
		line = MapValues.getString(attributes, "line", line);
		href = MapValues.getString(attributes, "href", href);
		hatt = MapValues.getString(attributes, "hatt", hatt);
		filter = MapValues.getString(attributes, "filter", filter);
		filterParam = MapValues.getString(attributes, "filterParam", filterParam);
		column = MapValues.getInt(attributes, "column", column);
		// When width or height ended up in extraAttributes after the superclass pass, the size
		// read just above is replaced by a fixed 60 by 20.
		if (extraAttributes.containsKey("width") || extraAttributes.containsKey("height")) {
			width = 60;		// width or height given as extra attribute: use fixed size
			height = 20;
		}
		rotate = MapValues.getInt(attributes, "rotate", rotate);
		shapeRotate = MapValues.getInt(attributes, "srotate", shapeRotate);
		padding = MapValues.getInt(attributes, "padding", padding);
		margin = MapValues.getInt(attributes, "margin", margin);
		layoutFlow = MapValues.getString(attributes, "layoutFlow", layoutFlow);
		animate = MapValues.getString(attributes, "animate", animate);
		animateOrder = MapValues.getInt(attributes, "animateOrder", animateOrder);
		animateTimes = MapValues.getInt(attributes, "animateTimes", animateTimes);
		animateLength = MapValues.getInt(attributes, "animateLength", animateLength);
		toolTip = MapValues.getString(attributes, "toolTip", toolTip);

		// Input is one-based and the field zero-based. The default is passed as row + 1, so a
		// missing key leaves the field unchanged: row 2 with no key gives getInt 3, and 3 minus 1
		// is 2.
		row = MapValues.getInt(attributes, "row", row + 1) - 1;
		rowSpan = MapValues.getInt(attributes, "rowSpan", rowSpan);
		col = MapValues.getInt(attributes, "col", col + 1) - 1;
		colSpan = MapValues.getInt(attributes, "colSpan", colSpan);
	}


	/**
	 * Joins the string forms of all children with newlines; getResolved returns this as the "text"
	 * value.
	 */
	public String toString() {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (i > 0) out.append("\n");
			out.append(children.get(i));
		}
		return out.toString();
	}

	/**
	 * Add text to a (table cell) element.
	 * @param cell  element which should have a text run
	 * @param text  text to add
	 */
	public static void setText(DocElement cell, String text) {
		TextRun2 run = null;
		for (int i = 0; i < cell.children.size(); i++) {
			Object child = cell.children.get(i);
			if (child instanceof TextParagraph) {
				TextParagraph par = (TextParagraph)child;
				Object run2 = par.children.get(0);
				if (run2 instanceof TextRun2) {
					run = (TextRun2)run2;
				} else {
					run = new TextRun2(cell.document);
					par.children.add(run);
				}
				break;
			}
		}
		if (run == null) {
			TextParagraph par = new TextParagraph(cell.document);
			run = new TextRun2(cell.document);
			par.children.add(run);
			cell.children.add(par);
		}
		run.text = text;
	}

	/**
	 * Exposes totalWidth and totalHeight as Long values and text as the joined child text; any
	 * other name goes to the superclass.
	 */
	protected Object getResolved(String name) {
		if (name.equals("totalWidth")) return new Long(width);
		if (name.equals("totalHeight")) return new Long(height);
		if (name.equals("text")) return toString();
		return super.getResolved(name);
	}

	/**
	 * Paints one element into a graphics context that is already translated to the element's
	 * origin, and does nothing when the shape condition fails. With a print target, the shape
	 * outline is recorded for links and tooltips, except for LayoutUnits. Filters paint the
	 * content offscreen, run each filter, then draw the result back at width+1 by height+1.
	 */
	public void paint2(Graphics2D g) {
		if (!TextUtil.checkShapeCondition(this)) return;

		// add link url if applicable
		if (document.print != null) {
			// Computed lazily and shared, so getShape2 runs at most once for both the link and the
			// tooltip.
			Shape shape = null;
			if (href.length() > 0 && !(this instanceof LayoutUnits)) {
				if (shape == null) shape = getShape2(g);
				// The current transform maps the element shape to page coordinates, so links on
				// nested or rotated elements land where the shape is drawn.
				document.print.links.add(new NamedShape(href, g.getTransform().createTransformedShape(shape)));
			}
			if (toolTip.length() > 0 && !(this instanceof LayoutUnits)) {
				if (shape == null) shape = getShape2(g);
				document.print.toolTips.add(new NamedShape(toolTip, g.getTransform().createTransformedShape(shape)));
			}
		}

		// set animation if applicable
		if (animate.length() > 0 && !animate.equals("none")) {
			if (g instanceof StreamWriter) {
				((StreamWriter)g).setAnimation(animate, animateOrder, animateLength, animateTimes);
			}
		}

		// checking for image filter
		if (filter != null && filter.length() > 0) {
			// The image is sized at document scale, and the scale is applied to fg so content
			// painting can keep using element units.
			BufferedImage image = new BufferedImage(document.intScale(width + 1), document.intScale(height + 1), BufferedImage.TYPE_INT_ARGB);
			Graphics2D fg = (Graphics2D)image.getGraphics();
			fg.scale(document.scale, document.scale);
			ShapeFactory.enableHighQualityRendering(fg);
			// White is made transparent after filtering, so any white the content paints itself
			// also becomes transparent.
			fg.setColor(Color.WHITE);
			fg.fillRect(0, 0, image.getWidth(), image.getHeight());
			paintContent(fg);
			String[] filters = filter.split(",");
			// Filter i gets parameter i, or an empty string when there are fewer parameters; with
			// filter "a,b" and filterParam "3", a gets "3" and b gets "".
			String[] filterParams = filterParam.split(";");
			for (int i = 0; i < filters.length; i++) {
				image = ShapeFactory.applyFilter(image, filters[i], (filterParams.length > i ? filterParams[i] : ""));
			}
			g.drawImage(ShapeFactory.replaceColorWithTransparent(image, Color.WHITE), 0, 0, width + 1, height + 1, null);
		} else {
			paintContent(g);
		}
		TextUtil.applyFreeHepFix(g);
	}

	/**
	 * The call order sets the stacking: fill, children with zPosition "bottom", text lines, other
	 * children, and the border last, drawn with the shape the fill returned.
	 */
	protected void paintContent(Graphics2D g) {
		Shape shape = paintFill(g);
		paintChildren(g, true);
		paintLines(g);
		paintChildren(g, false);
		paintBorder(g, shape);
	}

	/**
	 * Bounding box based on (x,y) coordinates and size.
	 * @return bounds
	 */
	protected Rectangle getBounds() {
		return new Rectangle(left, top, width, height);
	}
	
	/**
	 * Lines come from getLayoutLines, which lays them out when no cache exists or when the text
	 * holds '#' references; each line paints itself relative to the content start.
	 */
	protected void paintLines(Graphics2D g) {
		int startY = getContentOffset();
		ArrayList lines = getLayoutLines(g);
		for (int i = 0; i < lines.size(); i++) {
			LineBox line = (LineBox)lines.get(i);
			line.paintLine(g, getContentStart());
			startY += line.size;
		}
	}

	/**
	 * Changes only the size across the flow: the width for vertical flow with autowidth, or the
	 * height for horizontal flow with autoheight. Embedded children become FrameRect obstacles for
	 * paragraph layout. In vertical flow the position starts at width minus the offset and
	 * decreases, so width 200, offset 5 and two lines of 20 end at 155, giving width 200 - 150 =
	 * 50.
	 */
	protected void autoSize(Graphics2D g) {
		boolean vertical = layoutFlow.equals("v");
		if (vertical && sizeType.equals(SIZE_AUTO_WIDTH)
				|| !vertical && sizeType.equals(SIZE_AUTO_HEIGHT)) {
			LineBox lastLine = null;
			int startY = getContentOffset();
			ArrayList embeds = new ArrayList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) instanceof DocElement) {
					DocElement child = (DocElement)children.get(i);
					if (child.zPosition.equals("embed")) {
						embeds.add(new FrameRect(new Rectangle(child.left, child.top, child.width, child.height)));
					}
				}
			}
			// For a single column, horizontal flow sets the height to the end position plus the
			// offset; offset 5 with lines of 12 and 14 gives 31 + 5 = 36.
			if (column <= 1) {
				if (vertical) startY = width - getContentOffset();
				for (int i = 0; i < children.size(); i++) {
					if (children.get(i) instanceof TextParagraph) {
						ArrayList lines;
						if (layoutFlow.equals("v")) {
							lines = ((TextParagraph)children.get(i)).layout(g, startY, getInnerHeight(), embeds, false);
						} else {
							lines = ((TextParagraph)children.get(i)).layout(g, startY, getInnerWidth(), embeds, true);
						}
						for (int row = 0; row < lines.size(); row++) {
							LineBox line = (LineBox)lines.get(row);
							if (vertical) {
								startY -= line.size;
							} else {
								startY += line.size;
							}
						}
					}
				}
				if (vertical && sizeType.equals(SIZE_AUTO_WIDTH)) {
					width -= (startY - getContentOffset());
				}
				else if (!vertical && sizeType.equals(SIZE_AUTO_HEIGHT)) {
					height = startY + getContentOffset();
				}
			} else {
				// multiple columns
				int colWidth = (width - getPaddingTotal() * 2 * column) / column;
				for (int i = 0; i < children.size(); i++) {
					if (children.get(i) instanceof TextParagraph) {
						ArrayList lines = ((TextParagraph)children.get(i)).layout(g, startY, colWidth, embeds, true);
						for (int row = 0; row < lines.size(); row++) {
							LineBox line = (LineBox)lines.get(row);
							lastLine = line;
							startY += line.size;
						}
					}
				}
				// The division by column applies only to the last line's size, by operator
				// precedence.
				height = startY + getContentOffset() + (lastLine != null ? lastLine.size : 0) / column;
			}
		}
	}

	/**
	 * Padding plus margin.
	 * @return padding and margin on one side
	 */
	public int getPaddingTotal() {
		return padding + margin;
	}

	/**
	 * Padding, margin and border weight on one side.
	 * @return content offset
	 */
	protected int getContentOffset() {
		// The border weight is truncated to an int before it is added.
		return getPaddingTotal() + (int)weight;
	}
	
	/**
	 * Start offset passed to line painting and to line placement; it equals the content offset
	 * here, but subclasses may override it.
	 */
	protected int getContentStart() {
		return getContentOffset();
	}

	/**
	 * Height available for inner content.
	 * @return innerHeight
	 */
	protected int getInnerHeight() {
		// Math.abs keeps the result non-negative when padding and border exceed the height; height
		// 10, padding total 6 and weight 1 give |10 - 12 - 2| = 4.
		return Math.abs(height - getPaddingTotal() * 2 - (int)weight - (int)weight);
	}

	/**
	 * Width available for inner content.
	 * @return innerWidth
	 */
	protected int getInnerWidth() {
		return Math.abs(width - getPaddingTotal() * 2 - (int)weight - (int)weight);
	}

	/**
	 * Get all paragraph children.
	 * @return list of text paragraphs
	 */
	public ArrayList getRows() {
		ArrayList rows = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextParagraph) {
				rows.add(children.get(i));
			}
		}
		return rows;
	}

	/**
	 * Get children other than paragraphs.
	 * @return list of non-paragraph children
	 */
	public ArrayList getChildren() {
		ArrayList shapes = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof TextParagraph)) {
				shapes.add(children.get(i));
			}
		}
		return shapes;
	}

	/**
	 * Get all lines of text content of this element. Use cache if set.
	 * @param g  graphics to use
	 * @return list of LineBox instances
	 */
	public ArrayList getLayoutLines(Graphics2D g) {
		if (layoutCache == null || hasCellRefs) {
			// lay out again when the text contains cell references
			layoutRows(g, null, 0);
		}
		return layoutCache;
	}

	/**
	 * Check whether the element has more than one paragraph or a paragraph with content.
	 * @param element  element with text
	 * @return true if so
	 */
	public static boolean needsMultiLine(DocElement element) {
		boolean hasText = false;
		int paragraphs = 0;
		for (int i = 0; i < element.children.size(); i++) {
			if (element.children.get(i) instanceof TextParagraph) {
				paragraphs++;
				if (paragraphs > 1) return true;

				if (((TextParagraph)element.children.get(i)).children.size() > 1 ||
						((TextParagraph)element.children.get(i)).children.size() == 1 &&
							(!(((TextParagraph)element.children.get(i)).children.get(0) instanceof TextRun2) ||
							((TextParagraph)element.children.get(i)).children.get(0) instanceof TextRun2 &&
								((TextRun2)((TextParagraph)element.children.get(i)).children.get(0)).text.length() > 0)) {
					return true;
				}
			}
		}
		return hasText;
	}

	/**
	 * Built at 0,0 in the element's own coordinates; getShape2 distorts, rotates and insets it
	 * from there.
	 */
	protected Shape getBaseShape(Graphics2D gContext) {
		if (arc == 0) {
			return new Rectangle2D.Double(0, 0, width, height);
		} else {
			RoundRectangle2D round = new RoundRectangle2D.Double();
			round.setRoundRect(0, 0, width, height, arc, arc);
			return round;
		}
	}

	/**
	 * Takes the absolute value of each ceiling-rounded projection sum; 100 by 50 rotated 30
	 * degrees gives 86.6 + 25 rounded up to 112 wide, and 50 + 43.3 rounded up to 94 high.
	 */
	public Point getRotatedSize() {
		if (rotate == 0) {
			return new Point(width, height);
		} else {
			double rad = (rotate / 180.0) * Math.PI;
			return new Point((int)Math.abs(Math.ceil(width * Math.cos(rad) + height * Math.sin(rad))),
					(int)Math.abs(Math.ceil(width * Math.sin(rad) + height * Math.cos(rad))));
		}
	}

	/**
	 * Paint child elements either below or above the text.
	 */
	protected void paintChildren(Graphics2D g, boolean below) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement struct = (DocElement)children.get(i);
				if (below && struct.zPosition.equals("bottom") || !below && !struct.zPosition.equals("bottom")) {
					if (struct.rotate == 0) {
						if (struct.left < width && struct.top < height) {
							Graphics2D gr = (Graphics2D)g.create(struct.left, struct.top, struct.width + 1, struct.height + 1);
							struct.paint2(gr);
							gr.dispose();
						}
					} else {
						// Rotated children get a square clip with the diagonal as its side,
						// centred on the child and rotated about its centre, then shifted back so
						// the child draws at its own origin; 30 by 40 gives a side of 50, starting
						// 10 left and 5 above the child.
						int twidth = (int)Math.ceil(Math.pow(Math.pow(struct.width, 2) + Math.pow(struct.height, 2), 0.5));
						if (struct.left - (twidth - struct.width) / 2 < width
								&& struct.top - (twidth - struct.height) / 2 < height) {
							Graphics2D gr2 = (Graphics2D)g.create(
									struct.left - (twidth - struct.width) / 2, struct.top - (twidth - struct.height) / 2, twidth, twidth);
							gr2.transform(AffineTransform.getRotateInstance(Math.toRadians(struct.rotate), twidth / 2, twidth / 2));
							gr2.translate((twidth - struct.width) / 2, (twidth - struct.height) / 2);
							struct.paint2(gr2);
							gr2.dispose();
						}
					}
				}
			}
			// embedded chart
			if (children.get(i) instanceof ChartPainter) {
				ChartPainter chart = (ChartPainter)children.get(i);
				if (below && chart.zPosition.equals("bottom") || !below && !chart.zPosition.equals("bottom")) {
					// Charts paint at their own rectangle inside the current graphics, with no
					// child graphics or clip.
					Rectangle bounds = ChartPainter.getRectangle(chart);
					chart.paint(g, bounds.x, bounds.y);
				}
			}
		}
	}

	/**
	 * Apply different parameters to get desired shape.
	 * @param g  graphics context
	 * @return vector shape, not fill
	 */
	public Shape getShape2(Graphics2D g) {
		Shape shape = getBaseShape(g);
		if (distort.length() > 0) {
			String path = distort;
			boolean aniso = false;
			if (path.indexOf(",") > 0) {
				aniso = path.substring(path.indexOf(",") + 1).equals("h");
				path = path.substring(0, path.indexOf(","));
			}
			boolean isSet = path.startsWith(":");
			if (isSet) {
				DocElement obj = DocLoader2.findElement(document, path.substring(1));
				if (obj != null) {
					shape = ShapeWarp.warpShape(shape, obj.getBaseShape(g), aniso);
				}
			} else {
				shape = ShapeWarp.transformShape(shape, path, aniso);
			}
		}
		double extend = weight;
		// The rotated shape is rescaled so its bounds again fill width by height and is moved back
		// to the origin, so srotate changes the outline but not the element box.
		if (shapeRotate != 0) {
			AffineTransform rotate = new AffineTransform();
			Rectangle2D shapeBounds = shape.getBounds();
			rotate.rotate(shapeRotate * Math.PI / 180, shapeBounds.getCenterX(), shapeBounds.getCenterY());
			Shape shape2 = rotate.createTransformedShape(shape);
			shapeBounds = shape2.getBounds2D();
			AffineTransform resize = new AffineTransform();
			resize.scale((double)width / shapeBounds.getWidth(), (double)height / shapeBounds.getHeight());
			Shape shape3 = resize.createTransformedShape(shape2);
			Rectangle2D shapeBounds3 = shape3.getBounds2D();
			AffineTransform adjustPos = new AffineTransform();
			adjustPos.translate(-shapeBounds3.getX(), -shapeBounds3.getY());
			shape = adjustPos.createTransformedShape(shape3);
		}
		// The inset applies only when there is a stroke colour, a fill image or a margin. It
		// scales by (size - weight - 2 * margin) / size, then shifts by weight / 2 + margin; width
		// 100, weight 2 and margin 4 give scale 0.9 and shift 5, so the shape spans 5 to 95.
		if (color != null || (fillImage != null && fillImage.length() > 0) || margin != 0) {
			if (extend > 1 || margin != 0) {
				AffineTransform tf = new AffineTransform();
				tf.scale((width - extend - margin * 2) / width, (height - extend - margin * 2) / height);
				shape = tf.createTransformedShape(shape);
			}
			AffineTransform tf2 = new AffineTransform();
			tf2.translate(extend / 2 + margin, extend / 2 + margin);
			shape = tf2.createTransformedShape(shape);
		}
		return shape;
	}

	/**
	 * Paint element background.
	 * @param g  rendering context
	 * @return shape for nested elements
	 */
	public Shape paintFill(Graphics2D g) {
		Shape shape = getShape2(g);

		// fill with image
		BufferedImage image = ShapeFactory.loadImageFor(document, this, fillImage, fillColor, fillColor2, false);
		if (image != null) {
			TexturePaint tp = new TexturePaint(image,
					new Rectangle(0, 0, image.getWidth(), image.getHeight()));
			g.setPaint(tp);
			g.fill(shape);
		} else if (fillColor != null) {
			if (gradual.length() > 0 && !gradual.equals("0")) {
				if (fillColor2 == null) {
					// Stays white on the field, so a later getAttributes writes it out.
					fillColor2 = Color.WHITE;
				}
				if (gradual.indexOf(",") < 0) {
					// The preset number is one-based and is split into (n - 1) / 4 and (n - 1) %
					// 4; for example, 6 gives 1 and 1.
					int indexType = ValueConverter.toIntOrZero(gradual);
					Gradients.fillGradientShape(g, (indexType - 1) / 4, (indexType - 1) % 4, shape, fillColor, fillColor2);
				} else {
					// Missing coordinates stay 0 and the optional fifth value sets also180, which
					// defaults to true; "0,0,1,0" runs the gradient from left to right across the
					// full width.
					double[] xy = new double[4];
					String[] values = gradual.split(",");
					if (values.length > 0) xy[0] = ValueConverter.toDoubleOrZero(values[0]);
					if (values.length > 1) xy[1] = ValueConverter.toDoubleOrZero(values[1]);
					if (values.length > 2) xy[2] = ValueConverter.toDoubleOrZero(values[2]);
					if (values.length > 3) xy[3] = ValueConverter.toDoubleOrZero(values[3]);
					boolean also180 = true;
					if (values.length > 4) also180 = ValueConverter.toBooleanOrFalse(values[4]);
					Point2D start = new Point2D.Double(xy[0] * width, xy[1] * height);
					Point2D end = new Point2D.Double(xy[2] * width, xy[3] * height);
					Gradients.fillLinearGradient(g, start, end, shape, fillColor, fillColor2, also180);
				}
			} else {
				g.setColor(fillColor);
				g.fill(shape);
			}
		}
		Graphics2D frameG = g;
		// The clip starts at the margin and is two margins smaller than the element in each
		// direction.
		if (margin != 0) {
			// clip margins for border
			frameG = (Graphics2D)g.create(margin, margin, width - margin * 2, height - margin * 2);
		}

		paintForeground(frameG, shape);
		if (margin != 0) {
			frameG.dispose();
		}
		return shape;
	}

	/**
	 * Paint element border after the content, using the shape returned by paintFill.
	 * @param g  rendering context
	 * @param shape  shape from paintFill, replaced when single sides are drawn
	 */
	public void paintBorder(Graphics2D g, Shape shape) {
		// Nothing is drawn unless the weight is positive and there is a stroke colour or a stroke
		// image. For a line spec other than the full outline, the shape is replaced by separate
		// segments spanning the whole box, inset by half the weight when the weight exceeds 1; the
		// margin is not applied to these segments.
		double extend = weight;

		// draw shape border
		if (weight > 0d && (color != null || strokeImg != null && strokeImg.length() > 0)) {
			applyStroke(g);
			// "1,1,1,1" and its eight-flag form mean the full outline, so the fill shape,
			// including any rounding or distortion, is drawn as it is.
			if (line != null && line.length() > 0 && !line.equals("1,1,1,1") && !line.equals("1,1,1,1,0,0,0,0")) {
				// create new shape with separate borders
				Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
				GeneralPath path = new GeneralPath();
				String[] sides = line.split(",");
				// Flag order: left, top, right, bottom, top-left to bottom-right diagonal,
				// top-right to bottom-left diagonal, horizontal middle, vertical middle; missing
				// trailing flags count as off.
				if (sides[0].equals("1")) { path.moveTo(0, (float)rect.getHeight()); path.lineTo(0, 0); }
				if (sides.length > 1 && sides[1].equals("1")) { path.moveTo(0, 0); path.lineTo((float)rect.getWidth(), 0); }
				if (sides.length > 2 && sides[2].equals("1")) { path.moveTo((float)rect.getWidth(), 0); path.lineTo((float)rect.getWidth(), (float)rect.getHeight()); }
				if (sides.length > 3 && sides[3].equals("1")) { path.moveTo((float)rect.getWidth(), (float)rect.getHeight()); path.lineTo(0, (float)rect.getHeight()); }
				if (sides.length > 4 && sides[4].equals("1")) { path.moveTo(0, 0); path.lineTo((float)rect.getWidth(), (float)rect.getHeight()); }
				if (sides.length > 5 && sides[5].equals("1")) { path.moveTo((float)rect.getWidth(), 0); path.lineTo(0, (float)rect.getHeight()); }
				if (sides.length > 6 && sides[6].equals("1")) { path.moveTo(0, (float)rect.getHeight() / 2f); path.lineTo((float)rect.getWidth(), (float)rect.getHeight() / 2f); }
				if (sides.length > 7 && sides[7].equals("1")) { path.moveTo((float)rect.getWidth() / 2f, 0); path.lineTo((float)rect.getWidth() / 2f, (float)rect.getHeight()); }
				shape = path;
				if (extend > 1) {
					AffineTransform tf = new AffineTransform();
					// rotate is the same object as tf, so the scale set on tf is the transform
					// applied.
					AffineTransform rotate = tf;
					tf.scale((width - extend) / width, (height - extend) / height);
					shape = rotate.createTransformedShape(shape);
					AffineTransform tf2 = new AffineTransform();
					tf2.translate(extend / 2, extend / 2);
					shape = tf2.createTransformedShape(shape);
				}
			}
			g.draw(shape);
		}
	}

	/**
	 * Fill, foreground and border, with no children and no text lines.
	 */
	public void paintBorderOnly(Graphics2D g) {
		Shape shape = paintFill(g);
		paintBorder(g, shape);
	}

	/**
	 * Hook for painting over the fill; empty here.
	 * @param g  rendering context, clipped to the margin
	 * @param shape  fill shape
	 */
	protected void paintForeground(Graphics2D g, Shape shape) {
	}

	/**
	 * Like paintContent but without text lines; all children paint after the border.
	 */
	public void paintAll(Graphics2D g) {
		paintBorderOnly(g);
		paintChildren(g, true);
		paintChildren(g, false);
	}

	/**
	 * Split an element into parts for page breaking.
	 * @param g  graphics context
	 * @param element  element to split
	 * @param targetSize  size on first page
	 * @param pageSize  size of following pages
	 * @return  list of split version
	 */
	public static ArrayList splitElement(Graphics2D g, DocElement element, int targetSize, int pageSize) {
		if (element instanceof Table) {
			return splitTable(g, (Table)element, targetSize, pageSize);
		} else {
			return splitBox(g, element, targetSize, pageSize);
		}
	}

	/**
	 * Split a box with its child elements and lines.
	 * @param g  graphics context
	 * @param box  element to split
	 * @param targetSize  height for first part
	 * @param pageSize  height for remaining parts
	 * @return list of boxes
	 */
	private static ArrayList splitBox(Graphics2D g, DocElement box, int targetSize, int pageSize) {
		ArrayList parts = new ArrayList();
		int cellCount = Integer.MAX_VALUE;
		if (box.sizeType.equals(SIZE_NORMAL)) {
			int remSize = box.height;
			DocElement subBox = (DocElement)box.clone();
			subBox.height = targetSize;
			parts.add(subBox);
			remSize -= targetSize;
			cellCount = 1;
			for (; remSize > 0; cellCount++) {
				remSize -= pageSize;
				subBox = (DocElement)box.clone();
				subBox.height = pageSize;
				parts.add(subBox);
			}
		}
		
		// distribute child shapes over the parts
		int rowPosition = 0;
		int colPosition = 0;
		// Only ShapeElement children are distributed; each clone receives the original's children,
		// and children lying wholly left of the box or starting right of it are dropped.
		for (int i = 0; i < box.children.size(); i++) {
			if (!(box.children.get(i) instanceof ShapeElement)) {
				continue;
			}
			ShapeElement child = (ShapeElement)((ShapeElement)box.children.get(i)).clone();
			child.children.addAll(((ShapeElement)box.children.get(i)).children);
			Rectangle bounds = child.getBounds();
			if (bounds.x + bounds.width < 0) {
				continue;
			}
			if (bounds.x > box.width) {
				continue;
			}
			// vertical split index
			int firstRow = bounds.y < targetSize ? 0 : (int)Math.ceil((bounds.y - targetSize) / pageSize) + 1;
			int lastRow = (bounds.y + bounds.height) < targetSize ? 0 : (int)Math.ceil((bounds.y + bounds.height - targetSize) / pageSize) + 1;
			// A child that crosses a boundary is split only if it has more than one laid-out line,
			// or is a Table whose rowHeights string is longer than one character; otherwise it
			// moves whole to the part holding its top edge.
			if (firstRow != lastRow && (child instanceof DocElement && ((DocElement)child).getLines().size() > 1 ||
					child instanceof Table && ((Table)child).rowHeights.length() > 1)) {
				// child path is spanning over page boundary - split
				ArrayList childParts = splitElement(g, (DocElement)child,
						(firstRow == 0 ? targetSize - bounds.y : pageSize - (bounds.y - targetSize) % pageSize), pageSize);
				for (int i2 = 0; i2 < childParts.size(); i2++) {
					// Pieces that would fall past the box's last part are discarded.
					if (firstRow + i2 > cellCount - 1) break; // outside of box

					// Continuation pieces start at top 0; the first piece keeps its top in part 0,
					// or is moved to its offset within its page.
					if (i2 > 0) {
						((DocElement)childParts.get(i2)).top = 0;
					} else if (firstRow > 0) {
						((DocElement)childParts.get(i2)).top = (bounds.y - targetSize) % pageSize;
					}
					if (i2 == 0) {
						((DocElement)childParts.get(i2)).height = (firstRow == 0 ? targetSize - bounds.y : pageSize - (bounds.y - targetSize) % pageSize);
					} else if (i2 == childParts.size() - 1) {
						((DocElement)childParts.get(i2)).height = (bounds.y + bounds.height - targetSize + ((DocElement)childParts.get(i2)).getContentOffset() * childParts.size() * 2) % pageSize;
					} else {
						((DocElement)childParts.get(i2)).height = pageSize;
					}
					addToRow(parts, box, childParts.get(i2), (firstRow + i2));
				}
			} else {
				if (firstRow > 0) {
					// Charts are moved into the page by shifting both y coordinates.
					if (child instanceof ChartPainter) {
						// chart element
						ChartPainter chart = (ChartPainter)child;
						chart.y1 = (chart.y1 - targetSize) % pageSize;
						chart.y2 = (chart.y2 - targetSize) % pageSize;
					} else {
						// element
						((DocElement)child).top = (bounds.y - targetSize) % pageSize;
					}
				}
				// The child is kept only if its part index lies within the box's parts, which
				// always holds for auto-sized boxes.
				if (firstRow < cellCount) {  // inside of box
					addToRow(parts, box, child, firstRow);
				}
			}
		}
		
		// Each part in turn lays out the paragraphs that are still left; layoutRows returns what
		// did not fit, and the loop stops when nothing is left or the parts run out. The first
		// part gets targetSize as its height, and later parts top 0 and pageSize.
		ArrayList lines = box.getRows();
		for (int i2 = 0; lines != null && lines.size() > 0 && i2 < cellCount; i2++) {   // box not empty
			DocElement part;
			if (i2 > parts.size() - 1) {
				part = (DocElement)box.clone();
				parts.add(part);
			} else {
				part = (DocElement)parts.get(i2);
			}
			if (i2 == 0) {
				part.height = targetSize;
			} else {
				part.top = 0;
				part.height = pageSize;
			}
			lines = part.layoutRows(g, lines, pageSize);
		}
		// When nothing was produced, such as an auto-sized box with no shape children and no
		// paragraphs, the original box is returned as the only part.
		if (parts.size() == 0) {
			parts.add(box);
		}
		return parts;
	}

	/**
	 * Preset parts are made as in splitBox; row heights come from rowHeights, and unparsable
	 * values count as 20. Each time the page of the current row changes, the rows since
	 * lastPageRow go into one sub-table with their heights, their summed height, the column widths
	 * and cloned cells renumbered from 0. Rows 40,40,40 with target 70 and page 100 put rows 0 and
	 * 1 (height 80) in part 0 and row 2 in part 1.
	 */
	private static ArrayList splitTable(Graphics2D g, Table table, int targetSize, int pageSize) {
		ArrayList parts = new ArrayList();
		if (table.sizeType.equals(SIZE_NORMAL)) {
			int remSize = table.height;
			Table subTable = (Table)table.clone();
			subTable.height = targetSize;
			parts.add(subTable);
			remSize -= targetSize;
			int cellCount = 1;
			for (; remSize > 0; cellCount++) {
				remSize -= pageSize;
				subTable = (Table)table.clone();
				subTable.height = pageSize;
				parts.add(subTable);
			}
		}
		
		// split rows
		String[] rows = table.rowHeights.split(",");
		int[] rowSizes = new int[rows.length];
		for (int i = 0; i < rowSizes.length; i++) {
			rowSizes[i] = ValueConverter.toInt(rows[i], 20);
		}

		int pageSum = 0;
		int page = -1;
		int lastPageRow = 0;

		for (int row = 0; row < rowSizes.length; row++) {
			// pageSum is the height above the current row; the row belongs to page 0 while pageSum
			// is at most targetSize, and to 1 + (pageSum - targetSize) / pageSize after that.
			int rowPage = pageSum <= targetSize ? 0 : (int)Math.ceil((pageSum - targetSize) / pageSize) + 1;
			if (rowPage != page) {
				if (page != -1) {
					// already moved beyond the first row
					Table subTable;
					if (table.sizeType.equals(SIZE_NORMAL)) {
						if (page < parts.size()) {
							subTable = (Table)parts.get(page);
						} else {
							// A normal-size table has no preset part for this page, so walking the
							// rows stops here.
							break;  // no part left for these rows
						}
					} else {
						subTable = (Table)table.clone();
						if (parts.size() > 0) {
							subTable.top = 0;
						}
						parts.add(subTable);
					}
					subTable.height = 0;
					StringBuffer sizes = new StringBuffer();
					for (int i = lastPageRow; i < row; i++) {
						if (sizes.length() > 0) {
							sizes.append(",");
						}
						sizes.append(rowSizes[i]);
						subTable.height += rowSizes[i];
					}
					subTable.colWidths = table.colWidths;
					subTable.rowHeights = sizes.toString();
					for (int child = 0; child < table.children.size(); child++) {
						TableCell cell = (TableCell)table.children.get(child);
						// A cell is assigned by its starting row only; the clone shares the
						// original cell's children.
						if (cell.row >= lastPageRow && cell.row < row) {
							// insert cell in table including content
							TableCell subCell = (TableCell)cell.clone();
							subCell.row = cell.row - lastPageRow;
							subCell.children.addAll(cell.children);
							subTable.children.add(subCell);
						}
					}
				}
				page = rowPage;
				lastPageRow = row;
			}
			pageSum += rowSizes[row];
		}
		// Rows from lastPageRow to the end go into the part of the last page; a normal-size table
		// with no part at that index drops them.
		if (lastPageRow < rowSizes.length) {		// more lines left?
			Table subTable;
			if (table.sizeType.equals("normal")) {
				if (page < parts.size()) {
					subTable = (Table)parts.get(page);
				} else {
					subTable = null;
				}
			} else {
				subTable = (Table)table.clone();
				if (parts.size() > 0) {
					subTable.top = 0;
				}
				parts.add(subTable);
			}
			if (subTable != null) {
				subTable.colWidths = table.colWidths;
				StringBuffer sizes = new StringBuffer();
				subTable.height = 0;
				for (int row = lastPageRow; row < rowSizes.length; row++) {
					if (sizes.length() > 0) {
						sizes.append(",");
					}
					sizes.append(rowSizes[row]);
					subTable.height += rowSizes[row];
				}

				subTable.rowHeights = sizes.toString();
				for (int child = 0; child < table.children.size(); child++) {
					TableCell cell = (TableCell)table.children.get(child);
					if (cell.row >= lastPageRow && cell.row < rowSizes.length) {
						TableCell subCell = (TableCell)cell.clone();
						// insert into table
						subCell.row = cell.row - lastPageRow;
						subCell.children.addAll(cell.children);
						subTable.children.add(subCell);
					}
				}
			}
		}
		return parts;
	}

	/**
	 * Grows the part list with container clones until the index exists, then appends the child;
	 * one part with row 2 adds two clones.
	 */
	private static void addToRow(ArrayList target, DocElement container, Object child, int row) {
		while (target.size() <= row) {
			target.add(container.clone());
		}
		((DocElement)target.get(row)).children.add(child);
	}

	/**
	 * Children with zPosition "embed" as rectangles in element coordinates, which paragraph layout
	 * flows around.
	 */
	private ArrayList getEmbedShapes() {
		ArrayList shapes = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement child = (DocElement)children.get(i);
				if (child.zPosition.equals("embed")) {
					shapes.add(new FrameRect(new Rectangle(child.left, child.top, child.width, child.height)));
				}
			}
		}
		return shapes;
	}

	/**
	 * Compute shape dimensions based on child shapes
	 * and optionally text size.
	 */
	public void updateSize() {
		if (!sizeType.equals(SIZE_NORMAL)) {
			Point p1 = computeContentSize();
			Point p2 = computeAutoSize();
			width = Math.max(p1.x, p2.x);
			height = Math.max(p1.y, p2.y);
		}
	}

	/**
	 * Size based on content, preset type, not flow layout.
	 * @return contentSize
	 */
	public Point computeContentSize() {
		Point size = new Point();
		int maxX = 0;
		int maxY = 0;
		boolean override = false;
		for (int i = 0; i < children.size(); i++) {
			ElementLayout b = (ElementLayout)children.get(i);
			if (b instanceof DocElement) {
				// recursively resolve children and their children
				((DocElement)b).updateSize();

				int right = ((DocElement)b).top + ((DocElement)b).height;
				if (right > maxY) {
					maxY = right;
				}
				right = ((DocElement)b).left + ((DocElement)b).width;
				if (right > maxX) maxX = right;
				override = true;
			} else if (b instanceof ChartPainter) {
				int right = ((ChartPainter)b).y1 > ((ChartPainter)b).y2 ? ((ChartPainter)b).y1 : ((ChartPainter)b).y2;
				if (right > maxY) {
					maxY = right;
				}
				right = ((ChartPainter)b).x1 > ((ChartPainter)b).x2 ? ((ChartPainter)b).x1 : ((ChartPainter)b).x2;
				if (right > maxX) maxX = right;
				override = true;
			}
		}
		if (override) {
			if (sizeType.equals(SIZE_AUTO_WIDTH) || sizeType.equals(SIZE_AUTO)) {
				size.x = maxX;
			}
			if (sizeType.equals(SIZE_AUTO_HEIGHT) || sizeType.equals(SIZE_AUTO)) {
				size.y = maxY;
			}
		}
		return size;
	}

	/**
	 * Measure size based on layout rules.
	 * Only plain text element type are handled.
	 * @return minimum size
	 */
	private Point computeAutoSize() {
		Point size = new Point();
		ArrayList rows = getRows();
		Graphics2D g = FileFormats.scratchGraphics;
		boolean vertical = layoutFlow.equals("v");
		if (sizeType.equals(SIZE_AUTO_WIDTH)) {
			// height preset, width to be determined
			size.y = height;
		}
		if (sizeType.equals(SIZE_AUTO_HEIGHT)) {
			// horizontal with width preset
			size.x = width;
		}
		int drawX;
		if (vertical) {
			drawX = width - getContentOffset();
		} else {
			drawX = getContentOffset();
		}
		int width2;
		ArrayList embeds = getEmbedShapes();
		if (vertical && sizeType.equals(SIZE_AUTO_WIDTH)) {
			width2 = getInnerHeight();
		} else {
			if (!vertical && sizeType.equals(SIZE_AUTO_HEIGHT)) {
				// fixed width
				width2 = getInnerWidth();
			} else {
				// No wrapping limit, so line breaks come only from the paragraph content and the
				// embedded obstacles.
				width2 = Integer.MAX_VALUE;
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			TextParagraph row = (TextParagraph)rows.get(i);
			if (vertical) {
				ArrayList lines = row.layout(g, drawX, width2, embeds, false);
				for (int i3 = 0; i3 < lines.size(); i3++) {
					LineBox line = (LineBox)lines.get(i3);
					if (!sizeType.equals(SIZE_AUTO_WIDTH) && size.y < line.length) {
						size.y = line.length;
					}
					if (!sizeType.equals(SIZE_AUTO_HEIGHT)) {
						size.x += line.size;
					}
				}
			} else {
				// horizontal flow
				ArrayList lines = row.layout(g, drawX, width2, embeds, true);
				for (int i3 = 0; i3 < lines.size(); i3++) {
					LineBox line = (LineBox)lines.get(i3);
					if (!sizeType.equals(SIZE_AUTO_HEIGHT) && size.x < line.length) {
						size.x = line.length;
					}
					if (!sizeType.equals(SIZE_AUTO_WIDTH)) {
						size.y += line.size;
					}
				}
			}
		}
		if (!sizeType.equals(SIZE_AUTO_HEIGHT)) {
			// reserve space for padding
			size.x += getContentOffset() * 2;
		}
		if (!sizeType.equals(SIZE_AUTO_WIDTH)) {
			// reserve space for padding
			size.y += getContentOffset() * 2;
		}
		return size;
	}

	/**
	 * Lay out the paragraphs into lines and fill the line cache.
	 * @param g  graphics context
	 * @param cachedRows  paragraphs to lay out and split, or null to use the own paragraphs
	 * @param pageSize  size of following pages when splitting
	 * @return paragraphs that did not fit, or null
	 */
	protected ArrayList layoutRows(Graphics2D g, ArrayList cachedRows, int pageSize) {
		ArrayList continuation = null;
		// Gap between columns: twice the padding total, or 8 when that total is zero or less.
		int padding = getPaddingTotal() * 2;
		if (padding <= 0) padding = 8;
		boolean cacheHit = false;
		// For the own paragraphs, numbers the non-empty body paragraphs 1, 2, 3 and restarts after
		// each heading, then checks the runs for '#'. This mode also turns off splitting, so
		// overflowing lines are simply cut off.
		if (cachedRows == null) {
			cachedRows = getRows();
			cacheHit = true;
			int blockCount = 0;
			for (int i = 0; i < cachedRows.size(); i++) {
				TextParagraph par = (TextParagraph)cachedRows.get(i);
				if (par.heading == 0) {
					if (!par.isEmpty()) {
						blockCount++;
						par.numberPattern = String.valueOf(blockCount);
					}
				} else {
					blockCount = 0;     // heading always resets numbering
				}
			}

			if (!hasCellRefs) {
				loop:
				for (int i = 0; i < cachedRows.size(); i++) {
					TextParagraph para = (TextParagraph)cachedRows.get(i);
					for (int r = 0; r < para.children.size(); r++) {
						if (para.children.get(r) instanceof TextRun2) {
							TextRun2 curRun = (TextRun2)para.children.get(r);
							if (curRun.text.indexOf("#") >= 0) {
								hasCellRefs = true;
								break loop;
							}
						}
					}
				}
			}
		}
		// The cache is rebuilt from scratch on every call.
		layoutCache = new ArrayList();
		int drawX;
		boolean vertical = layoutFlow.equals("v");
		// drawX is the running line position: it grows down from the content offset in horizontal
		// flow, and shrinks leftward from width minus the offset in vertical flow.
		if (vertical) {
			drawX = width - getContentOffset();
		} else {
			drawX = getContentOffset();
		}
		ArrayList embeds = getEmbedShapes();
		if (column < 1) column = 1;
		int colWidth;
		if (vertical) {
			// Column width is the inner size divided by column, minus gap times (column - 1);
			// inner 300 with 2 columns and gap 8 gives 150 - 8 = 142.
			colWidth = getInnerHeight() / column - padding * (column - 1);
		} else {
			colWidth = getInnerWidth() / column - padding * (column - 1);
		}
		boolean brk=false;
		for (int i = 0; i < cachedRows.size(); i++) {
			TextParagraph row = (TextParagraph)cachedRows.get(i);
			ArrayList lines = row.layout(g, drawX, colWidth, embeds, !vertical);
			for (int li = 0; li < lines.size(); li++) {
				LineBox line = (LineBox)lines.get(li);
				// index and position record the line's slot in the cache and its place along the
				// flow, before any column or alignment adjustment.
				line.index = layoutCache.size();
				line.position = drawX;
				if (vertical) {
					drawX -= line.size;
				} else {
					drawX += line.size;
				}
				// A line is kept while drawX stays inside the extent of all columns and the line
				// is not the last line of a breakPage paragraph.
				if ((!vertical || drawX >= -getInnerWidth() * (column - 1))
						&& (vertical || drawX <= height + getInnerHeight() * (column - 1))
						&& (!row.breakPage || li != lines.size() - 1)) {
					layoutCache.add(line);
				} else {
					brk=true;
					// Own paragraphs: the rest is dropped without any continuation.
					if (cacheHit) {
						// splitting disabled
						break;
					}
					continuation = new ArrayList();
					// An overflowing line that holds only a single splittable element has that
					// element cut by splitElement; the first piece fills the room that is left,
					// and the other pieces become continuation paragraphs with the same
					// attributes.
					if (lines.size() == 1 && line.items.size() == 1 && (line.items.get(0) instanceof DocElement &&
									((DocElement)line.items.get(0)).getLines().size() > 1
							|| line.items.get(0) instanceof Table && ((Table)line.items.get(0)).rowHeights.length() > 1)) {
						// single element is split-able
						int targetSize = 0;
						if (vertical && drawX < -getInnerWidth() * (column - 1)) {
							// targetSize is the room left before the limit, that is, the line size
							// minus the overshoot; a limit of 200 and a 60 line ending at 230 give
							// 30.
							targetSize = (line.size + drawX) - getInnerWidth() * (column - 1);
						} else if (!vertical && drawX > height + getInnerHeight() * (column - 1)) {
							targetSize = (line.size + height + getInnerHeight() * (column - 1)) - drawX;
						}
						ArrayList subElements = splitElement(g, (DocElement)line.items.get(0), targetSize, pageSize);
						HashMap para = null;
						if (subElements.size() > 0) {
							para = row.getAttributes();
						}
						// A single part means the whole element moves to the continuation.
						if (subElements.size() == 1) {
							// no split needed
							TextParagraph paragraph =  new TextParagraph(document, para);
							paragraph.children.add(subElements.get(0));
							continuation.add(paragraph);
						} else if (subElements.size() > 1) {
							// split needed
							if (vertical) {
								// Undoes the advance, then adds a placeholder line of targetSize
								// holding the first piece, with its baseline taken from a fresh
								// layout of that paragraph.
								drawX += line.size;
							} else {
								drawX -= line.size;
							}
							TextParagraph paragraph =  new TextParagraph(document, para);
							paragraph.children.add(subElements.get(0));
							LineBox supportLine = new LineBox(row, paragraph.children, targetSize, colWidth, vertical);
							supportLine.position = drawX;
							supportLine.align = row.align;
							supportLine.baseline = ((LineBox)paragraph.layout(g, drawX, width, embeds, !vertical).get(0)).baseline;
							layoutCache.add(supportLine);
						}
						for (int i2 = 1; i2 < subElements.size(); i2++) {
							// remaining parts go to continuation paragraphs
							TextParagraph paragraph =  new TextParagraph(document, para);
							paragraph.children.add(subElements.get(i2));
							continuation.add(paragraph);
						}
					} else {
						if (li < lines.size()) {
							if (row.breakPage && li == lines.size() - 1) {
								// keep break line but drop remaining lines
								layoutCache.add(line);
							} else {
								// A line taller than a whole page could never fit on a later page,
								// so it stays here and only the following lines continue.
								if (line.size > pageSize) {		// line is larger than a page
									layoutCache.add(line);
									TextParagraph paragraph =  (TextParagraph)row.clone();
									for (int i2 = li + 1; i2 < lines.size(); i2++) {
										LineBox line2 = (LineBox)lines.get(i2);
										paragraph.children.addAll(line2.items);
									}
									continuation.add(paragraph);
								} else {
									// Otherwise the overflowing line and the lines after it move
									// into a clone of the paragraph that keeps its number pattern.
									TextParagraph paragraph =  (TextParagraph)row.clone();
									paragraph.numberPattern = row.numberPattern;
									for (int i2 = li; i2 < lines.size(); i2++) {
										LineBox line2 = (LineBox)lines.get(i2);
										// When the paragraph has a prefix, the first prefixCount
										// items of the overflowing line are removed if that line
										// is the paragraph's first line.
										if (row.prefix.length() == 0 || i2 > 0) {
											paragraph.children.addAll(line2.items);
										} else {        // drop prefix items of the continued row
											for (int pfx = 0; pfx < row.prefixCount; pfx++) {
												line2.items.remove(0);
											}
											paragraph.children.addAll(line2.items);
										}
									}
									continuation.add(paragraph);
								}
							}
						}
					}
					// All later paragraphs follow unchanged.
					for (int i2 = i + 1; i2 < cachedRows.size(); i2++) {
						continuation.add(cachedRows.get(i2));
					}
					break;
				}
			}
			if (brk) break;
		}
		// set positions if more than one column
		if (column > 1) {
			int originOffset = 0;
			int offset = 0;
			int lineSizeSum = 0;
			int currentColumn = 0;
			for (int i = 0; i < layoutCache.size(); i++) {
				LineBox lineItem = (LineBox)layoutCache.get(i);
				if (currentColumn > 0 && lineSizeSum == 0) {
					if (!vertical) {
						originOffset = lineItem.position - getContentOffset();
					} else {
						originOffset = lineItem.position - width + getContentOffset();
					}
				}
				lineSizeSum += lineItem.size;
				lineItem.position -= originOffset;
				lineItem.columnOffset += offset;
				if ((!vertical && lineSizeSum > height - getPaddingTotal() * 2) ||
						(vertical && lineSizeSum > width - getPaddingTotal() * 2)) {
					currentColumn++;
					i -= (lineSizeSum == lineItem.size ? 0 : 1);
					lineSizeSum = 0;
					offset = colWidth * currentColumn + padding * currentColumn;
					if (currentColumn >= column) break;
				}
			}
		}
		// For a single column, drawX now marks where the text ends. Horizontal centring shifts by
		// (height - drawX) / 2 - offset / 2; height 100, text ending at 60 and offset 5 give 20 -
		// 2 = 18. Bottom alignment shifts by height - drawX - weight, and vertical flow shifts
		// left by drawX or by half of it.
		if (column == 1 && !align.equals("top")) {
			// shift lines for vertical alignment
			int offset = 0;
			if (vertical && drawX > 0) {
				if (align.equals("center")) {
					offset = drawX / 2;
				} else if (align.equals("bottom")) {
					offset = drawX;
				}
				for (int i = 0; i < layoutCache.size(); i++) {
					LineBox line = (LineBox)layoutCache.get(i);
					line.position -= offset;
				}
			} else if (!vertical && drawX < height) {
				if (align.equals("center")) {
					offset = (height - drawX) / 2 - getContentOffset() / 2;
				} else if (align.equals("bottom")) {
					offset = height - drawX - (int)weight;
				}
				for (int i = 0; i < layoutCache.size(); i++) {
					LineBox line = (LineBox)layoutCache.get(i);
					line.position += offset;
				}
			}
		}
		// Start of the line within the element (at document scale), used by the exporters
		for (int i = 0; i < layoutCache.size(); i++) {
			((LineBox)layoutCache.get(i)).place(document, getContentStart());
		}
		return continuation;
	}
	
	/**
	 * Get all lines belonging to this element based on the layout bounds.
	 * @return array of lines as LineBox
	 */
	public ArrayList getLines() {
		Graphics2D g = FileFormats.scratchGraphics;
		return getLayoutLines(g);
	}

}
