package com.hg.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

final class ElementPropertyPanel$7 extends JPanel
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$7(ElementPropertyPanel outer)
   {
      this.panel = outer;
   }

   /**
    * On every resize the current type panel keeps its preferred height but gets zero preferred
    * width, so its own width stops driving the layout.
    */
   public void setBounds(int x, int y, int width, int height)
   {
      super.setBounds(x, y, width, height);

      if (this.panel.typePanels[this.panel.currentType] != null)
      {
         this.panel.typePanels[this.panel.currentType].setPreferredSize(new Dimension(0, this.panel.typePanels[this.panel.currentType].getPreferredSize().height));
      }
   }
}
