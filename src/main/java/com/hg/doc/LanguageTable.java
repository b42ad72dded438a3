/*
 * Keeps label translations keyed first by language name and then by source text. The shared
 * instance is loaded once when the class initializes. The XML constructor reads every "language"
 * element and the from/to attributes of its child elements. writeTo emits the same structure, and
 * save writes the shared instance back to the configured file. If loading fails, the error is
 * logged and an empty table is installed, so translate returns null instead of throwing.
 */
package com.hg.doc;

import com.hg.util.FilePath;
import com.hg.util.HgConfig;
import com.hg.util.HgException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * <p>Title: 语言表</p>
 */

public class LanguageTable {
  /**
   * Language name mapped to a HashMap of source text to translated text.
   */
  public HashMap languages;
  public static LanguageTable instance;

  static {
    load();
  }

  public LanguageTable(Element e) {
    List l = e.selectNodes("language");
    languages = new HashMap();
    for (int i = 0; i < l.size(); i++) {
      HashMap langMap = new HashMap();
      Element langEnt = (Element) l.get(i);
      // A repeated language name replaces the earlier map. A repeated "from" value keeps the last
      // "to".
      languages.put(langEnt.attributeValue("name"), langMap);

      // Every child element is read as an entry whatever its tag name, although writeTo always
      // names them "string".
      List v = langEnt.elements();
      Element data;
      for (int j = 0; j < v.size(); j++) {
	data = (Element) v.get(j);
	langMap.put(data.attributeValue("from"),
		    data.attributeValue("to"));
      }
    }
  }

  public LanguageTable(HashMap languages) {
    this.languages = languages;
  }

  public LanguageTable() {
    this(new HashMap());
  }

  /**
   * Copies the outer map and each inner map one level deep. The key and value strings themselves
   * are shared between the copies.
   */
  public Object clone() {
    HashMap hm = new HashMap();
    for (String key: (Set<String>) languages.keySet()) {
      hm.put(key, ((HashMap)languages.get(key)).clone());
    }
    return new LanguageTable(hm);
  }

  /**
   * Returns null when either the language or the label is absent, so callers supply their own
   * fallback text.
   */
  public String translate(String lang, String label) {
    String r = null;
    Map langMap = (Map)languages.get(lang);
    if (langMap != null) {
      r = (String)langMap.get(label);
    }

    return r;
  }

  public static void load() {
    try {
      SAXReader reader = new SAXReader();
      // 禁止解析外部实体
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = reader.read(HgConfig.getConfIn("doc.language", "docLanguage.xml"));
      instance = new LanguageTable(doc.getRootElement());
    }
    catch (Exception exp) {
      // The fallback keeps instance non-null after class initialization, even when the file is
      // missing or malformed.
      instance = new LanguageTable();
      com.hg.util.Log.error(
	  new StringBuffer("初始化公共语言库错误:").
	      append(exp.getMessage()).toString());
    }
  }

  public void writeTo(Element elm) {
    for (String language: (Set<String>) languages.keySet()) {
      HashMap langMap = (HashMap)languages.get(language);
      Element langEnt;
      langEnt = elm.addElement("language");
      langEnt.addAttribute("name", language);

      for (String from: (Set<String>) langMap.keySet()) {
	Element element = langEnt.addElement("string");
	element.addAttribute("from", from);
	element.addAttribute("to", (String)langMap.get(from));
      }
    }
  }

  /**
   * 保存公共语言表
   *
   * @throws HgException
   */
  public static void save() throws HgException {
    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement("DocLanguage");
    // Only the static instance is saved. A cloned table is written only if it has been assigned to
    // instance first.
    instance.writeTo(root);
    OutputFormat format = OutputFormat.createPrettyPrint();
    format.setTrimText(false);

    try {
      XMLWriter writer = new XMLWriter(
	  new FilePath(HgConfig.getConf("doc.language", "docLanguage.xml")).getOutputStream(),
	  format);
      writer.write(doc);
      writer.flush();
      writer.close();
    }
    catch (Exception ex) {
      throw new HgException("保存公共语言库错误", ex);
    }
  }
  
}
