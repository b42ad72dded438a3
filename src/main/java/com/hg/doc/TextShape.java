package com.hg.doc;

import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.DocumentHelper;

/**
 * Html子模块
 */
public class TextShape extends DocElement {
    public String text;
    public String language;
    public String tarType;
    
    protected ElementLayout createInstance(XDoc ownerDoc) {
        // Copies through the property map, so the new shape gets the same text, language and
        // tarType.
        return new TextShape(ownerDoc, this.saveProperties());
    }
    
    public TextShape(XDoc ownerDoc, HashMap map) {
        super(ownerDoc, map);
    }
    
    protected void initDefaults() {
        super.initDefaults();
        // 默认为左对齐
        align = "ml";// MIDDLE_LEFT;
        this.tarType = "rect";
        this.text = "";
        this.language = "xdoc";
    }
    
    public TextShape(XDoc ownerDoc) {
        super(ownerDoc);
    }
    
    public void loadProperties(HashMap map) {
        super.loadProperties(map);
        this.text = MapValues.getString(map, "text", this.text);
        this.language = MapValues.getString(map, "language", this.language);
        this.tarType = MapValues.getString(map, "tarType", this.tarType);
    }
    
    public HashMap saveProperties() {
        HashMap map = super.saveProperties();
        map.put("text", this.text);
        map.put("language", this.language);
        map.put("tarType", this.tarType);
        
        // extraProps go in last and override any key set above, including text, language and
        // tarType.
        map.putAll(this.extraProps);
        
        return map;
    }
    
    public Object clone() {
        return new TextShape(this.ownerDoc, this.saveProperties());
    }
    
    public ElementLayout resolveText(Session session) throws HgException {
        TextShape html = (TextShape) super.resolveText(session);
        // 内容赋值为空，只保留份式
        if (html.text.length() > 0) {
            if (html.contentList.size() == 1 && html.contentList.get(0) instanceof Paragraph && ((Paragraph) html.contentList.get(0)).runs.size() == 1
                    && ((Paragraph) html.contentList.get(0)).runs.get(0) instanceof TextRun
                    && ((TextRun) ((Paragraph) html.contentList.get(0)).runs.get(0)).text.length() == 0)
                html.contentList.clear();
            // Only "html", in any case, goes through the HTML parser; every other language value
            // is parsed as xdoc body markup.
            if (html.language.equalsIgnoreCase("html")) {
                try {
                    XDoc newDoc = HtmlDocParser.parse(new StringReader(html.text));
                    html.contentList.addAll(newDoc.paraList);
                    html.contentList.addAll(newDoc.shapeList);
                } catch (Exception ex) {
                } // 忽略html格式错误
            } else {// xdoc语言
                try {
                    // The text is wrapped in a body element so fragments with several top-level
                    // elements or bare text parse as one document.
                    html.contentList.addAll(XmlReader.parseBody(html.ownerDoc,
                            DocumentHelper.parseText("<body>" + html.text + "</body>").getRootElement()).contentList);
                } catch (Exception ex) {
                } // 忽略xdoc格式错误
            }
            
            // Text is cleared after merging so a later resolve or draw does not add the same
            // content again.
            html.text = "";
        }
        html.relayout();
        return html;
    }
    
    protected void drawText(Graphics2D g2) {
        if (this.text.length() > 0) {
            // Draws through a temporary element so this shape's contentList is not changed at each
            // paint; parsing runs on every draw.
            DocElement html = new DocElement(this.ownerDoc, this.saveProperties());
            
            // 保留非空的原有内容
            if (!(this.contentList.size() == 1 && this.contentList.get(0) instanceof Paragraph && ((Paragraph) this.contentList.get(0)).runs.size() == 1 && ((Paragraph) this.contentList
                    .get(0)).runs.get(0) instanceof TextRun && ((TextRun) ((Paragraph) this.contentList.get(0)).runs.get(0)).text.length() == 0))
                html.contentList.addAll(this.contentList);
            
            if (this.language.equalsIgnoreCase("html")) {
                try {
                    XDoc newDoc = HtmlDocParser.parse(new StringReader(this.text));
                    html.contentList.addAll(newDoc.paraList);
                    html.contentList.addAll(newDoc.shapeList);
                } catch (Exception ex) {
                } // 忽略html格式错误
            } else {// xdoc语言
                try {
                    html.contentList.addAll(XmlReader.parseBody(this.ownerDoc,
                            DocumentHelper.parseText("<body>" + this.text + "</body>").getRootElement()).contentList);
                } catch (Exception ex) {
                } // 忽略xdoc格式错误
            }
            
            html.drawText(g2);
        } else
            super.drawText(g2);
    }
}
