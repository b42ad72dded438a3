package com.hg.doc;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class ElementPropertyPanel$3 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$3(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * The editor is chosen by the type of the selected object: 2 cross table, 1 text query, 3 page
    * set, 4 query panel, 0 for any other view.
    */
   public void actionPerformed(ActionEvent event)
   {
      if (this.panel.currentObject instanceof CrossTableDoc)
      {
         this.panel.editorHost.getEditorFor(2).applyTo((DocView)this.panel.currentObject);
      }
      else if (this.panel.currentObject instanceof TextQuery)
      {
         this.panel.editorHost.getEditorFor(1).applyTo((DocView)this.panel.currentObject);
      }
      else if (this.panel.currentObject instanceof PageSetView)
      {
         this.panel.editorHost.getEditorFor(3).applyTo((DocView)this.panel.currentObject);
      }
      else if (this.panel.currentObject instanceof DocumentQueryPanel)
      {
         this.panel.editorHost.getEditorFor(4).applyTo((DocumentQueryPanel)this.panel.currentObject);
      }
      else
      {
         this.panel.editorHost.getEditorFor(0).applyTo((DocView)this.panel.currentObject);
      }
   }
}
