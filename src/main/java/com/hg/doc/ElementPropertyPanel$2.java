package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class ElementPropertyPanel$2 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$2(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * Reruns the query; a failure is shown as an error dialog instead of leaving the event handler.
    */
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         this.panel.refreshQuery();
      }
      catch (HgException e)
      {
         ErrorHandler.showError(null, e);
      }
   }
}
