/*
 * An element that embeds another document, with url, param and tarType kept through getAttributes
 * and setAttributes. On resolve it builds the source document, sourceDoc when url is empty or else
 * the document loaded from url, using this document's parameters overlaid with the param lines. It
 * returns a plain DocElement holding the built document's paragraphs, shapes and the copy's own
 * resolved children. A tarType of "text" makes the parent merge this content into its text flow.
 */
package com.hg.doc;

import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

public class SubDocElement extends DocElement {

	public String url;
	public String param;
	public String tarType;
	public boolean autoSize = true;

	public XDoc sourceDoc;

	public SubDocElement(XDoc document, HashMap values) {
		super(document, values);
	}

	protected void initDefaults() {
		super.initDefaults();

		this.typeName = "cdoc";

		this.url = "";
		this.param = "";
		this.tarType = "rect";
	}

	public SubDocElement(XDoc document) {
		super(document);
	}

	public void setAttributes(HashMap values) {
		super.setAttributes(values);

		this.url = MapValues.getString(values, "url", this.url);
		this.param = MapValues.getString(values, "param", this.param);
		this.tarType = MapValues.getString(values, "tarType", this.tarType);
	}

	public HashMap getAttributes() {
		HashMap result = super.getAttributes();

		result.put("url", this.url);
		result.put("param", this.param);
		result.put("tarType", this.tarType);

		result.putAll(extraAttributes);

		return result;
	}

	public Object clone() {
		return new SubDocElement(this.document, this.getAttributes());
	}

	protected ElementLayout cloneFor(XDoc targetDoc) {
		return new SubDocElement(targetDoc, this.getAttributes());
	}

	/**
	 * Each "key=value" line is split at the first "=", so "a=1=2" maps a to "1=2"; lines without
	 * "=" or starting with it are skipped. Entries overwrite params in place, and params is
	 * returned.
	 */
	public static HashMap parseParams(HashMap params, String param) {
		if (param.length() > 0) {
			String[] pl = param.split("\n");
			for (int i = 0; i < pl.length; i++) {
				if (pl[i].indexOf("=") > 0) {
					params.put(pl[i].substring(0, pl[i].indexOf("=")), pl[i].substring(pl[i].indexOf("=") + 1));
				}
			}
		}
		return params;
	}

	public ElementLayout resolve(Session session) throws HgException {

		// super.resolve has already expanded templates and resolved children into copy; sourceDoc
		// is not an attribute, so it is carried over by hand.
		SubDocElement copy = (SubDocElement) super.resolve(session);
		copy.sourceDoc = sourceDoc;
		XDoc oldResDoc = null;
		DocElement result = null;

		if (copy.url.length() > 0 || copy.sourceDoc != null) {
			HashMap params = (HashMap) document.paramVals.clone();
			params = parseParams(params, copy.param);
			oldResDoc = TextUtil.getResDoc(session);
			XDoc doc = copy.url.length() == 0 ? TextUtil.buildDoc(session, copy.sourceDoc, params)
				: TextUtil.buildDoc(session, DocLoader2.loadDocument(copy.url), params);
			// The session's current and result documents are set back before creating result, so
			// result belongs to the outer result document.
			TextUtil.setDoc(session, this.document);
			TextUtil.setResDoc(session, oldResDoc);
			result = new DocElement(TextUtil.getResDoc(session), copy.getAttributes());
			result.children.clear();
			result.children.addAll(doc.paraList);
			result.children.addAll(doc.shapeList);
			result.children.addAll(copy.children);
		} else {
			// Without a url or source document, result has copy's attributes, and copy's resolved
			// children are not added.
			result = new DocElement(TextUtil.getResDoc(session), copy.getAttributes());
		}

		// setDocument reassigns the whole subtree, including the built document's elements, to the
		// result document.
		result.updateSize();
		result.setDocument(TextUtil.getResDoc(session));

		return result;
	}

}
