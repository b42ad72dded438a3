/*
 * Editable combo box filled with every charset name the JVM reports through
 * Charset.availableCharsets, then set to an empty entry so no charset starts chosen.
 */
package com.hg.swing;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

/**
  字符集设置下拉框
*/
public class CharsetComboBox extends ChoiceBox {
  public CharsetComboBox() {
    this.setEditable(true);
    this.setToolTipText("字符集");
    Map charsets = java.nio.charset.Charset.availableCharsets();
    for(Iterator iter = charsets.keySet().iterator();iter.hasNext();){
      String charset = charsets.get(iter.next()).toString();
      this.addItem(charset);
    }
    this.setSelectedItem("");
  }
}
