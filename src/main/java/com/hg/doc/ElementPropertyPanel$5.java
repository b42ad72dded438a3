package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

final class ElementPropertyPanel$5 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$5(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * Edits the parameter values a sub document is called with, resolving the document as when
    * opening it: embedded when url is empty, otherwise opened from the url.
    */
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         SubDocElement subDoc = (SubDocElement)((DocView)this.panel.currentObject).model;
         XDoc doc;

         if (subDoc.url.length() == 0)
         {
            if (subDoc.sourceDoc == null)
            {
               subDoc.sourceDoc = new XDoc();
            }

            subDoc.sourceDoc.url = new StringBuffer(":").append(subDoc.id).toString();
            doc = subDoc.sourceDoc;
         }
         else
         {
            doc = DocLoader2.openDocument(subDoc.url);
         }

         if (doc.params.size() > 0)
         {
            // The ordered parameter list also fixes the line order written back.
            ArrayList params = doc.getOrderParams();
            ParamDialog dialog = new ParamDialog(params, doc);
            dialog.setTitle("\u8bbe\u7f6e\u53c2\u6570");

            // An empty value map is replaced by a fresh one before the saved "param" text is
            // parsed against it.
            if (doc.paramVals.size() == 0)
            {
               doc.setParamVals(new HashMap());
            }

            dialog.setValues(SubDocElement.parseParams(doc.paramVals, this.panel.getPropValue("param")));
            dialog.setLocationRelativeTo(this.panel.editButton);
            dialog.setVisible(true);

            if (dialog.confirmed)
            {
               // one "name=value" pair per line
               StringBuffer buffer = new StringBuffer();
               HashMap values = dialog.getValues();

               for (int i = 0; i < params.size(); ++i)
               {
                  DocParam param = (DocParam)params.get(i);

                  if (i > 0)
                  {
                     buffer.append("\n");
                  }

                  // A parameter without a value is written as the text null, e.g. "a=1\nb=null".
                  buffer.append(param.name).append("=").append(values.get(param.name));
               }

               this.panel.setAttribute("param", buffer.toString());
               this.panel.setPropValue("param", buffer.toString());
            }
         }
         else
         {
            // A document without parameters gets a message instead of the dialog.
            ErrorHandler.showMessage(this.panel.editButton, "\u5b50\u6587\u6863\u6ca1\u6709\u5b9a\u4e49\u53c2\u6570");
         }
      }
      catch (Exception e)
      {
         ErrorHandler.showError(null, e);
      }
   }
}
