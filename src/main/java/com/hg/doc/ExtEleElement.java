/*
 * Draws an element whose shape and content come from a pluggable ExtEle chosen by the element's
 * xname attribute. Definitions are parsed once from XML into the static definitions list, taken
 * from a Base64 system property when it is set and otherwise from the configured file. loadExtEle
 * looks xname up there and builds the ExtEle from the definition's class name or script, falling
 * back to treating xname itself as a class name. The ExtEle is built lazily by getExtEle and
 * rebuilt when setAttributes receives xname; failures become an ErrorExtEle, shape and size fall
 * back to the base element, and a failed paint shows its message in red.
 */
package com.hg.doc;

import com.hg.swing.ChoiceItem;
import com.hg.util.Base64Codec;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 扩展元素：按扩展组件配置（实现类或脚本）生成形状并绘制内容
 */

public class ExtEleElement extends DocElement {
	/**
	 * 扩展元素逻辑类，实现了ExtEle接口，可按类名装入，也可由配置中的脚本生成
	 */
	private ExtEle extEle;
	/**
	 * 该元素对应的扩展组件定义
	 */
	private DocInfo extDef;
	/**
	 * 缓存的属性值
	 */
	private HashMap attributes;

	/**
	 * Can still return null when xname is empty and no definition matched.
	 */
	public ExtEle getExtEle() {
		if (extEle == null)
			loadExtEle();
		return extEle;
	}
	
	protected ElementLayout cloneFor(XDoc doc) {
		// Copies are built from the merged map returned by getAttributes, so they keep the same
		// xname.
		return new ExtEleElement(doc, getAttributes());
	}

	public Object clone() {
		return new ExtEleElement(document, getAttributes());
	}

	public ExtEleElement(XDoc doc, HashMap attr) {
		super(doc, attr);
	}

	public ExtEleElement(XDoc doc) {
		super(doc);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "extele";
	}

	public HashMap getAttributes() {
		if (attributes == null)
			attributes = new HashMap();
		// The cached attributes are copied and then overlaid with the base ones, so on a shared
		// key the base value wins.
		HashMap result = (HashMap) attributes.clone();
		result.putAll(super.getAttributes());
		return result;
	}

	public void setAttributes(HashMap attr) {
		super.setAttributes(attr);
		if (attributes == null)
			attributes = new HashMap();
		// Every passed attribute is cached so getAttributes can return it merged with the base
		// attributes.
		attributes.putAll(attr);
		// Only an update carrying xname rebuilds the ExtEle.
		if (attr.containsKey("xname"))
			loadExtEle();
	}

	private void loadExtEle() {
		String xname = (String) getAttributeOr("xname", "");
		// The lookup runs only when no definition is held or its title differs from xname;
		// otherwise the current ExtEle is kept.
		if (extDef == null || !extDef.title.equals(xname)) {
			extDef = null;
			extEle = null;
			try {
				getDefinitions();
			} catch (HgException ex) {
				Log.error(HgException.getStackTraceMsg(ex));
			}
			for (int i = 0; i < definitions.size(); i++) {
				DocInfo di = (DocInfo) definitions.get(i);
				// Definitions are matched by their string form, and the first match wins.
				if (di.toString().equals(xname)) {
					extDef = di;
					// A non-empty class name is instantiated through its no-argument constructor;
					// any failure, such as a missing class or a wrong type, becomes an ErrorExtEle
					// carrying the message.
					if (extDef.url.length() > 0) {
						try {
							extEle = (ExtEle) Class.forName(extDef.url).newInstance();
							extEle.setEle(this);
						} catch (Throwable t) {
							extEle = new ErrorExtEle(new StringBuffer(String.valueOf(xname)).append("实现类[").append(extDef.url).append(
									"]实例化失败:").append(t.getMessage())
									.toString());
						}
					} else {
						// Without a class name, the script text that parseDefinitions stored in
						// icon drives an EleScript.
						extEle = new EleScript(extDef.icon);
						extEle.setEle(this);
					}
					break;
				}
			}
		}
		// When no definition produced an ExtEle, xname itself is tried as a fully qualified class
		// name.
		if (extEle == null && xname.length() > 0) {
			try {
				extEle = (ExtEle) Class.forName(xname).newInstance();
				extEle.setEle(this);
			} catch (Throwable t) {
				extEle = new ErrorExtEle(new StringBuffer("扩展元素[").append(xname).append("]不可识别").toString());
			}
		}
	}

	protected Shape getBaseShape(Graphics2D g2d) {
		try {
			Shape s = getExtEle().getShape(g2d);
			// The shape is stretched so the area inside the margin fills the whole box: width 100
			// with margin 10 scales x by 100/80 = 1.25.
			if (s != null && margin != 0) {
				AffineTransform at = new AffineTransform();
				at.scale((double) width / (double) (width - margin * 2), (double) height
						/ (double) (height - margin * 2));
				s = at.createTransformedShape(s);
			}
			// A null shape, or any error, falls back to the base shape.
			return s == null ? super.getBaseShape(g2d) : s;
		} catch (Throwable t) {
			return super.getBaseShape(g2d);
		}
	}

	protected void paintForeground(Graphics2D g2d, Shape bs) {
		try {
			// Resets the stroke before each paint so a stroke left by earlier drawing does not
			// carry into the ExtEle.
			g2d.setStroke(defaultStroke);
			getExtEle().paint(g2d);
		} catch (Throwable t) {
			// Errors without a message are dropped silently; others are drawn in red near the
			// top-left corner.
			if (t.getMessage() != null) {
				g2d.setColor(Color.red);
				g2d.setFont(FontLoader.getFont("", Font.PLAIN, 10.0F));
				g2d.drawString(t.getMessage(), 2, 12);
			}
		}
	}

	public static ArrayList getDefinitions() throws HgException {
		// Loaded once and shared by every instance.
		if (definitions == null)
			loadDefinitions();
		return definitions;
	}

	public static void loadDefinitions() {
		InputStream is = null;
		// A non-empty doc.sextele property holds the definitions XML as Base64; if decoding fails,
		// the stream stays null and the configured file is read instead.
		if (SysManager.getProperty("doc.sextele", "").length() > 0) {
			try {
				is = new ByteArrayInputStream(Base64Codec.decodeBase64(SysManager.getProperty("doc.sextele", "")));
			} catch (Exception ex) {
			}
		}
		parseDefinitions(is);
	}

	public static void parseDefinitions(InputStream is) {
		// The list is replaced before parsing, so a failed read leaves it empty or holding only
		// the definitions parsed before the error.
		definitions = new ArrayList();
		SAXReader reader = new SAXReader();
		try {
			// 不解析外部实体；解析器不支持时保持默认设置
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
		}
		try {
			Document doc = reader.read(is != null ? is : HgConfig.getConfIn("doc.extele", "extele.xml"));
			List itemList = doc.getRootElement().selectNodes("extele");
			for (int i = 0; i < itemList.size(); i++) {
				Element item = (Element) itemList.get(i);
				DocInfo di = new DocInfo();
				// name maps to title, comment to key (defaulting to the title), icon to kind
				// (default "extele") and class to url; the script text is stored in icon further
				// down.
				di.title = ValueConverter.toText(item.attributeValue("name"), "");
				di.key = ValueConverter.toText(item.attributeValue("comment"), di.title);
				di.kind = ValueConverter.toText(item.attributeValue("icon"), "extele");
				di.url = ValueConverter.toText(item.attributeValue("class"), "");
				List attributes = item.selectNodes("attribute");
				// children stays unset when a definition has no attribute entries.
				if (attributes.size() > 0)
					di.children = new ArrayList();
				for (int j = 0; j < attributes.size(); j++) {
					Element attr = (Element) attributes.get(j);
					NamedList nl = new NamedList();
					nl.name = ValueConverter.toText(attr.attributeValue("name"), "");
					// Each attribute's comment becomes its type, defaulting to the definition
					// title.
					nl.type = ValueConverter.toText(attr.attributeValue("comment"), di.title);
					List options = attr.selectNodes("option");
					if (options.size() > 0)
						nl.items = new ArrayList();
					for (int k = 0; k < options.size(); k++) {
						Element opt = (Element) options.get(k);
						// An option with empty text uses its value as the label.
						nl.items.add(new ChoiceItem(opt.attributeValue("value"), opt.getText().length() == 0 ? opt
								.attributeValue("value") : opt.getText()));
					}
					di.children.add(nl);
				}
				Element script = (Element) item.selectSingleNode("script");
				if (script != null)
					di.icon = script.getText();
				definitions.add(di);
			}
		} catch (Exception ex) {
			Log.error(new StringBuffer("读取扩展组件配置文件错误:").append(ex.getMessage()).toString());
		}
	}

	public void updateSize() {
		boolean hasShapes = false;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ShapeElement) {
				hasShapes = true;
				break;
			}
		}
		if (getExtEle() != null) {
			Dimension d = getExtEle().getPreferredSize();
			// The ExtEle's preferred size is used only for autosize elements with no ShapeElement
			// children, a preferred size that is not 0 by 0 and no multi-line need; otherwise base
			// sizing runs.
			if (hasShapes || (d.width == 0 && d.height == 0) || !sizeType.equals("autosize")
					|| needsMultiLine(this)) {
				super.updateSize();
			} else {
				width = d.width;
				height = d.height;
			}
		} else
			super.updateSize();
	}

	/**
	 * 默认的画笔
	 */
	public static BasicStroke defaultStroke = new BasicStroke();
	/**
	 * 解析出的扩展组件定义列表
	 */
	public static ArrayList definitions;
}
