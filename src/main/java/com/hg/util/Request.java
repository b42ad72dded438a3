package com.hg.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *<pre>
 *表示数据交换请求,为强类型的HashMap
 *对应的工厂模式就是XML
 *xml格式为
 *<request>
 *	<conn></conn>
 *	<cmd></cmd>
 *  <params>
 *  	<param name="" type="">								//-------------string类型-------------
 *			父：string
 * 			子：string
 * 			artts：name，string
 * 			结构：<param name="" type="">string</param>
 * 		</param>
 * 		<param name="" type="">								//-------------row类型-----------
 * 			父：row
 * 			子：field
 * 			attrs：name，type						
 * 			结构：<field name="" type=""></field>
 * 		</param>
 * 		<param name="" type="">								//-------------rowset类型------------
 * 			父：rowset
 * 			子：fields，rows
 * 			attrs：无
 * 			fields子：field
 * 			attrs：name，type
 * 			rows子：row
 * 			attrs：无
 * 			row子：field
 * 			attrs：name（值）
 * 			结构：<fields><field name="" type=""></field></fields>
 * 				<rows><row><field name=""></field></row></rows>
 *		</param>
 *	</params>
 *<request/>
 *</pre>
 */
public class Request extends BaseResult {

public String conn = "";
public String cmd = "";

public Request() {
		super();
}

/**
 * The text is parsed twice: here for conn and cmd, then in fromXml for params. A missing conn or
 * cmd element throws NullPointerException.
 */
public Request(String data) throws HgException {
	super();
	try {
		Document doc = DocumentHelper.parseText(data);
		Element reqEl = doc.getRootElement();
		conn = reqEl.element("conn").getText();
		cmd = reqEl.element("cmd").getText();
		fromXml(data);
    }catch(DocumentException e){
    	// The parse error is not attached as the cause here, unlike in fromXml.
    	throw new HgException("XML文本格式错误");
    }
}

/**
 * 所有属性及参数部署为XML
 */
public String toXml() throws HgException {
	Document doc = DocumentHelper.createDocument();
	Element reqEl = DocumentHelper.createElement("request");
	doc.add(reqEl);
	Element conEl = DocumentHelper.createElement("conn");
	conEl.setText(conn);
	reqEl.add(conEl);
	Element cmdEl = DocumentHelper.createElement("cmd");
	cmdEl.setText(cmd);
	reqEl.add(cmdEl);
	Element paramsEl = buildElement();//创建参数结构
	reqEl.add(paramsEl);
	return doc.asXML();
}

}
