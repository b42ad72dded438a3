package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class ElementPropertyPanel$6 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$6(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * Drops the external source: an image loses its url; a linked sub document is loaded and
    * embedded, its url cleared only after loading succeeds. The shape is refreshed in every case.
    */
   public void actionPerformed(ActionEvent event)
   {
      if (this.panel.currentObject instanceof ImageComponent)
      {
         ((ImageElement)((DocView)this.panel.currentObject).model).imageUrl = "";
      }
      else if (this.panel.currentObject instanceof XDocEditor)
      {
         SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;

         if (subDoc.url.length() > 0)
         {
            try
            {
               subDoc.sourceDoc = DocLoader2.loadDocument(subDoc.url);
               subDoc.url = "";
            }
            catch (HgException e)
            {
               ErrorHandler.showError(null, e);
            }
         }
      }

      this.panel.editorHost.refreshShape((DocView)this.panel.currentObject, true);
   }
}
