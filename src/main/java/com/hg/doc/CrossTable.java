/*
 * Expands a cross-tab template into a laid-out element. expand hands the refreshed row set and the
 * top, left and stat expressions to FuncCross, then walks the returned grid row by row. Header
 * rows become top group and top summary boxes, and later rows become left group, left summary and
 * value boxes. Each box is resolved from a prototype child found by id and given absolute
 * left/top. Before every resolve, currentRow, currentCol and currentGroupValue are set so that
 * getFieldValue knows which grid cell or group value the box stands for.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.sql.func.FuncCross;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 交叉表
 */
public class CrossTable extends DocData {

	//left group items, displayed at left side
	public String leftGroupItems;
	//top group items, displayed at top side
	public String topGroupItems;
	//stat value displayed at the cross of group values
	public String statItems;
	
	//from rowset, row group field items
	private String[] yItems;
	//from rowset, col group field items
	private String[] xItems;
	//current grouping item value, applied when getFieldValue with a blank name
	private String currentGroupValue="";
	//current row number for calculating cell value fo grouping charts
	private int currentRow = 0;
	//current col number for calculating cell value fo grouping charts
	private int currentCol = 0;

	public CrossTable(XDoc doc,HashMap prop){
		super(doc,prop);
	}

	public CrossTable(XDoc doc){
		super(doc);
	}
	
	/**
	 * Empty strings rather than null, since expand calls length() on statItems and hands the other
	 * two to FuncCross.
	 */
	protected void initDefaults(){
		super.initDefaults();
		typeName = "cross";
		leftGroupItems = "";
		topGroupItems = "";
		statItems = "";
	}
	
	/**
	 * With duplicate ids the later child wins; children that are not DocElement are left out.
	 */
	private HashMap indexBoxes(){
		HashMap map = new HashMap();
		for(int i=0; i<children.size(); i++){
			ElementLayout u = (ElementLayout)children.get(i);
			if(u instanceof DocElement) map.put(u.id, u);
		}
		return map;
	}

	/**
	 * Returns the prototype with this id, or builds a centred 40 by 20 box showing defaultText or,
	 * when that is null, a text expression built around the table's id; a built box is not stored
	 * in map.
	 */
	public static DocElement getOrCreateBox(HashMap map, String id, CrossTable crossTable, String defaultText) {
		DocElement docBox = (DocElement)map.get(id);
		if(docBox==null){
			docBox = new DocElement(crossTable.document);
			docBox.putAttribute("width", String.valueOf(40));
			docBox.putAttribute("height", String.valueOf(20));
			if(defaultText!=null) DocElement.setText(docBox, defaultText);
			else DocElement.setText(docBox, new StringBuffer("{%v('").append(crossTable.id).append("')%}").toString());
			docBox.align="center";
			((TextParagraph)docBox.children.get(0)).align = "center";
		}
		return docBox;
	}

	public ElementLayout expand(Session session)	throws HgException {
		FuncCross funcCross = new FuncCross();
		HashMap inputs = new HashMap();
		inputs.put("pRowSet", this.refreshRowSet(session));
		inputs.put("xExpStr", this.topGroupItems);
		inputs.put("yExpStr", this.leftGroupItems);
		inputs.put("valExpStr", (this.statItems.length()==0?"count()":this.statItems));
		cachedRows = (RowSet)funcCross.calculate(inputs);
		yItems = funcCross.yItems;
		xItems = funcCross.xItems;
		HashMap map = indexBoxes();
		//create display components from prototype
		DocElement ltBox = getOrCreateBox(map, "lt", this, null);//left top
		DocElement[] lgBoxs = new DocElement[funcCross.yItems.length];//left groups
		DocElement[] lsBoxs = new DocElement[funcCross.yItems.length];//left summary
		for(int i=0; i<lgBoxs.length; i++){
			lgBoxs[i] = getOrCreateBox(map, new StringBuffer("lg").append(i+1).toString(), this, null);
			// The number after each prefix is a one-based group level; level 1 summaries default
			// to the total label, deeper levels to the subtotal label.
			lsBoxs[i] = getOrCreateBox(map, new StringBuffer("ls").append(i+1).toString(), this, i==0?"合计":"小计");
		}
		DocElement[] tgBoxs = new DocElement[funcCross.xItems.length];//top groups
		DocElement[] tsBoxs = new DocElement[funcCross.xItems.length];//top summary
		for(int i=0; i<tgBoxs.length; i++){
			tgBoxs[i] = getOrCreateBox(map, new StringBuffer("tg").append(i+1).toString(), this, null);
			tsBoxs[i] = getOrCreateBox(map, new StringBuffer("ts").append(i+1).toString(), this, i==0?"合计":"小计");
		}
		DocElement[] dBoxs = new DocElement[funcCross.valItems.length];//values
		for(int i=0; i<dBoxs.length; i++){
			dBoxs[i] = getOrCreateBox(map, new StringBuffer("d").append(i+1).toString(), this, null);
		}
		
		DocElement newCross = new DocElement(TextUtil.getResDoc(session), this.getAttributes());
		this.resolveValues(session, newCross);
		
		//layout group table
		DocElement byBox = (DocElement)ltBox.resolve(session);
		// The corner box is added only when both axes have group items, but its size is always
		// computed, because header and value cells start at byBox.width and top summaries reach
		// down to byBox.height.
		if((yItems.length>0)&&(xItems.length>0)) newCross.children.add(byBox);
		byBox.left = 0; byBox.top = 0; byBox.width = 0;
		for(int i=0; i<lgBoxs.length; i++){
			byBox.width += lgBoxs[i].width;
		}
		byBox.height = 0;
		for(int i=0; i<tgBoxs.length; i++){
			byBox.height += tgBoxs[i].height;
		}

		int xHeight = 0;
		String lastXValue = "";
		int cellWidth = 0;
		for(int i=0; i<dBoxs.length; i++) cellWidth += dBoxs[i].width; 

		//处理连续相同分组的情况
		//记录左侧各分组值的重复次数和上一行的值
		int[] yRepeat = new int[funcCross.yItems.length];//yItems重复的次数
		String[] yLastVal = new String[funcCross.yItems.length];//yItems上一行的值
		for(int i=0; i<yRepeat.length; i++){
			yRepeat[i] = 0;
			yLastVal[i] = "";
		}
		int dTop = 0;
		// Rows before index xItems.length are header rows, one per top group level; the row at
		// exactly xItems.length matches neither branch and produces no boxes; later rows hold left
		// group values followed by value cells.
		for(this.rowIndex=0; this.rowIndex<cachedRows.size(); this.rowIndex++){
			currentRow = rowIndex;//for grouping charts
			Row row = cachedRows.get(rowIndex);
			if(rowIndex<funcCross.xItems.length){//for cols
				int dLeft = byBox.width;

				//处理连续相同分组的情况
				int dRepeat = 0;
				String lastVal = "";//上一个单元格值
				for(int i=funcCross.yItems.length; i<row.fieldSize(); i++){
					currentCol = i;//for chart group
					String thisXValue = row.getString(new StringBuffer("F").append(i+1).toString()); 
					//有值就去布局,值的重复次数+1
					if((lastVal.length()>0)){
						if(!(thisXValue.equals(lastVal))){
							//值变化了，更新上一个单元格的信息，并重置重复次数
							currentGroupValue = lastVal;
							// The run that just ended belongs to the previous column, so
							// currentCol steps back while the box resolves and x item lookups read
							// that run's value.
							this.currentCol--;
							DocElement docBox = (DocElement)tgBoxs[rowIndex].resolve(session);
							this.currentCol++;
							// A run spans dRepeat+1 grid columns, one per value item; e.g. with
							// two value items and dRepeat 3 the width is cellWidth * (3/2 + 1),
							// two blocks. A run is placed only once a different value follows it.
							docBox.width = cellWidth * ((dRepeat / funcCross.valItems.length) + 1);
							docBox.left = dLeft;
							docBox.top = dTop;
							dLeft += docBox.width;
							newCross.children.add(docBox);

							dRepeat = 0;
						}else{
							//重复，值不变，持续累加重复次数
							dRepeat++;
						}					
					}
					
					//空值表示合计列
					if(thisXValue.length()==0){
						//更新上一行的合计
						if(lastVal.length()>0){
							currentGroupValue = "";
							// An empty header value marks a summary column, one cellWidth wide and
							// reaching down through the remaining header rows.
							DocElement docBox = (DocElement)tsBoxs[rowIndex].resolve(session);
							docBox.height = byBox.height - dTop;
							docBox.width = cellWidth;
							docBox.left = dLeft;
							docBox.top = dTop;
							newCross.children.add(docBox);
							
							dRepeat = 0;//清空重复次数
							// Skips the rest of this summary block's columns so one box covers all
							// its value items.
							i += dBoxs.length - 1;//跳开,继续
						}
						dLeft += tsBoxs[rowIndex].width;
						
					}
					lastVal = thisXValue;//没有值就不布局,只更新上一个值
				}
				dTop += tgBoxs[rowIndex].height;
			}else if(rowIndex > funcCross.xItems.length){//for values
				int dLeft = 0;
				for(int i=0; i<funcCross.yItems.length; i++){
					currentCol = i;//for chart group
					String thisYValue = row.getString(new StringBuffer("F").append(i+1).toString()); 
					
					//有值就去布局,值的重复次数+1
					if((yLastVal[i].length()>0)){
						if(!(thisYValue.equals(yLastVal[i]))){
							//值变化了，更新上一个单元格的信息，并重置重复次数
							currentGroupValue = yLastVal[i];
							this.currentRow--;
							DocElement docBox = (DocElement)lgBoxs[i].resolve(session);
							this.currentRow++;
							docBox.height = dBoxs[0].height * (yRepeat[i] + 1);//(单元高度x重复次数)
							docBox.left = dLeft;
							// The finished run covers the rows above the current one, with
							// currentRow stepped back to its last row; e.g. value height 20 and
							// yRepeat 2 give a 60-high box with top dTop - 60.
							docBox.top = dTop - (dBoxs[0].height * (yRepeat[i] + 1));
							newCross.children.add(docBox);

							yRepeat[i] = 0;//清空重复次数
						}else{
							//重复，值不变，持续累加重复次数
							yRepeat[i]++;
						}					
					}
					if((thisYValue.length()==0)&&(yLastVal[i].length()>0)){
						//更新上一行的合计
						currentGroupValue = "";
						DocElement docBox = (DocElement)lsBoxs[i].resolve(session);
						docBox.height = dBoxs[0].height;
						docBox.left = dLeft;
						docBox.top = dTop;
						// A left summary reaches from its own group column to the end of the left
						// header area.
						docBox.width = byBox.width - dLeft;
						newCross.children.add(docBox);

						yRepeat[i] = 0;//清空重复次数
					}
					yLastVal[i] = thisYValue;//没有值也要更新,没有值就不用布局
					
					dLeft += lgBoxs[i].width;
				}
				
				//不管为什么值,计量行和分组行都有单元格
				dLeft = byBox.width;
				for(int i=funcCross.yItems.length; i<row.fieldSize(); i++){
					currentCol = i;//for chart group
					currentGroupValue = row.getString(new StringBuffer("F").append(i+1).toString());
					// currentGroupValue carries the cell's own text; value columns cycle through
					// the d boxes, e.g. with three value items grid column yItems.length+4 uses d2
					// because 4 % 3 is 1.
					DocElement docBox = (DocElement)dBoxs[(i - funcCross.yItems.length) % funcCross.valItems.length].resolve(session);
					docBox.left = dLeft;
					dLeft += docBox.width;
					docBox.top = dTop;
					docBox.height = dBoxs[0].height;
					newCross.children.add(docBox);
				}
				dTop += dBoxs[0].height;
			}
		}
		// From here on getSpecialValue reports n as 0, and item-name lookups fail inside the try
		// and return an empty string.
		cachedRows = null;
		return newCross;
	}

	public void setAttributes(HashMap prop) {
		super.setAttributes(prop);
		leftGroupItems = MapValues.getString(prop, "leftGroupItems", leftGroupItems);
		topGroupItems = MapValues.getString(prop, "topGroupItems", topGroupItems);
		statItems = MapValues.getString(prop, "statItems", statItems);
	}

	public HashMap getAttributes() {
		HashMap params = super.getAttributes();
		params.put("leftGroupItems", leftGroupItems);
		params.put("topGroupItems", topGroupItems);
		params.put("statItems", statItems);
		params.putAll(extraAttributes);
		return params;
	}

	/**
	 * An empty name gives the value set before the current resolve; a y item name reads column i
	 * of currentRow, an x item name reads header row i at currentCol; unknown names or failures
	 * give an empty string.
	 */
	public Object getFieldValue(String field){
		String val = "";
		if(field.length()==0){
			return currentGroupValue;
		}else{
			try{
				for(int i=0; i<yItems.length; i++)
					if(field.equals(yItems[i])) return cachedRows.getCellValue(this.currentRow, i);
				for(int i=0; i<xItems.length; i++)
					if(field.equals(xItems[i])) return cachedRows.getCellValue(i, this.currentCol);
			}catch(Exception ex){ return val; }
		}
		return val;
	}
	
	/**
	 * n is the grid row count as text, i the one-based rowIndex as a Long.
	 */
	protected Object getSpecialValue(String field){
		if(field.equals("n")){
			if(cachedRows!=null) return String.valueOf(cachedRows.size());
			else return "0";
		}
		else if(field.equals("i")) return new Long(this.rowIndex+1);
		else return super.getSpecialValue(field);
	}

	@Override
	public Object clone() {
		return new CrossTable(this.document, this.getAttributes());
	}
}
