package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;
import com.hg.util.RowSetFormatter;

import java.awt.event.ActionEvent;

/**
 * Button handler that opens the selected sub document in the editor, or edits the data rows of a
 * data leaf.
 */
final class ElementPropertyPanel$1 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$1(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   public void actionPerformed(ActionEvent event)
   {
      if (this.panel.currentObject instanceof XDocEditor)
      {
         SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;

         try
         {
            // An empty url means the sub document is embedded in this element; its source document
            // is created on first use so there is always something to open.
            if (subDoc.url.length() == 0)
            {
               if (subDoc.sourceDoc == null)
               {
                  subDoc.sourceDoc = new XDoc();
               }

               // an embedded sub document is addressed by ":" followed by its element id
               subDoc.sourceDoc.url = new StringBuffer(":").append(subDoc.id).toString();
               this.panel.editorHost.setDocument(subDoc.sourceDoc);
            }
            else
            {
               this.panel.editorHost.openUrl(subDoc.url);
            }
         }
         catch (HgException e)
         {
            ErrorHandler.showError(null, e);
         }
      }
      else if (this.panel.currentObject instanceof DocLeaf)
      {
         LayoutUnits units = (LayoutUnits)((DocLeaf)this.panel.currentObject).model;
         DataEditDialog.getInstance().setData(units.rowSet);

         // Only a confirmed dialog writes back; the rows are formatted to one string and stored
         // both as element attribute and as shown property value.
         if (DataEditDialog.getInstance().confirmed)
         {
            try
            {
               String data = RowSetFormatter.format(DataEditDialog.getInstance().getData());
               this.panel.setAttribute("data", data);
               this.panel.setPropValue("data", data);
            }
            catch (HgException e)
            {
               ErrorHandler.showError(null, e);
            }
         }
      }
   }
}
