/*
 * Builds JFreeChart charts from a RowSet and paints them into a Graphics2D, also acting as the URL
 * and tooltip generator for pie, category and XY plots. drawChart copies its settings into the
 * fields, builds the chart once through createChartPanel and the dataset builders, then attaches
 * itself to the plot as generator before drawing. Each generator formats dataset values into the
 * url or tooltip pattern with MessageFormat. After drawing, the area of each chart entity that
 * carries a tooltip or URL is mapped through g2's transform and stored in doc.print. The fields
 * must be set by drawChart before createChartPanel or the generators read them.
 */
package com.hg.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.doc.XDoc;
import com.hg.doc.NamedShape;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.MatrixSeries;
import org.jfree.data.xy.MatrixSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.util.TableOrder;

/**
 * One instance holds one cached chart plus the settings last passed to drawChart, so it serves a
 * single chart element.
 */
public class ChartBuilder implements
				PieURLGenerator, CategoryURLGenerator, XYURLGenerator,
				PieToolTipGenerator, CategoryToolTipGenerator, XYToolTipGenerator{
	/**
	 * MessageFormat pattern for item links; drawChart assigns it, and an empty string turns links
	 * off.
	 */
	private String urlPattern;
	/**
	 * MessageFormat pattern for item tooltips; an empty string turns tooltips off.
	 */
	private String toolTipPattern;
	private String domainLabel = "";
	private String rangeLabel = "";
	/**
	 * "hidden" or "visible" forces the legend off or on; any other value lets createChartPanel
	 * decide.
	 */
	private String legendMode = "";
	/**
	 * Built on the first drawChart call that has a row set, then reused by every later call, even
	 * if the row set or type passed in changes.
	 */
	public JFreeChart chart = null;
	/**
	 * Optional "lower[,upper]" bounds for the range axis of category plots; drawChart calls
	 * length() on it, so it must not be null.
	 */
	private String rangeText;
	public final static String CHART_PIE = "pie";
	public final static String CHART_PIE_3D = "pie3d";
	public final static String CHART_RING = "ring";
	public final static String CHART_BAR = "bar";
	public final static String CHART_BAR_3D = "bar3d";
	public final static String CHART_HBAR = "hbar";
	public final static String CHART_HBAR_3D = "hbar3d";
	public final static String CHART_STACK = "stack";
	public final static String CHART_STACK_3D = "stack3d";
	public final static String CHART_HSTACK = "hstack";
	public final static String CHART_HSTACK_3D = "hstack3d";
	public final static String CHART_LINE = "line";
	public final static String CHART_LINE_3D = "line3d";
	public final static String CHART_AREA = "area";
	public final static String CHART_SCATTER = "scatter";
	public final static String CHART_BUBBLE = "bubble";
	public final static String CHART_GANT = "gant";
	public final static String CHART_METER = "meter";
	
	/**
	 * Pie links use {0} for the section key and {1} for its value, formatted with the
	 * default-locale number format. For example, the pattern "p?k={0}&v={1}" with key A and value
	 * 1234.5 gives "p?k=A&v=1,234.5" in an English locale.
	 */
	public String generateURL(PieDataset pieDataset, Comparable key, int pieIndex) {
		String url = null;
        if (urlPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(urlPattern);
            // All arguments are passed as strings, so the pattern cannot apply number or date
            // formats of its own.
            Object[] args = new String[2];
            args[0] = key.toString();
            args[1] = NumberFormat.getNumberInstance().format(pieDataset.getValue(key));
            url = urlFormat.format(args);
        }
        return url;
	}

	/**
	 * Category links use {0} for the column (category) key, {1} for the row (series) key and {2}
	 * for the formatted value.
	 */
	public String generateURL(CategoryDataset catDataset, int row, int column) {
		String url = null;
        if (urlPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(urlPattern);
            Object[] args = new String[3];
            args[0] = catDataset.getColumnKey(column).toString();
            args[1] = catDataset.getRowKey(row).toString();
            args[2] = NumberFormat.getNumberInstance().format(catDataset.getValue(row, column));
            url = urlFormat.format(args);
        }
        return url;
	}

	/**
	 * XY links use {0} for the formatted x value and {1} for the y value of item column in series
	 * row.
	 */
	public String generateURL(XYDataset catDataset, int row, int column) {
		String url = null;
        if (urlPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(urlPattern);
            Object[] args = new String[2];
            args[0] = NumberFormat.getNumberInstance().format(catDataset.getXValue(row, column));
            args[1] = NumberFormat.getNumberInstance().format(catDataset.getYValue(row, column));
            url = urlFormat.format(args);
        }
        return url;
	}

	/**
	 * Builds pie tooltips with the same arguments as the pie URLs; it returns null when the
	 * pattern is empty, so no tooltip is recorded.
	 */
	public String generateToolTip(PieDataset pieDataset, Comparable key) {
		String url = null;
        if (toolTipPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(toolTipPattern);
            Object[] args = new String[2];
            args[0] = key.toString();
            args[1] = NumberFormat.getNumberInstance().format(pieDataset.getValue(key));
            url = urlFormat.format(args);
        }
        return url;
	}

	/**
	 * Builds category tooltips with {0} category, {1} series and {2} value, like the category
	 * URLs.
	 */
	public String generateToolTip(CategoryDataset catDataset, int row, int column) {
		String url = null;
        if (toolTipPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(toolTipPattern);
            Object[] args = new String[3];
            args[0] = catDataset.getColumnKey(column).toString();
            args[1] = catDataset.getRowKey(row).toString();
            args[2] = NumberFormat.getNumberInstance().format(catDataset.getValue(row, column));
            url = urlFormat.format(args);
        }
        return url;		
	}

	/**
	 * Builds XY tooltips with {0} x and {1} y, like the XY URLs.
	 */
	public String generateToolTip(XYDataset catDataset, int row, int column) {
		String url = null;
        if (toolTipPattern.length() > 0) {
            MessageFormat urlFormat = new MessageFormat(toolTipPattern);
            Object[] args = new String[2];
            args[0] = NumberFormat.getNumberInstance().format(catDataset.getXValue(row, column));
            args[1] = NumberFormat.getNumberInstance().format(catDataset.getYValue(row, column));
            url = urlFormat.format(args);
        }
        return url;		
	}

	public void drawChart(XDoc doc, Graphics2D g2, RowSet rst, String urlPattern, String toolTipPattern, 
			String title, String type, 
			String domainLabel, String rangeLabel, String legendMode, String rangeText, int width, int height){
		// These fields must be set before createChartPanel runs below, because it reads the labels
		// and legend mode from them.
		this.urlPattern = urlPattern;
		this.toolTipPattern = toolTipPattern;
		this.domainLabel = domainLabel;
		this.rangeLabel = rangeLabel;
		this.legendMode = legendMode;
		this.rangeText = rangeText;
		// If createChartPanel throws HgException, the exception is swallowed and chart stays null,
		// so nothing is drawn and the next call tries again.
		if(chart == null && rst != null){
			try {
				chart = ((ChartPanel)createChartPanel(rst, title, type)).getChart();
				// A fully transparent background lets whatever is already painted under the chart
				// area show through.
				chart.setBackgroundPaint(new Color(0,0,0,0));
				chart.setRenderingHints(g2.getRenderingHints());
			} catch (HgException e) {
			}
		}
		if(chart != null){
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			Plot p = chart.getPlot();
			if(p instanceof PiePlot){
				((PiePlot)p).setURLGenerator(this);
				((PiePlot)p).setToolTipGenerator(this);
			}else if(p instanceof PiePlot3D){
				((PiePlot3D)p).setURLGenerator(this);
				((PiePlot3D)p).setToolTipGenerator(this);
			}else if(p instanceof RingPlot){
				((RingPlot)p).setURLGenerator(this);
				((RingPlot)p).setToolTipGenerator(this);
			}else if(p instanceof MultiplePiePlot){
				// A multi-pie chart draws every sub-pie from this template chart, so its
				// generators must be set on the template's PiePlot.
				PiePlot pp = (PiePlot)((MultiplePiePlot)p).getPieChart().getPlot();
				pp.setURLGenerator(this);
				pp.setToolTipGenerator(this);
			}else if(p instanceof CategoryPlot){
				((CategoryPlot)p).getRenderer().setItemURLGenerator(this);
				((CategoryPlot)p).getRenderer().setToolTipGenerator(this);
				// rangeText holds "lower[,upper]" bounds for the range axis
				if (this.rangeText.length() > 0) {
		            // A value of "10,50" gives the axis range 10 to 50, while "10" alone gives 10
		            // to 100; a bound that cannot be converted becomes 0.
		            String[] rArr = this.rangeText.split(",");
		            double lower = ValueConverter.toDoubleOrZero(rArr[0]);
		            double upper = 100;
		            if (rArr.length > 1) upper = ValueConverter.toDoubleOrZero(rArr[1]);
		            ((CategoryPlot)p).getRenderer().getPlot().getRangeAxis().setRange(lower, upper);
		        }
			}else if(p instanceof XYPlot){
				((XYPlot)p).getRenderer().setURLGenerator(this);
				((XYPlot)p).getRenderer().setToolTipGenerator(this);
			}
			// The chart is drawn one pixel larger in each direction than width by height, starting
			// at g2's origin. info collects an entity for each item as it is drawn.
			chart.draw(g2, new Rectangle2D.Double(0,0, width + 1, height + 1), info);
			// Hotspots are only gathered when the document has a print target; doc.print.toolTips
			// and doc.print.links receive them.
			if(doc != null && doc.print != null){
				EntityCollection entities = info.getEntityCollection();
				if(entities != null){
					Iterator iterator = entities.iterator();
					while (iterator.hasNext()) {
						ChartEntity ce = (ChartEntity) iterator.next();
						// The entity area is passed through g2's current transform, so the stored
						// shape sits where the item appeared on the output and not in chart-local
						// coordinates.
						if(ce.getToolTipText() != null && ce.getToolTipText().length() > 0)
							doc.print.toolTips.add(new NamedShape(ce.getToolTipText(), 
									g2.getTransform().createTransformedShape(ce.getArea())));
						if(ce.getURLText() != null && ce.getURLText().length() > 0)
							doc.print.links.add(new NamedShape(ce.getURLText(), 
									g2.getTransform().createTransformedShape(ce.getArea())));
					}
				}
			}
		}
	}
	
	/**
	 * Builds the chart for the given type and wraps it in a ChartPanel; drawChart only keeps the
	 * chart from it. Any type that is not pie, pie3d, ring, bubble, scatter, gant or meter goes to
	 * the category branch, and unknown names give a vertical bar chart.
	 */
	public JPanel createChartPanel(RowSet rowSet, String caption, String type) throws HgException {
		String domain = "";
		String range = "";
		// Axis titles come from the field names: one field names only the range axis; two fields
		// give domain field 0 and range field 1; three or more give domain "f0:f1" and range field
		// 2. For example, fields region, year and sales give the domain "region:year" and the
		// range "sales". A non-empty domainLabel or rangeLabel replaces these titles.
		int fSize = rowSet.fieldSize();
		if (fSize == 1) {
			range = rowSet.fieldAt(0).getShortName();
		}else if(fSize == 2){
			range = rowSet.fieldAt(1).getShortName();
			domain = rowSet.fieldAt(0).getShortName();
		}else if (fSize > 2) {
			range = rowSet.fieldAt(2).getShortName();
			domain = rowSet.fieldAt(0).getShortName() + ":" + rowSet.fieldAt(1).getShortName();
		}
		if(domainLabel.length() > 0) domain = domainLabel;
		if(rangeLabel.length() > 0) range = rangeLabel;
		JFreeChart chart = null;
		if (type.equals(CHART_PIE)) {
			// With three or more fields, rows are grouped into a dataset whose series are field 0
			// values. BY_ROW then draws one pie per field 0 value, with a section for each field 1
			// value.
			if(rowSet.fieldSize() > 2){
				chart = ChartFactory.createMultiplePieChart(caption,
						createCategoryDataset(rowSet, true), TableOrder.BY_ROW, true, true, true);
			}else{
				chart = ChartFactory.createPieChart(caption,
						createPieDataset(rowSet), true, true, true);
			}
			Plot p = chart.getPlot();
			// Section labels read "key=value(percent)", for example "A=30(25.00%)". A multi-pie
			// plot is not a PiePlot, so it keeps its default labels.
			if(p instanceof PiePlot)
				((PiePlot)p).setLabelGenerator(
					new StandardPieSectionLabelGenerator("{0}={1}({2})", 
							NumberFormat.getNumberInstance(), 
							new DecimalFormat("0.00%")));
		}else if(type.equals(CHART_PIE_3D)) {
			if (rowSet.fieldSize() > 2){
				chart = ChartFactory.createMultiplePieChart3D(caption,
						createCategoryDataset(rowSet, true), TableOrder.BY_ROW, true, true, true);
			}else{
				chart = ChartFactory.createPieChart3D(caption,
						createPieDataset(rowSet), true, true, true);
			}
			Plot p = chart.getPlot();
			if(p instanceof PiePlot3D)
				((PiePlot3D)p).setLabelGenerator(
					new StandardPieSectionLabelGenerator("{0}={1}({2})", 
							NumberFormat.getNumberInstance(), 
							new DecimalFormat("0.00%")));
		}else if(type.equals(CHART_RING)) {
			// The ring chart always uses createPieDataset, so with three or more fields the
			// dataset is empty.
			chart = ChartFactory.createRingChart(caption, 
					createPieDataset(rowSet), true, true, true);			
			Plot p = chart.getPlot();
			((PiePlot)p).setLabelGenerator(
				new StandardPieSectionLabelGenerator("{0}={1}({2})", 
						NumberFormat.getNumberInstance(), 
						new DecimalFormat("0.00%")));
		}else if(type.equals(CHART_BUBBLE)){
			// The domain and range titles here are the field-derived names, even though the bubble
			// data uses fields as matrix indices.
			chart = ChartFactory.createBubbleChart(caption, domain, range,
					createBubbleDataset(rowSet), PlotOrientation.VERTICAL, true, true, true);
		}else if(type.equals(CHART_SCATTER)){
			chart = ChartFactory.createScatterPlot(caption, domain, range,
					createXYDataset(rowSet), PlotOrientation.VERTICAL,
					true, true, true);
		}else if(type.equals(CHART_GANT)){
			// With fewer than two fields no Gantt chart is built, and chart stays null.
			if(rowSet.fieldSize() > 1){
				chart = ChartFactory.createGanttChart(caption,
						rowSet.fieldAt(0).getShortName(), rowSet.fieldAt(1).getShortName(), 
						createGanttDataset(rowSet), true, true, true);
				// Range axis 0 of a Gantt plot is its time axis, so the date format applies to the
				// task bars' time scale.
				DateAxis xAxis = (DateAxis)chart.getCategoryPlot().getRangeAxis(0);
				xAxis.setDateFormatOverride(new SimpleDateFormat(DateUtil.DATE_FORMAT));
			}
		}else if(type.equals(CHART_METER)){
			// The meter reads only the first row: field 0 is the value (default 50), fields 1 and
			// 2 are the bounds (defaults 0 and 100), and field 3 is the unit text.
			Row row;
			if(rowSet.size() > 0)
				row = rowSet.get(0); 
			else
				row = new Row(new HashMap());
			DefaultValueDataset dataset = new DefaultValueDataset();
            dataset.setValue(new Integer(ValueConverter.toInt(row.fieldSize() > 0 ? 
            		row.get(0) : "", 50) ));
            MeterPlot meterPlot = new MeterPlot(dataset);
            Range meterRange = null;
            try{
	            meterRange = new Range(ValueConverter.toInt(row.fieldSize() > 1 ? 
	            		row.get(1) : "", 0) ,
				ValueConverter.toInt(row.fieldSize() > 2 ? row.get(2) : "" , 100));
            }catch(Exception e){
            	meterRange = new Range(0, 100);
            }
            meterPlot.setRange(meterRange);
			double up = meterRange.getUpperBound();
			double low = meterRange.getLowerBound();
			// The dial is split into ten equal bands, so 0..100 gives d = 10 and bands [0,10]
			// through [90,100], while 20..70 gives d = 5.
			double d = (up - low)/10;
			for(int i=1;i<=10;i++){
				MeterInterval m = new MeterInterval("", new Range(low + (i - 1)*d, low + i*d));
				meterPlot.addInterval(m);
			}
			meterPlot.setUnits(row.fieldSize() > 3 ? row.get(3).toString() : "");
			chart = new JFreeChart(caption, JFreeChart.DEFAULT_TITLE_FONT, meterPlot, true);
		}else{
			// true puts every value into a single unnamed series
			boolean stack = false;
			if(rowSet.fieldSize() <= 2 && type.indexOf("stack") < 0 && type.indexOf("bar") < 0)
				stack = true;
			CategoryDataset cds = createCategoryDataset(rowSet, stack);
			if(type.equals(CHART_BAR)){
				chart = ChartFactory.createBarChart(caption, domain, range, 
					cds, PlotOrientation.VERTICAL, true, true, true );
			}else if(type.equals(CHART_BAR_3D)){
				chart = ChartFactory.createBarChart3D(caption, domain, range, 
						cds, PlotOrientation.VERTICAL, true, true, true );
			}else if(type.equals(CHART_HBAR)){
				chart = ChartFactory.createBarChart(caption, domain, range, 
						cds, PlotOrientation.HORIZONTAL, true, true, true );
			}else if(type.equals(CHART_HBAR_3D)){
				chart = ChartFactory.createBarChart3D(caption, domain, range, 
						cds, PlotOrientation.HORIZONTAL, true, true, true );
			}else if(type.equals(CHART_STACK)){
				chart = ChartFactory.createStackedBarChart(caption, domain, range, 
						cds, PlotOrientation.VERTICAL, true, true, true );
			}else if(type.equals(CHART_STACK_3D)){
				chart = ChartFactory.createStackedBarChart3D(caption, domain, range, 
						cds, PlotOrientation.VERTICAL, true, true, true );
			}else if(type.equals(CHART_HSTACK)){
				chart = ChartFactory.createStackedBarChart(caption, domain, range, 
						cds, PlotOrientation.HORIZONTAL, true, true, true );
			}else if(type.equals(CHART_HSTACK_3D)){
				chart = ChartFactory.createStackedBarChart3D(caption, domain, range, 
						cds, PlotOrientation.HORIZONTAL, true, true, true );
			}else if(type.equals(CHART_LINE)){
				chart = ChartFactory.createLineChart(caption, domain, range,
						cds, PlotOrientation.VERTICAL, true, true, true);
				CategoryPlot plot = (CategoryPlot)chart.getPlot();
				NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
				// Integer tick units keep the value axis to whole-number steps.
				rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
				// Shapes mark each data point on top of the line.
				renderer.setShapesVisible(true);
			}else if(type.equals(CHART_LINE_3D)){
				chart = ChartFactory.createLineChart3D(caption, domain, range,
						cds, PlotOrientation.VERTICAL, true, true, true);
			}else if(type.equals(CHART_AREA)){
				chart = ChartFactory.createAreaChart(caption, domain, range, 
						cds, PlotOrientation.VERTICAL, true, true, true );
			}else{
				chart = ChartFactory.createBarChart(caption, domain, range, 
					cds, PlotOrientation.VERTICAL, true, true, true );
			}
			// Every chart built in this branch comes from a category factory method, so the cast
			// to CategoryPlot holds.
			CategoryPlot plot = (CategoryPlot)chart.getPlot();
			plot.setDomainGridlinesVisible( true);
			CategoryAxis axis = plot.getDomainAxis();
			// With more than three rows, category labels are turned 45 degrees so that longer
			// lists stay readable.
			if (rowSet.size() > 3) {   
				axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
			}
			CategoryItemRenderer renderer = plot.getRenderer();
			// Each item shows its value as a label.
			renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			renderer.setItemLabelsVisible(true);
		}
		boolean hiddenLegent = false;
		if(legendMode.equals("hidden"))
			hiddenLegent = true;
		else if(!legendMode.equals("visible")){
			// By default the legend is hidden under the same test that sets stack, because a
			// single series "" has no useful legend entry. This also hides it for one- and
			// two-field pies, scatter, bubble, Gantt and meter charts.
			if(rowSet.fieldSize() <= 2 && type.indexOf("stack") < 0 && type.indexOf("bar") < 0)
				hiddenLegent = true;
		}
		if(hiddenLegent)
			chart.removeLegend();
		ChartPanel cp = new ChartPanel(chart);
		// The preferred size only matters when the panel is shown directly; drawChart draws at the
		// size it is given.
		cp.setPreferredSize(new Dimension(400, 300));
		return cp;
	}
	
	/**
	 * Each row becomes one task in a single unnamed series: field 0 is the name, fields 1 and 2
	 * are start and end dates, and field 3 is the completed fraction (default 0). A missing date
	 * field falls back to the current time.
	 */
	private IntervalCategoryDataset createGanttDataset(RowSet rowSet) throws HgException {
		TaskSeries s1 = new TaskSeries("");
		for(int i=0;i<rowSet.size();i++){
			Row row = rowSet.get(i);
			Task t1 = new Task(row.get(0).toString(), 
					ValueConverter.toDate(rowSet.fieldSize() > 1 ? row.get(1).toString() : "", new Date()), 
					ValueConverter.toDate(rowSet.fieldSize() > 2 ? row.get(2).toString() : "", new Date()));
			t1.setPercentComplete(ValueConverter.toDouble(rowSet.fieldSize() > 3 ? 
					row.get(3).toString() : "", 0));
			s1.add(t1);
		}
		final TaskSeriesCollection collection = new TaskSeriesCollection();
		collection.add(s1);
		return collection;
	}
	
	/**
	 * Each row sets one cell of a square matrix whose side is the row count: field 0 is the row
	 * index, field 1 the column index and field 2 the bubble size. For example, with 3 rows, the
	 * row (1,2,5) sets cell [1][2] to 5.
	 */
	private XYZDataset createBubbleDataset(RowSet rowSet){
		MatrixSeriesCollection cols = new MatrixSeriesCollection();
		MatrixSeries series = new MatrixSeries("", rowSet.size(), rowSet.size());
		cols.addSeries(series);
		// Any failure, such as an index outside 0..n-1, stops filling and returns only the cells
		// set so far.
		try {
			for(int i=0;i<rowSet.size();i++){
				series.update(ValueConverter.toIntOrZero(rowSet.getCellValue(i, 0)), 
						ValueConverter.toIntOrZero(rowSet.getCellValue(i, 1)), ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 2)));
			}
		} catch (Exception e) {
			return cols;
		}
		return cols;
	}
	
	private DefaultPieDataset createPieDataset(RowSet rowSet) throws HgException {
		DefaultPieDataset dataset = new DefaultPieDataset();
		int dSize = rowSet.fieldSize();
		// One field gives the keys "1", "2" and so on, by row position. Two fields use field 0 as
		// the key, so a repeated key replaces the earlier value. Any other field count leaves the
		// dataset empty.
		if (dSize == 1) {
			for (int i = 0; i < rowSet.size(); i++) {
				dataset.setValue(String.valueOf(i + 1), 
						ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 0)));
			}
		}else if(dSize == 2){
			for (int i = 0; i < rowSet.size(); i++) {
				dataset.setValue(String.valueOf(rowSet.getCellValue(i, 0)), 
						ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 1)));
			}
		}
		return dataset;
	}

	private CategoryDataset createCategoryDataset(RowSet rowSet, boolean stack) throws HgException {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		int dSize = rowSet.fieldSize();
		// One field uses 1-based row numbers as keys. stack decides whether they become categories
		// of one series "" or separate series in a single "" category.
		if (dSize == 1) {
			for (int i = 0; i < rowSet.size(); i++) {
				if(stack)
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 0)), 
						"", String.valueOf(i + 1));
				else
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 0)), 
							String.valueOf(i + 1) ,"");
			}
		}else if(dSize == 2){
			// Two fields use field 0 as the key and field 1 as the value. A repeated key
			// overwrites the earlier value instead of adding to it.
			for (int i = 0; i < rowSet.size(); i++) {
				if(stack)
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 1)), 
						"", String.valueOf(rowSet.getCellValue(i, 0)));
				else
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 1)), 
							String.valueOf(rowSet.getCellValue(i, 0)), "");
			}
		}else if (dSize > 2) {
			// With three or more fields, stack makes field 0 the series and field 1 the category,
			// as multi-pie charts need. Otherwise the two are swapped, so category charts plot
			// field 1 values as series across field 0 categories.
			for (int i = 0; i < rowSet.size(); i++) {
				if(stack)
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 2)), 
						String.valueOf(rowSet.getCellValue(i, 0)), 
						String.valueOf(rowSet.getCellValue(i, 1)));
				else
					dataset.addValue(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 2)), 
							String.valueOf(rowSet.getCellValue(i, 1)), 
							String.valueOf(rowSet.getCellValue(i, 0)));
			}
		}
		return dataset;
	}

	private XYDataset createXYDataset(RowSet rowSet) throws HgException {
		int fSize = rowSet.fieldSize();
		XYSeriesCollection seriesCol = new XYSeriesCollection();
		// One field plots values against 1-based row numbers, and two fields plot field 0 as x
		// against field 1 as y, each as one unnamed series.
		if(fSize == 1){
			XYSeries xy = new XYSeries("");
			for (int i=0; i<rowSet.size(); i++) {
	        	xy.add(i+1, ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 0)));
	        }
			seriesCol.addSeries(xy);
		}else if(fSize == 2){
			XYSeries xy = new XYSeries("");
	        for (int i=0; i<rowSet.size(); i++) {
	        	xy.add(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 0)), 
	        			ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 1)));
	        }
			seriesCol.addSeries(xy);
		}else{
			XYSeries xy = null;
			String currentTimes = null;
			for(int i=0; i<rowSet.size(); i++ ){
				// With more than two fields, a new series named after field 0 starts whenever that
				// value changes from the previous row. Rows should therefore be sorted by field 0,
				// because a value that returns later starts another series with the same name.
				if(!rowSet.getCellValue(i, 0).toString().equals(currentTimes)){
					currentTimes = rowSet.getCellValue(i, 0).toString();
					xy = new XYSeries(currentTimes);
					seriesCol.addSeries(xy);
				}
				// Fields 1 and 2 give x and y; values that cannot be converted become 0.
				xy.add(ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 1)), 
						ValueConverter.toDoubleOrZero(rowSet.getCellValue(i, 2)));
			}
		}
		return seriesCol;
	}
}
