/*
 * Reads and writes a result as XML under a "response" root that carries success, errmsg and
 * causemsg attributes. The payload is handled by the BaseResult methods fromXml and buildElement.
 * The constructor copies the three attributes into public fields and then passes the whole text to
 * fromXml. toXml picks the success or the failure form by the success flag.
 */
package com.hg.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML响应
 */
public class XmlResponse extends BaseResult {

   public boolean success=false;
   public String errorMessage;
   public String causeMessage;
   
   public XmlResponse(){
   }
   
	public XmlResponse(String xml) throws HgException {
		try{
			
			SAXReader reader=new SAXReader();
			// external DTDs and entities resolve to empty content
			reader.setEntityResolver(NullEntityResolver.INSTANCE);
			Document doc=reader.read(new StringReader(xml));
			Element root=doc.getRootElement();
			
			// A missing success attribute reads as null, which counts as false.
			success=ValueConverter.toBooleanOrFalse(root.attributeValue("success"));
			errorMessage=root.attributeValue("errmsg");
			causeMessage=root.attributeValue("causemsg");
			
			fromXml(xml);
			
		}
		catch(DocumentException e){
			// Any DocumentException is reported as an HgException with a fixed message.
			throw new HgException("XML文本格式错误");
		}
	}

   public String toXml() throws HgException{
	   if(success) return buildSuccessXml();
	   else return buildFailureXml();
   }
   
   private String buildSuccessXml() throws HgException{
	   
	   Document doc=DocumentHelper.createDocument();
	   Element root=DocumentHelper.createElement("response");
	   doc.add(root);
	   root.addAttribute("success","true");
	   // The success form always writes errmsg and causemsg as empty strings, whatever the fields
	   // hold.
	   root.addAttribute("errmsg","");
	   root.addAttribute("causemsg","");
	   
	   // The payload element comes from buildElement and is placed under the root.
	   Element body=buildElement();
	   root.add(body);
	   
	   return doc.asXML();
   }
   
   public String buildFailureXml() throws HgException{
	   
	   Document doc=DocumentHelper.createDocument();
	   Element root=DocumentHelper.createElement("response");
	   doc.add(root);
	   root.addAttribute("success","false");
	   root.addAttribute("errmsg",errorMessage);
	   root.addAttribute("causemsg",causeMessage);
	   
	   Element body=buildElement();
	   root.add(body);
	   
	   return doc.asXML();

   }
}
