/*
 * Holds detached copies of the style attributes of a shape, a paragraph and a text run, taken from
 * whichever element the constructor receives. A shape also yields its first paragraph, and a
 * paragraph its first text run. toElement rebuilds a new element tree for a given document from
 * these copies, and getStyleMap flattens selected attributes into one map.
 */
package com.hg.doc;

import java.util.HashMap;
import java.util.Map;

public class StyleHolder {

    public DocElement shapeNode = null;
    public TextParagraph paraNode = null;
    public TextRun2 textNode = null;
    /**
     * Shape attribute names read by getStyleMap; href is also in textKeys, and when a text run is
     * held its entry, written later, replaces the shape's, even with null.
     */
    private static final String[] shapeKeys = { "color", "weight", "dashStyle", "strokeImg",
        "align", "zPosition", "valign", "visible", "sizeType", "fillColor", "fillColor2",
        "fillImg", "line", "gradual", "bias", "arc", "href", "hatt", "filter", "filterParam",
        "column", "rotate", "srotate", "padding", "layoutFlow" };
    private static final String[] paraKeys = { "lineSpacing", "indent", "heading", "prefix",
        "breakPage" };
    private static final String[] textKeys = { "fontColor", "backColor", "fontName",
        "fontSize", "fontStyle", "href" };

    public StyleHolder(TextParagraph pe) {
        setParaNode(pe);
    }

    /**
     * Keeps the paragraph's attributes as paraNode and the first TextRun2 child's attributes as
     * textNode; without a text-run child textNode keeps its previous value. The paragraph is
     * cloned and then rebuilt from the clone's document and attributes alone.
     */
    private void setParaNode(TextParagraph pe) {
        paraNode = (TextParagraph) pe.cloneFor(pe.document);
        for (int i = 0; i < pe.children.size(); i++) {
            if (pe.children.get(i) instanceof TextRun2) {
                textNode = new TextRun2(pe.document,
                    ((TextRun2) pe.children.get(i)).getAttributes());
                break;
            }
        }
        paraNode = new TextParagraph(paraNode.document, paraNode.getAttributes());
    }

    /**
     * Copies the shape's attributes, then takes paragraph and text style from its first
     * TextParagraph child, if there is one.
     */
    public StyleHolder(ShapeElement se) {
        shapeNode = new DocElement(se.document, se.getAttributes());
        for (int i = 0; i < se.children.size(); i++) {
            if (se.children.get(i) instanceof TextParagraph) {
                setParaNode((TextParagraph) se.children.get(i));
                break;
            }
        }
    }

    public StyleHolder() {

    }

    public StyleHolder(TextRun2 tr) {
        textNode = new TextRun2(tr.document, tr.getAttributes());
    }

    /**
     * Builds a paragraph holding one text run, both tagged with the held text as elementClass, and
     * applies the stored attributes; with a shapeNode the paragraph is wrapped in a new
     * DocElement, which is returned instead.
     */
    public ElementLayout toElement(XDoc doc) {
        TextParagraph body = new TextParagraph(doc);
        body.elementClass = getText();
        TextRun2 child = new TextRun2(doc);
        child.elementClass = getText();
        body.children.add(child);
        if (paraNode != null) {
            body.setAttributes(paraNode.getAttributes());
        }
        if (textNode != null) {
            child.setAttributes(textNode.getAttributes());
        }
        if (shapeNode != null) {
            DocElement parent = new DocElement(doc);
            parent.setAttributes(shapeNode.getAttributes());
            parent.elementClass = getText();
            parent.children.add(body);
            return parent;
        }
        return body;
    }

    public String getText() {
        if (textNode != null) {
            return textNode.text;
        }
        else {
            return "";
        }
    }

    /**
     * Creates a text run for doc only when none is held yet; an existing run keeps its attributes
     * and loses its TEXT extra attribute.
     */
    public void setText(XDoc doc, String text) {
        if (textNode != null) {
            textNode.text = text;
            textNode.extraAttributes.remove("TEXT");
        }
        else {
            textNode = new TextRun2(doc);
            textNode.text = text;
        }
    }

    /**
     * Gives one entry per listed key for each held node, with null for attributes the node lacks.
     * The paragraph's align and the text run's valign are stored as paraAlign and textValign so
     * they do not overwrite the shape's align and valign.
     */
    public Map getStyleMap() {
        Map dbrow = new HashMap();
        if (shapeNode != null) {
            HashMap attMap = shapeNode.getAttributes();
            for (int i = 0; i < shapeKeys.length; i++) {
                dbrow.put(shapeKeys[i], attMap.get(shapeKeys[i]));
            }
        }
        if (paraNode != null) {
            HashMap attMap = paraNode.getAttributes();
            for (int i = 0; i < paraKeys.length; i++) {
                dbrow.put(paraKeys[i], attMap.get(paraKeys[i]));
            }
            dbrow.put("paraAlign", attMap.get("align"));
        }
        if (textNode != null) {
            HashMap attMap = textNode.getAttributes();
            for (int i = 0; i < textKeys.length; i++) {
                dbrow.put(textKeys[i], attMap.get(textKeys[i]));
            }
            dbrow.put("textValign", attMap.get("valign"));
        }
        return dbrow;
    }
}
