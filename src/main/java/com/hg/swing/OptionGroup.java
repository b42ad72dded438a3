/*
 * Panel that shows a fixed set of options as a combo box, radio buttons or check boxes, chosen by
 * type. Options come from text with one "key,label" line each. The key is kept as the ChoiceItem
 * key or as the button's component name. setValue and getValue branch on the same type to map
 * between key strings and the current selection.
 */
package com.hg.swing;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
  复选,单选,下拉三合一组件
  <p>text:每行一项,格式为 key,文字</p>
  <p>表单中的key是name,label是文本</p>
*/
public class OptionGroup extends JPanel{
    private int type=TYPE_COMBO;  //radio,checkbox,combo
    private ChoiceBox c;// comboBox;
    private ArrayList c2;
    public static final int TYPE_COMBO=1;
    public static final int TYPE_RADIO=2;
    public static final int TYPE_CHECK=3;
    public OptionGroup(int type,String text){
        this.type=type;
        this.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));//无间距
        // A line without a comma uses its key as the label: "red" shows "red", while "r,Red" shows
        // "Red" with key "r". Text after a second comma is ignored.
        String[] items=text.split("\n");
        // The group makes radio buttons mutually exclusive; it has no effect on the other types.
        ButtonGroup group=new ButtonGroup();
        if (type==TYPE_COMBO){
          c=new ChoiceBox();
          add(c);
        }else
          c2=new ArrayList();
        // For combo type only c is filled; for the other types c2 holds the buttons in text order.
        for (int i=0;i < items.length ;i++ ){
            String[] item=items[i].split(",");
            if (type==TYPE_COMBO)
              c.addItem(new ChoiceItem(item[0],item[item.length > 1? 1:0]));
            else if (type==TYPE_RADIO){
               JRadioButton radio=new JRadioButton(item[item.length > 1? 1:0],false);
              radio.setName(item[0]);
              group.add(radio);
              add(radio);
              c2.add(radio);
            } else  if (type==TYPE_CHECK){
              JCheckBox box=new JCheckBox(item[item.length > 1? 1:0],false);
              box.setName(item[0]);
              add(box);
              c2.add(box);
            }
        }
    }
    public void setValue(String value){
        if(type==TYPE_COMBO){
            // A key with no match leaves the current selection as it is, for both combo and radio.
            for (int i=0;i < c.getItemCount();i++)
               if (((ChoiceItem)c.getItemAt(i)).key.equals(value)){
                    c.setSelectedIndex(i);
                    return;
                }
        }
        else if (type==TYPE_RADIO){
            for (int i=0;i<  c2.size() ;i++ )
                if ( ((JRadioButton) c2.get(i)).getName().equals(value) ){
                    ( (JRadioButton) c2.get(i)).setSelected(true);
                    return;
                }
        }
        else{  //check多选型,以逗号分隔
            // Check type takes comma-separated keys: each box whose key is listed is ticked and
            // every other box is cleared, so "a,c" ticks a and c and unticks b.
            String[] values=value.split(",");
            for (int i=0;i<  c2.size() ;i++ ){
                boolean selected=false;
                for (int j=0;j<  values.length;j++ )
                    if ( ( (JCheckBox) c2.get(i)).getName().equals(values[j]) ){
                        selected=true;
                        break;
                    }
                ( (JCheckBox) c2.get(i)).setSelected(selected);
            }
        }
    }
    public String getValue(){
        if(type==TYPE_COMBO){
            // Requires a selected item and returns its key, not its shown text.
            return ((ChoiceItem)c.getSelectedItem()).key;
        }
        else if (type==TYPE_RADIO){
            // Returns the first selected radio's key, or an empty string when none is selected.
            for (int i=0;i<  c2.size();i++ ){
                if ( ( (JRadioButton) c2.get(i)).isSelected() ){
                    return ( (JRadioButton) c2.get(i)).getName();
                }
            }
            return "";
        }
        else { //JCheckBox
            // Joins the ticked keys with commas in option order, the same format setValue accepts;
            // if nothing is ticked the result is an empty string.
            StringBuffer value=new StringBuffer();
            for (int i=0;i<  c2.size() ;i++ ){
                if ( ( (JCheckBox) c2.get(i)).isSelected() ){
                        if(value.length()>0)value.append(",");
                        value.append(((JCheckBox) c2.get(i)).getName());
              }
            }
            return value.toString();
        }
    }
}
