package com.hg.doc;

import com.hg.swing.PathField;

final class ElementPropertyPanel$13 extends PathField
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$13(ElementPropertyPanel outer)
   {
      this.panel = outer;
   }

   /**
    * Picks a character in the current font and stores it as the element text; a null result
    * changes nothing.
    */
   protected void onReset()
   {
      String text = CharMapDialog.pickChar(this.panel.getPropValue("fontName"));

      if (text != null)
      {
         this.panel.setAttribute("text", text);
      }
   }
}
