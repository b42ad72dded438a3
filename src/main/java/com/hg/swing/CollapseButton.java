/*
 * Button that toggles visibility of sibling form components whose names match the given names,
 * along with their labels named "label__" plus the name. The first click hides them and switches
 * to the "down" icon; the next click shows them again.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
* 隐藏表单上的多个字段
 */
public class CollapseButton extends JButton {
  private String[] names;
  private boolean expanded=false;
	public CollapseButton(String label, String[] names) {
    super(label, Resource.getIcon("up"));
    this.names=names;
    this.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        toggle();
      }
    });
  }
  private void toggle() {
    //toggle upper and down image
    this.setIcon(Resource.getIcon(expanded ? "up":"down"));
    // Siblings come from the parent container, so the button must share a panel with the fields
    // before it is clicked.
    Component[] old=this.getParent().getComponents();
    for (int i=0; i < old.length ; i++ )
      for (int j=0; j < names.length ; j++ ){
        if (old[i].getName()!=null&&(old[i].getName().equals(names[j]) || old[i].getName().equals("label__"+names[j])))
          old[i].setVisible(expanded);
      }
    expanded=!expanded;
  }
}
