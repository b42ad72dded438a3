/*
 * Base node of a document element tree whose attributes may hold templates marked by "{%" and
 * "%}". resolve clones an element into the session's result document, expands its templates
 * through TextUtil, then resolves each child and merges the results into the copy according to the
 * child's class and layout mode. getAttributes and setAttributes form the contract that subclasses
 * extend, and clone, cloneFor and copyTree all rebuild elements from getAttributes. The values map
 * caches the raw and expanded attributes from the last resolve for getResolved.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementLayout implements Cloneable {

	/**
	 * Process-wide counter behind default ids "e0", "e1" and so on; nextId is synchronized so
	 * concurrent constructions get distinct ids.
	 */
	private static int idCounter = 0;
	private static synchronized int nextId() {
		return idCounter++;
	}

	public XDoc document;
	public String typeName;
	public String id;
	public String elementClass;
	public ArrayList children = new ArrayList();
	protected ElementLayout parent;
	/**
	 * Keeps only attributes whose value contains both "{%" and "%}"; setAttributes removes a key
	 * when it is given a plain value.
	 */
	protected HashMap extraAttributes = new HashMap();
	/**
	 * Filled by resolveValues on the source element, not on the copy; null until the first
	 * resolve.
	 */
	protected HashMap values;

	/**
	 * The copy carries the attributes, including the id, but no children.
	 */
	public Object clone() {
		return new ElementLayout(document, this.getAttributes());
	}

	public ElementLayout(XDoc document) {
		this.document = document;
		// Runs before setAttributes in the two-argument constructor, so supplied values override
		// these defaults.
		this.initDefaults();
	}

	public ElementLayout(XDoc document, HashMap values) {
		this(document);
		this.setAttributes(values);
	}

	protected void initDefaults() {
		this.id = "e" + nextId();
		this.elementClass = "";
	}

	public void setDocument(XDoc document) {
		this.document = document;
		for (int i = 0; i < children.size(); i++) {
			ElementLayout c = (ElementLayout) children.get(i);
			c.setDocument(document);
		}
	}

	/**
	 * Order matters: the clone gets the attributes first, resolveValues then writes the expanded
	 * templates into it, and only then are the resolved children appended to it.
	 */
	public ElementLayout resolve(Session session) throws HgException {
		ElementLayout result = this.cloneFor(TextUtil.getResDoc(session));
		this.resolveValues(session, result);
		this.collectChildren(session, result);
		return result;
	}

	protected ElementLayout cloneFor(XDoc targetDoc) {
		return new ElementLayout(targetDoc, this.getAttributes());
	}

	/**
	 * Works in place. Each DocData child is removed, with i decremented so the next child is not
	 * skipped, and its resolved children are appended at the end of the list, where the loop later
	 * visits them too. Other children recurse.
	 */
	public void resolveChildren(Session session) throws HgException {
		for (int i = 0; i < children.size(); i++) {
			ElementLayout e = (ElementLayout) children.get(i);
			if (e instanceof DocData) {
				DocElement resolved = (DocElement) e.resolve(session);
				children.remove(i--);
				for (int j = 0; j < resolved.children.size(); j++) {
					DocElement e2 = (DocElement) resolved.children.get(j);
					// Layout mode 3 splices the grandchildren in directly; otherwise each resolved
					// child is made absolute by adding the resolved container's left and top.
					if (((ElementBase) e).layoutMode == 3) {
						if (this instanceof TextParagraph) {
							appendChildren(this, e2);
						} else {
							children.addAll(e2.children);
						}
					} else {
						e2.left += resolved.left;
						e2.top += resolved.top;
						children.add(e2);
					}
				}
			} else {
				e.resolveChildren(session);
			}
		}
	}

	/**
	 * Adds each child's resolved form to result.children, and drops a child whose resolve returns
	 * null. The branch is chosen by testing the child's class in the order written.
	 */
	public void collectChildren(Session session, ElementLayout result) throws HgException {
		for (int i = 0; i < children.size(); i++) {
			ElementLayout e = (ElementLayout) children.get(i);
			ElementLayout resolved = e.resolve(session);
			if (resolved != null) {
				// An ElementBase child inside a DocElement or TextParagraph is unwrapped: its
				// resolved children move up into result, shifted by the unresolved child's own
				// left and top, unless layout mode 3 flattens them further.
				if ((e instanceof ElementBase) && !(resolved instanceof DocData) && (this instanceof DocElement || this instanceof TextParagraph)) {
					DocElement base = (DocElement) e;
					for (int j = 0; j < resolved.children.size(); j++) {
						DocElement e2 = (DocElement) resolved.children.get(j);
						if (e instanceof ElementBase
							&& ((ElementBase) e).layoutMode == 3) {
							if (this instanceof TextParagraph) {
								appendChildren(result, e2);
							} else {
								result.children.addAll(e2.children);
							}
						} else {
							e2.left += base.left;
							e2.top += base.top;
							result.children.add(e2);
						}
					}
					if (this instanceof DocElement) {
						((DocElement) result).updateSize();
					}
				} else if (e instanceof SubDocElement) {
					// A "text" target merges the sub-document's content into the surrounding flow;
					// any other target keeps it as one block element.
					if (((SubDocElement) e).tarType.equals("text")) {
						if (this instanceof TextParagraph) {
							appendChildren(result, resolved);
						} else {
							result.children.addAll(resolved.children);
						}
					} else {
						result.children.add(resolved);
					}
				} else if (e instanceof TextShape) {
					if (((TextShape) e).tarType.equals("text")) {
						if (this instanceof TextParagraph) {
							appendChildren(result, resolved);
						} else {
							result.children.addAll(resolved.children);
						}
					} else {
						result.children.add(resolved);
					}
				} else if (e instanceof TextShape) {
					if (((TextShape) e).tarType.equals("text")) {
						if (this instanceof TextParagraph) {
							appendChildren(result, resolved);
						} else {
							result.children.addAll(resolved.children);
						}
					} else {
						result.children.add(resolved);
					}
				} else if (e instanceof TextParagraph) {
					// A nested paragraph goes through TextUtil.splitParaGroups with result's child
					// list instead of being added directly.
					TextUtil.splitParaGroups(result.children, (TextParagraph) resolved);
				} else {
					result.children.add(resolved);
				}
			}
		}
	}

	/**
	 * With more than one row the children are added as they are. Otherwise the first paragraph's
	 * content joins result directly, middle paragraphs are added whole, and the last starts with a
	 * new TextParagraph copying result's attributes, followed by its content. Non-paragraph
	 * children go at the end. Example: paragraphs P1, P2, P3 give P1's content, P2, a new
	 * paragraph, then P3's content.
	 */
	private static void appendChildren(ElementLayout result, ElementLayout elementLayout) {
		if (elementLayout instanceof DocElement && ((DocElement) elementLayout).getRows().size() > 1) {
			result.children.addAll(elementLayout.children);
			return;
		}
		ArrayList p = new ArrayList();
		for (int i = 0; i < elementLayout.children.size(); i++) {
			if (elementLayout.children.get(i) instanceof TextParagraph) {
				p.add(elementLayout.children.get(i));
			}
		}

		for (int i = 0; i < p.size(); i++) {
			if (i == 0) {
				result.children.addAll(((ElementLayout) p.get(i)).children);
			} else if (i == p.size() - 1) {
				TextParagraph e = new TextParagraph(elementLayout.document, result.getAttributes());
				result.children.add(e);
				result.children.addAll(((ElementLayout) p.get(i)).children);
			} else {
				result.children.add((ElementLayout) p.get(i));
			}
		}

		for (int i = 0; i < elementLayout.children.size(); i++) {
			if (!(elementLayout.children.get(i) instanceof TextParagraph)) {
				result.children.add(elementLayout.children.get(i));
			}
		}
	}

	/**
	 * Expands every template attribute, escaping only for the keys "TEXT" and "text". The expanded
	 * map reaches result through setAttributes, so subclass overrides can read the values, and
	 * keys no longer containing markers leave result's extraAttributes.
	 */
	protected void resolveValues(Session session, ElementLayout result) throws HgException {
		HashMap map = (HashMap) result.extraAttributes.clone();
		for (Object key : map.keySet()) {
			String v = (String) map.get(key);
			boolean escape = ((String) key).equals("TEXT") || ((String) key).equals("text");
			v = TextUtil.expandTemplateEscaped(session, v, escape);
			map.put(key, v);
		}
		result.setAttributes(map);
		if (this.values == null) {
			this.values = new HashMap();
		} else {
			this.values.clear();
		}
		// Raw attributes first and expanded ones second, so an expanded value wins for the same
		// key.
		this.values.putAll(this.getAttributes());
		this.values.putAll(map);
	}

	public static final String TEXT_TYPE = "TEXT";

	/**
	 * Goes through setAttributes, so the value takes effect only if setAttributes or a subclass
	 * override reads that key.
	 */
	protected void putAttribute(String key, Object value) {
		HashMap map = new HashMap();
		map.put(key, value);
		this.setAttributes(map);
	}

	/**
	 * Template attributes are added last, so their unexpanded text replaces name or class when
	 * those hold templates.
	 */
	public HashMap getAttributes() {
		HashMap result = new HashMap();
		result.put("name", this.id);
		result.put("class", this.elementClass);
		result.putAll(this.extraAttributes);

		return result;
	}

	/**
	 * id and class keep their current values when values lacks "name" or "class".
	 */
	public void setAttributes(HashMap values) {
		for (Object key : values.keySet()) {
			String v = MapValues.getString(values, (String) key, "");
			if (v.indexOf("{%") >= 0 && v.indexOf("%}") >= 0) {
				this.extraAttributes.put(key, v);
				continue;
			}
			this.extraAttributes.remove(key);
		}
		this.id = MapValues.getString(values, "name", this.id);
		this.elementClass = MapValues.getString(values, "class", this.elementClass);
	}

	/**
	 * Depth-first search by id that returns the first match in child order, or null.
	 */
	public ElementLayout findByName(String id) {
		ElementLayout result = null;
		if (!this.id.equals(id)) {
			for (int i = 0; i < children.size(); i++) {
				ElementLayout e = (ElementLayout) children.get(i);
				result = e.findByName(id);
				if (result != null) {
					return result;
				}
			}
		} else {
			result = this;
		}

		return result;
	}

	public Object lookup(String param) {
		return null;
	}

	/**
	 * An empty field returns the row's first column. A field starting with "." has the dot dropped
	 * and is appended to the row's "$XPATH" for a document lookup: "/a/b" with "./name" gives
	 * "/a/b/name".
	 */
	protected Object getRowValue(Row row, String field) throws HgException {
		if (field == null || field.length() == 0) {
			return row.get(0);
		} else if (field.startsWith(".")) {
			String xpath = row.getString("$XPATH", "") + field.substring(1);
			return this.document.getXVal(xpath, null, false);
		}

		return row.get(field);
	}

	public Object getAttribute(String key) {
		return this.getAttributes().get(key);
	}

	protected Object getAttributeOr(String key, Object alt) {
		Object result = this.getAttributes().get(key);
		return result != null ? result : alt;
	}

	public String toString() {
		return this.id;
	}

	/**
	 * Reflectively calls the (XDoc, HashMap) constructor of the exact runtime class, so each
	 * subclass copied this way needs one; any failure is wrapped in HgException. Children are
	 * copied recursively into doc.
	 */
	public static ElementLayout copyTree(XDoc doc, ElementLayout from) throws HgException {
		try {
			ElementLayout to = (ElementLayout) from.getClass().getConstructor(
				new Class[] { XDoc.class, HashMap.class
			}).newInstance(new Object[] { doc, from.getAttributes() });
			for (int i = 0; i < from.children.size(); i++) {
				to.children.add(ElementLayout.copyTree(doc, (ElementLayout) from.children.get(i)));
			}
			return to;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * Before the first resolve, values is null, the get throws NullPointerException, and the raw
	 * attribute is returned instead.
	 */
	protected Object getResolved(String key) {
		try {
			return this.values.get(key);
		} catch (Exception ex) {
			return getAttribute(key);
		}
	}

}
