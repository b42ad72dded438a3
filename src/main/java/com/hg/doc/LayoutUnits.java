/*
 * Chart element that keeps the chart attributes, obtains a RowSet and draws it through
 * ChartBuilder, or draws a red notice when the jfreechart library cannot be loaded. Rows come from
 * inline XML held in sql (text starting with <?xml), from the data attribute, or from
 * document.getRowSet using rowset, conn and sql. setAttributes parses inline rows at once and
 * drops the built chart when a drawing attribute arrives, getRowSet loads on demand, and resolve
 * turns query-based elements into copies that carry their rows in data.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.swing.ChartBuilder;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.RowSetFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

public class LayoutUnits extends BlockBox {
	/**
	 * Null when the library is missing; paintForeground checks this before drawing.
	 */
	private ChartBuilder chartBuilder;

	public String rowSetName, connName, sql, title, xLabel, yLabel, chartType, data, legend;
	private String range;
	public RowSet rowSet;

	protected ElementLayout cloneFor(XDoc document) {
		return new LayoutUnits(document, getAttributes());
	}

	public LayoutUnits(XDoc document, HashMap attributes) {
		super(document, attributes);
	}

	public LayoutUnits(XDoc document) {
		super(document);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "chart";
		data = "";
		xLabel = "";
		yLabel = "";
		legend = "";
		chartType = "bar";
		range = "";
		if (FeatureCheck.loadLibrary("jfreechart")) {
			chartBuilder = new ChartBuilder();
		}
	}

	/**
	 * reads the attributes and tries parsing the RowSet from xml sql or data
	 */
	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);
		rowSetName = MapValues.getString(attributes, "rowset", rowSetName);
		connName = MapValues.getString(attributes, "conn", connName);
		sql = MapValues.getString(attributes, "sql", sql);
		if (sql != null && sql.startsWith("<?xml")) {
			try {
				// A parse failure is ignored and leaves rowSet as it was.
				rowSet = RowSetFormatter.parseRowSet(sql);
			}
			catch (Exception e) {
			}
		}

		data = MapValues.getString(attributes, "data", data);
		// Parsed after sql, so when both hold rows in one call, the rows from data replace those
		// from sql; an empty data value keeps them.
		if (attributes.containsKey("data") && data.length() > 0) {
			try {
				rowSet = RowSetFormatter.parseRowSet(data);
			}
			catch (Exception e) {
			}
		}

		title = MapValues.getString(attributes, "title", title);
		xLabel = MapValues.getString(attributes, "labelX", xLabel);
		yLabel = MapValues.getString(attributes, "labelY", yLabel);
		legend = MapValues.getString(attributes, "legend", legend);
		chartType = MapValues.getString(attributes, "type", chartType);
		range = MapValues.getString(attributes, "range", range);
		// reset the drawn chart when a drawing attribute is given
		String[] changedKeys = {"data", "title", "labelX", "labelY", "legend", "type", "range"};
		// sql, conn and rowset are not in this list, so changing only the query keeps the drawn
		// chart; one matching key is enough, hence the break.
		for (int i = 0; i < changedKeys.length; i++) {
			if (attributes.containsKey(changedKeys[i])) {
				if (chartBuilder != null)
					chartBuilder.chart = null;
				break;
			}
		}
	}

	public HashMap getAttributes() {
		HashMap attribs = super.getAttributes();
		attribs.put("conn", connName);
		attribs.put("sql", sql);
		attribs.put("rowset", rowSetName);
		attribs.put("data", data);
		attribs.put("title", title);
		attribs.put("type", chartType);
		attribs.put("labelX", xLabel);
		attribs.put("labelY", yLabel);
		attribs.put("legend", legend);
		attribs.put("range", range);
		// Extra attributes go in last, so one with the same name as a chart attribute replaces it.
		attribs.putAll(extraAttributes);
		return attribs;
	}

	/**
	 * @return rowSet, reloaded when refresh is set or none is loaded yet
	 * @throws HgException
	 */
	public RowSet getRowSet(Session session, boolean refresh) throws HgException {
		if (refresh || rowSet == null) {
			if (sql != null && sql.startsWith("<?xml")) {
				try {
					rowSet = RowSetFormatter.parseRowSet(sql);
				}
				catch (Exception e) {
					// Here bad inline XML yields an empty RowSet rather than keeping the old one.
					rowSet = new RowSet();
				}
			}
			else {
				// Named or SQL rows are looked up by the document, which receives the refresh flag
				// as well.
				rowSet = document.getRowSet(session, rowSetName, connName, sql, refresh);
			}
		}
		return rowSet;
	}

	/** conveniently refreshing version of getRowSet */
	public RowSet getRowSet(Session session) throws HgException {
		return getRowSet(session, true);
	}

	/** in the resolved copy, sql is replaced by data */
	public ElementLayout resolve(Session session) throws HgException {
		LayoutUnits copy = (LayoutUnits) super.resolve(session);
		// Only elements tied to a query or a named row set are rewritten; the copy gets freshly
		// loaded rows as data and loses sql, conn and rowset, so later reads of the copy parse
		// data instead.
		if ((sql != null && sql.length() > 0) || (rowSetName != null && rowSetName.length() > 0)) {
			copy.data = RowSetFormatter.formatRowSet(getRowSet(session), false);
			copy.sql = "";
			copy.connName = "";
			copy.rowSetName = "";
		}
		return copy;
	}

	protected void paintForeground(Graphics2D g, Shape clip) {
		if (sql != null && sql.startsWith("<?xml")) {
			if (rowSet == null) {
				try {
					rowSet = RowSetFormatter.parseRowSet(sql);
				}
				catch (Exception e) {
				}
			}
		}
		// data is tried only when sql gave no rows, the reverse of setAttributes, where data wins.
		if (data.length() > 0 && rowSet == null) {
			try {
				rowSet = RowSetFormatter.parseRowSet(data);
			}
			catch (Exception e) {
			}
		}
		// The drawing area excludes the margin on both sides: width 300 with margin 10 gives 280.
		if (chartBuilder != null) 
			chartBuilder.drawChart(document, g, rowSet, href, toolTip, title, chartType, xLabel, yLabel, legend,
					range, width - margin * 2, height - margin * 2);
		else {
			g.setColor(Color.red);
			g.drawString("找不到程序库:jfreechart.jar", 10, 20);
		}
	}

	public Object clone() {
		// rowSet itself is not handed over; the copy has to obtain its rows from its own
		// attributes.
		return new LayoutUnits(document, getAttributes());
	}
}
