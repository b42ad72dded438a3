/*
 * Keeps a list of style elements, one of them current, whose children define named styles.
 * rebuildStyleMap turns those children into a map from style name to attribute map, and getStyle
 * builds it lazily. Each time a current style is set, the old map is compared with the rebuilt
 * one. Every style whose attributes changed is then re-applied across the document's shapes,
 * paragraphs and back and front rectangles, keeping any attribute an element had set differently
 * from the old style.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class StyleSheet {

	private XDoc doc;
	public ArrayList items = new ArrayList();
	public ElementLayout current;
	
	private HashMap styleMap;

	public StyleSheet(XDoc doc) {
		this.doc = doc; 
	}
	
	/**
	 * Linear search that returns the first element whose id equals the name, or null.
	 */
	public ElementLayout findByName(String name) {
		ElementLayout style = null;
		for (int i = 0; i < items.size(); i++) {
			style = (ElementLayout) items.get(i);
			if (style.id.equals(name)) {
				break;
			}
			style = null;
		}
		return style;
	}
	
	/**
	 * The copy is appended and made current; if copying throws, nothing is added and the current
	 * style is unchanged.
	 */
	public void copyElement(String oldId, String newId) {
		ElementLayout style = findByName(oldId);
		if (style != null) {
			try {
				ElementLayout style2 = ElementLayout.copyTree(style.document, style);
				style2.id = newId;
				items.add(style2);
				select(style2.id);
			} catch (HgException hex) {
				
			}
			
		}
	}
	
	public void removeElement(String id) {
		ElementLayout style = findByName(id);
		if (style != null) {
			items.remove(style);
			// When the removed element was current, the first remaining one is selected; if none
			// remain, current stays null.
			if (current == style) {
				current = null;
			}
			if (items.size() > 0) {
				select(((ElementLayout) items.get(0)).id);
			}
		}
	}
	
	public void select(String id)  {
		ElementLayout style = findByName(id);
		if (style != null) {
			current = style;
			// current already equals style here, so setCurrent only rebuilds the map and
			// re-applies changed styles.
			setCurrent(current);
		}
	}
	
	public void setCurrent(ElementLayout style) {
		
		// An empty sheet adopts the given element as its first item, with an empty id.
		if (items.size() == 0) {
			style.id = "";
			items.add(style);
		}
		if (current == null) {
			current = style;
		} else if (current != style){
			//copy children
			current.children.clear();
			// The current element keeps its identity but takes the given element's children, so
			// the styles it defines are replaced.
			current.children.addAll(style.children);
		}
		HashMap styleMap2 = styleMap;
		rebuildStyleMap();
		
		if (styleMap2 == null || styleMap2.size() == 0) {
			return;
		}
		HashMap changedStyles = new HashMap();
		// A style missing from the rebuilt map compares unequal to null and counts as changed,
		// though applyStyle then skips it.
		for (String key : (Set<String>) styleMap2.keySet()) { 
			HashMap styleMap1 = (HashMap) styleMap2.get(key);
			HashMap styleMap12 = (HashMap) styleMap.get(key);
			
			if (!styleMap1.equals(styleMap12)) {
				changedStyles.put(key, styleMap1);
			}
		}
		if (changedStyles.size() > 0) {
			
			for (int i = 0; i < doc.shapeList.size(); i++) {
				applyStyle((ElementLayout) doc.shapeList.get(i), changedStyles, styleMap);
			}
			for (int i = 0; i < doc.paraList.size(); i++) {
				applyStyle((ElementLayout) doc.paraList.get(i), changedStyles, styleMap);
			}
			applyStyle(doc.backRect, changedStyles, styleMap);
			applyStyle(doc.frontRect, changedStyles, styleMap);
		}
	}
	
	private static void applyStyle(ElementLayout element, HashMap changedStyles, HashMap styleMap) {
		
		String className = (String) element.getAttribute("class");
		// Elements without a class follow the "normal" style.
		if (className.length() == 0) {className = "normal"; }
		
		if (className.length() > 0 && changedStyles.containsKey(className) && styleMap.containsKey(className)) {
			
			HashMap attr = element.getAttributes();
			HashMap styleAttr = (HashMap) styleMap.get(className);
			HashMap oldAttr = (HashMap) changedStyles.get(className);
			if (element.typeName.equals("text") || element.typeName.equals("para")) {
				// Text and para elements store alignment as align and valign, so the old style's
				// paraAlign and textValign are copied under those names before comparing; the
				// clone leaves the shared old map unchanged.
				oldAttr = (HashMap) oldAttr.clone();
				oldAttr.put("align", oldAttr.get("paraAlign"));
				oldAttr.put("valign", oldAttr.get("textValign"));
			}
			HashMap elementModifiedAttr = new HashMap();
			// Attributes that differ from the old style count as local overrides: if a style's
			// color changes from red to blue, an element still red turns blue, while one set to
			// green stays green.
			for (String key : (Set<String>) attr.keySet()) { 
				if (attr.get(key) != null && !attr.get(key).equals(oldAttr.get(key))) {
					elementModifiedAttr.put(key, attr.get(key));
				}
			}
			
			HashMap finalAttr =  new HashMap();
			finalAttr.putAll(styleAttr);
			if (element.typeName.equals("para")) {
				finalAttr.put("align", styleAttr.get("paraAlign"));
			}else if (element.typeName.equals("text")) {
				finalAttr.put("valign", styleAttr.get("textValign"));
			}
			// Overrides go in last so they win over the new style.
			finalAttr.putAll(elementModifiedAttr);
			element.setAttributes(finalAttr);
		}
		// Children are visited whether or not this element's own class changed.
		if (element.children.size() > 0) {
			for (int i = 0; i < element.children.size(); i++) {
				applyStyle((ElementLayout) element.children.get(i), changedStyles, styleMap);
			}
		}
	}
	
	private void rebuildStyleMap() 
	{
		if (current != null) {
			styleMap = new HashMap();
			ElementLayout selected;
			for (int i = 0; i < current.children.size(); i++) {
				selected = (ElementLayout) current.children.get(i);
				
				if (selected instanceof ShapeElement) {
					StyleHolder styleHolder = new StyleHolder((ShapeElement) selected);
					styleMap.put(styleHolder.getText(), styleHolder.getStyleMap());
				} else if (selected instanceof TextParagraph) {
					TextParagraph para = (TextParagraph) selected;
					StyleHolder styleHolder = new StyleHolder(para);
					styleMap.put(styleHolder.getText(), styleHolder.getStyleMap());
					
					// Runs are taken from the second child on, so the first child is not
					// registered as a style of its own; a later entry with the same name replaces
					// an earlier one.
					for (int j = 1; j < para.children.size(); j++) {
						if (para.children.get(j) instanceof TextRun2) {
							styleHolder = new StyleHolder((TextRun2) para.children.get(j));
							styleMap.put(styleHolder.getText(), styleHolder.getStyleMap());
						}
					}
				}
			}
		}
	}
	
	public HashMap getStyle(String name) {
		if (styleMap == null) {
			//refresh style map
			rebuildStyleMap();
		}
		// Returns null when there is no current element to build the map from.
		return (styleMap != null)? (HashMap) styleMap.get(name) : null;
	}
	
}
