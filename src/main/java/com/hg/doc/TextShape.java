/*
 * A document element whose text field holds markup that is turned into child elements, read as
 * HTML when language is "html" in any case and otherwise as xdoc XML wrapped in a body element.
 * resolve parses the text into the children of the object super.resolve returns and then empties
 * its text. paintContent parses it again at every paint into a temporary DocElement, leaving this
 * shape unchanged. Parse errors are ignored in both, leaving only the content already present. The
 * three fields travel through the attribute map, which clone and cloneFor use to copy the shape.
 */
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
    /**
     * Markup to parse into children; when empty the shape paints through the superclass as usual.
     */
    public String text;
    /**
     * "html" in any case selects the HTML parser; any other value selects xdoc XML.
     */
    public String language;
    public String tarType;
    
    protected ElementLayout cloneFor(XDoc ownerDoc) {
        return new TextShape(ownerDoc, this.getAttributes());
    }
    
    public TextShape(XDoc ownerDoc, HashMap map) {
        super(ownerDoc, map);
    }
    
    protected void initDefaults() {
        super.initDefaults();
        typeName = "textbox";
        // 默认为左对齐
        align = "ml";// MIDDLE_LEFT;
        this.tarType = "rect";
        this.text = "";
        this.language = "xdoc";
    }
    
    public TextShape(XDoc ownerDoc) {
        super(ownerDoc);
    }
    
    public void setAttributes(HashMap map) {
        super.setAttributes(map);
        this.text = MapValues.getString(map, "text", this.text);
        this.language = MapValues.getString(map, "language", this.language);
        this.tarType = MapValues.getString(map, "tarType", this.tarType);
    }
    
    public HashMap getAttributes() {
        HashMap map = super.getAttributes();
        map.put("text", this.text);
        map.put("language", this.language);
        map.put("tarType", this.tarType);
        
        // extraAttributes go in last and override any key set above, including text, language and
        // tarType.
        map.putAll(this.extraAttributes);
        
        return map;
    }
    
    public Object clone() {
        return new TextShape(this.document, this.getAttributes());
    }
    
    public ElementLayout resolve(Session session) throws HgException {
        // The object returned by super.resolve is cast back and is the one changed below.
        TextShape html = (TextShape) super.resolve(session);
        // 内容赋值为空，只保留份式
        if (html.text.length() > 0) {
            // A single paragraph holding one empty run counts as no content, so it is removed
            // rather than left ahead of the parsed elements.
            if (html.children.size() == 1 && html.children.get(0) instanceof TextParagraph && ((TextParagraph) html.children.get(0)).children.size() == 1
                    && ((TextParagraph) html.children.get(0)).children.get(0) instanceof TextRun2
                    && ((TextRun2) ((TextParagraph) html.children.get(0)).children.get(0)).text.length() == 0)
                html.children.clear();
            if (html.language.equalsIgnoreCase("html")) {
                try {
                    // Paragraphs are added before free shapes, so parsed shapes follow all parsed
                    // paragraphs in children.
                    XDoc newDoc = HtmlDocParser.parse(new StringReader(html.text));
                    html.children.addAll(newDoc.paraList);
                    html.children.addAll(newDoc.shapeList);
                } catch (Exception ex) {
                } // 忽略html格式错误
            } else {// xdoc语言
                try {
                    // Wrapping in a body element lets a fragment with several top-level elements
                    // parse as one XML document; only the body's children are kept.
                    html.children.addAll(XmlReader.parseBody(html.document,
                            DocumentHelper.parseText("<body>" + html.text + "</body>").getRootElement()).children);
                } catch (Exception ex) {
                } // 忽略xdoc格式错误
            }
            
            // With text emptied, painting the resolved shape goes to super.paintContent and no
            // longer parses.
            html.text = "";
        }
        html.updateSize();
        return html;
    }
    
    protected void paintContent(Graphics2D g2) {
        if (this.text.length() > 0) {
            // Draws through a temporary element so this shape's children is not changed at each
            // paint; parsing runs on every draw.
            DocElement html = new DocElement(this.document, this.getAttributes());
            
            // 保留非空的原有内容
            if (!(this.children.size() == 1 && this.children.get(0) instanceof TextParagraph && ((TextParagraph) this.children.get(0)).children.size() == 1 && ((TextParagraph) this.children
                    .get(0)).children.get(0) instanceof TextRun2 && ((TextRun2) ((TextParagraph) this.children.get(0)).children.get(0)).text.length() == 0))
                html.children.addAll(this.children);
            
            if (this.language.equalsIgnoreCase("html")) {
                try {
                    XDoc newDoc = HtmlDocParser.parse(new StringReader(this.text));
                    html.children.addAll(newDoc.paraList);
                    html.children.addAll(newDoc.shapeList);
                } catch (Exception ex) {
                } // 忽略html格式错误
            } else {// xdoc语言
                try {
                    html.children.addAll(XmlReader.parseBody(this.document,
                            DocumentHelper.parseText("<body>" + this.text + "</body>").getRootElement()).children);
                } catch (Exception ex) {
                } // 忽略xdoc格式错误
            }
            
            // The temporary element does the drawing, so the parsed content never enters this
            // shape's children.
            html.paintContent(g2);
        } else
            super.paintContent(g2);
    }
}
