package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.TableDialog;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class ElementPropertyPanel$4 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$4(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * Shows the rows the selected element fetches in a table dialog; other element types show
    * nothing, and query errors are reported rather than thrown.
    */
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         // Pending edits are committed first so the query uses the current settings.
         this.panel.editorHost.commitEdits();
         XDoc doc = ((DocView)this.panel.currentObject).getDocument();

         if (this.panel.currentObject instanceof TableDocItem)
         {
            TableDialog.showTable(((TableDocItem)this.panel.currentObject).queryRows(TextUtil.createDocConnection(doc)));
         }
         else if (this.panel.currentObject instanceof DocLeaf)
         {
            TableDialog.showTable(((LayoutUnits)((DocView)this.panel.currentObject).model).getRowSet(TextUtil.createDocConnection(doc)));
         }
         else if (this.panel.currentObject instanceof CrossTableDoc)
         {
            TableDialog.showTable(((CrossTableDoc)this.panel.currentObject).fetchRows(TextUtil.createDocConnection(doc)));
         }
         else if (this.panel.currentObject instanceof DocumentQueryPanel)
         {
            TableDialog.showTable(((DocumentQueryPanel)this.panel.currentObject).query(TextUtil.createDocConnection(doc)));
         }
      }
      catch (HgException e)
      {
         ErrorHandler.showError(null, e);
      }
   }
}
