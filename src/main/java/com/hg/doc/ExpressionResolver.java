/*
 * Evaluates dotted variable names against the XDoc stored in the session's result cache under
 * "$XDOC$". The name splits on dots into up to four parts, and missing parts become "". The prefix
 * P, T, A or S selects a parameter, translation, attribute or row set lookup; any other name is an
 * object value lookup using the first three parts.
 */
package com.hg.doc;

import com.hg.sql.Session;
import com.hg.sql.VariableResolver;
import com.hg.util.HgException;

public class ExpressionResolver implements VariableResolver {

	public Object evaluate(Session session, String id) throws HgException {
		XDoc doc = (XDoc) session.resultCache.get("$XDOC$");
		String[] ids = id.split("\\.");
		String[] f = new String[] { "", "", "", "" };
		f[0] = ids[0];
		if (ids.length > 1) {
			f[1] = ids[1];

		}
		if (ids.length > 2) {
			f[2] = ids[2];
		}
		if (ids.length > 3) {
			f[3] = ids[3];
		}

		if (id.startsWith("P.")) {
			return doc.getParam(f[1].toLowerCase(), f[2], session);
		} else if (id.startsWith("T.")) {
			return doc.translate(session, f[1]);
		} else if (id.startsWith("A.")) {
			// With no third part the attribute "text" is used; otherwise the lowercased name is
			// mapped back to known casing, so "A.Title.FONTSIZE" reads attribute "fontSize" of
			// "title".
			return doc.getObjAtt(f[1].toLowerCase(), f[2] == "" ? "text" : canonicalAttribute(f[2].toLowerCase()), f[3]);
		} else if (id.startsWith("S.")) {
			return doc.getRowSet(session, f[1].toLowerCase(), f[2].equals("true") ? true : false);
		}

		return doc.getObjVal(f[0].toLowerCase(), f[1], f[2]);
	}

	/**
	 * Casing restored by canonicalAttribute; a name not listed passes through lowercased.
	 */
	private static String[] KNOWN_ATTRIBUTES = new String[] { "lineSpacing", "sizeType", "fontName", "fontSize", "fontStyle", "backColor", "startX",
		"startY", "endX", "endY", "fillColor", "fillColor2", "fillImg", "strokeImg", "arcStart", "arcExtent", "rowsPerPage", "pageRowSet",
		"leftGroupItems", "leftGroupItems", "groupItems", "statItems", "totalWidth", "totalHeight" };

	private static String canonicalAttribute(String test) {
		for (int i = 0; i < KNOWN_ATTRIBUTES.length; i++) {
			if (KNOWN_ATTRIBUTES[i].equalsIgnoreCase(test)) {
				return KNOWN_ATTRIBUTES[i];
			}
		}
		return test;
	}
}
