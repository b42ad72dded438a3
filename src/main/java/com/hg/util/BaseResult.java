/*
 * Holds named values of three kinds (strings, Row objects and RowSet objects) in the params map,
 * each wrapped in a NamedValue tagged with Types.VARCHAR, 9000 or 9001. The setters store values
 * and the typed getters cast them back. buildElement turns the whole map into a <params> element,
 * and fromXml clears the map and rebuilds it from such an element found under the root of an XML
 * text, so each value keeps its name and kind through the round trip.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BaseResult {

/**
 * Maps each parameter name to its NamedValue; setting a name again replaces the earlier value,
 * whatever its kind.
 */
public HashMap params;

public BaseResult() {
	params = new HashMap();
}

public void setString(String name, String val) {
	params.put(name, new NamedValue(name, Types.VARCHAR, val));
}

public void setRow(String name, Row row) {
	params.put(name, new NamedValue(name, 9000, row));
}

public void setRowSet(String name, RowSet rowSet) {
	params.put(name, new NamedValue(name, 9001, rowSet));
}

public void remove(String name) {
	params.remove(name);
}

public NamedValue getParam(String name) {
	return (NamedValue) params.get(name);
}

/**
 * Returns "" rather than null for an absent name; a name set by setRow or setRowSet makes the cast
 * throw ClassCastException.
 */
public String getString(String name) {
	NamedValue nv = (NamedValue) params.get(name);
	if (nv != null)
		return (String) nv.value;
	else
		return "";
}

public int getInt(String name) {
	String s = getString(name);
	// An absent name yields "" from getString, so parseInt throws NumberFormatException.
	return Integer.parseInt(s);
}

public Row getRow(String name) {
	NamedValue nv = (NamedValue) params.get(name);
	if (nv != null)
		return (Row) nv.value;
	else
		return null;
}

public RowSet getRowSet(String name) {
	NamedValue nv = (NamedValue) params.get(name);
	if (nv != null)
		return (RowSet) nv.value;
	else
		return null;
}

/**
 * 现有参数部署为XML
 */
 protected Element buildElement() throws HgException {
	// Entries follow HashMap iteration order, not the order of the set calls.
	Element paramsEl = DocumentHelper.createElement("params");
	NamedValue nv;
	Iterator i = params.keySet().iterator();
	while(i.hasNext()) {
		nv = (NamedValue)params.get(i.next());
		Element paramEl = DocumentHelper.createElement("param");
		paramEl.addAttribute("name",nv.name);
		// The tag stored by the setter picks the layout; a string is plain element text, e.g.
		// <param name="a" type="string">x</param>.
		if(nv.length == Types.VARCHAR) {
			paramEl.addAttribute("type","string");
			paramEl.setText((String)nv.value);
		}else if (nv.length == 9000) {
			paramEl.addAttribute("type","row");
			Row row = (Row)nv.value;
			for(int j=0; j<row.fieldSize(); j++) {
				Field field = row.fieldAt(j);
				String name = field.name;
				Element fieldEl = DocumentHelper.createElement("field");
				fieldEl.addAttribute("name",name);
				// The numeric field type is written as a decimal string so fromXml can read it
				// back with Integer.parseInt.
				fieldEl.addAttribute("type",String.valueOf(field.type)); 
				fieldEl.setText(row.getString(field.name));
				paramEl.add(fieldEl);
			}
		}else if (nv.length == 9001) {
			paramEl.addAttribute("type","rowset");
			RowSet rowSet = (RowSet)nv.value;
			// A rowset writes its columns once under <fields>, then each row under <rows> as cells
			// that carry only a name.
			Element fieldsEl = DocumentHelper.createElement("fields");
			paramEl.add(fieldsEl);
			for(int j=0; j<rowSet.fieldSize(); j++){
				Element fieldsElement = DocumentHelper.createElement("field");
				Field field = rowSet.fieldAt(j);
				Element fieldEl = DocumentHelper.createElement("field");
				fieldEl.addAttribute("name",field.name);
				fieldEl.addAttribute("type",String.valueOf(field.type));
				fieldsEl.add(fieldEl);
			}
			Element rowsEl = DocumentHelper.createElement("rows");
			paramEl.add(rowsEl);
			for(int j=0; j<rowSet.size(); j++) {
				Row row = rowSet.get(j);
				Element rowEl = DocumentHelper.createElement("row");
				rowsEl.add(rowEl);
				// Every column gets a cell, in <fields> order, which the positional parsing in
				// fromXml relies on.
				for(int k=0; k<rowSet.fieldSize(); k++) {
					Element cellsElement = DocumentHelper.createElement("field");
					Field field = rowSet.fieldAt(k);
					Element cellEl = DocumentHelper.createElement("field");
					cellEl.addAttribute("name",field.name);
					cellEl.setText(row.getString(field.name,""));
					rowEl.add(cellEl);
				}
			}
		}
		paramsEl.add(paramEl);
	}
	return paramsEl;
}
 
/**
 * XML参数解析到本类对象中
 */
public void fromXml(String xml) throws HgException {
	// Clearing first means parameters absent from the XML are gone afterwards, even if parsing
	// then fails.
	params.clear();
	try {
    	Document doc = DocumentHelper.parseText(xml);
    	Element paramsEl = doc.getRootElement();
    	// <params> must be a direct child of the root, as in the <request> layout; only the first
    	// one is read, and without one the map stays empty.
    	Iterator el = paramsEl.elementIterator("params");
    	NamedValue nv = null;
    	if(el.hasNext()) {
    		Element par = (Element)el.next();
			Iterator el2 = par.elementIterator("param");
    		while(el2.hasNext()) {
    			Element param = (Element)el2.next();
    			if(param.attributeValue("type").equals("string")) {
    				nv = new NamedValue(param.attributeValue("name"),
    							Types.VARCHAR,param.getText());
    			}else if(param.attributeValue("type").equals("row")) {
    				ArrayList<Field> aField = new ArrayList<Field>();
    				HashMap data = new HashMap();
    				Iterator el3 = param.elementIterator("field");
    	    		while(el3.hasNext()) {
    	    			Element rowEl = (Element)el3.next();
    	    			Field f = new Field();
    	    			f.name = rowEl.attributeValue("name");
    	    			f.type = Integer.parseInt(rowEl.attributeValue("type"));
    	    			aField.add(f);
    	    			data.put(f.name,
	    	    				ValueConverter.parseByType(rowEl.getText(),f.type));
    	    		}
    	    		Row r = new Row(aField);
    	    		r.setData(data);
    	    		nv = new NamedValue(param.attributeValue("name"),9000,r);
    			}else if(param.attributeValue("type").equals("rowset")) {
    				ArrayList<Field> aField = new ArrayList<Field>();
    				Iterator e3 = param.element("fields").elementIterator("field");
    				while(e3.hasNext()) {
    					Element f = (Element)e3.next();
    					Field f1 = new Field();
    					f1.name = f.attributeValue("name");
    					f1.type = Integer.parseInt(f.attributeValue("type"));
    	    			aField.add(f1);
    				}
    				RowSet rs = new RowSet(aField);
    				e3 = param.element("rows").elementIterator("row");
    				while(e3.hasNext()) {
    					Element rows = (Element)e3.next();
    					Row r = rs.add();
    					Iterator e5 = rows.elementIterator("field");
    					// td walks aField by position, so the n-th cell of a row is parsed with
    					// the n-th column's type but stored under its own name attribute.
    					int td = 0;
    					while(e5.hasNext()) {
    						Element f2 = (Element)e5.next();
        	    			r.set(f2.attributeValue("name"),
        	    				ValueConverter.parseByType(f2.getText(), aField.get(td++).type));
        				}
    				}
    				nv = new NamedValue(param.attributeValue("name"),9001,rs);
    			}
    			if(nv != null)
    				params.put(nv.name,nv);
    		}
    	}
	}catch(DocumentException e){
		throw new HgException("XML文本格式错误", e);
	}
}

}
