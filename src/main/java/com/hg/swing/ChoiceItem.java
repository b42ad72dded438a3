/*
 * Key and label pair for choice lists. It displays as its label but compares by key, including
 * against another object's string form, so a plain key string can match an item.
 */
package com.hg.swing;

public class ChoiceItem {
    public String key = "";
    public String label = "";
    
    public ChoiceItem(String key, String label) {
        this.key = key;
        this.label = label;
    }
    
    /**
     * 根据key判断是否相等
     */
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj instanceof ChoiceItem) {
                return key.equals(((ChoiceItem)obj).key);
            } else {
                return key.equals(obj.toString());
            }
        }
        
        return false;
    }
    
    public String toString() {
        return label;
    }
}
