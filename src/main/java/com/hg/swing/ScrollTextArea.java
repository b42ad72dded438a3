/*
 * Scroll pane around a line-wrapping text area that forwards getText and setText to it; a null
 * starting text becomes empty.
 */
package com.hg.swing;

import javax.swing.JScrollPane;

/**
  带滚动条的文本编辑区
*/
public class ScrollTextArea extends JScrollPane 
{
    public TextArea textArea=new TextArea();

    public ScrollTextArea(String text) {
        textArea.setLineWrap(true);
        textArea.setText((text != null) ? text:"");
        this.setViewportView(textArea);
    }
    
    public ScrollTextArea() {
        this("");
    }

    public String getText(){
        return textArea.getText();
    }
     public void setText(String text){
            textArea.setText(text);
        }
}
