package com.hg.doc;

import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

final class ElementPropertyPanel$11 extends JTable
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$11(ElementPropertyPanel outer)
   {
      this.panel = outer;
   }

   /**
    * Column 2 edits through the shared extra combo, so its items are reloaded for this row first:
    * the row's entry in the definition picked in the component combo.
    */
   public boolean editCellAt(int row, int column, EventObject event)
   {
      if (column == 2)
      {
         this.panel.extraCombo.removeAllItems();

         try
         {
            NamedList entry = (NamedList)((DocInfo)ExtEleElement.getDefinitions().get(this.panel.componentCombo.getSelectedIndex())).children.get(row);
            // The combo name carries the property name that editingStopped writes to.
            this.panel.extraCombo.setName(entry.name);
            ArrayList items = entry.items;

            if (items != null)
            {
               for (int i = 0; i < items.size(); ++i)
               {
                  this.panel.extraCombo.addItem(items.get(i));
               }
            }
         }
         catch (Exception e)
         {
         }
      }

      return super.editCellAt(row, column, event);
   }

   public void editingStopped(ChangeEvent event)
   {
      // The table finishes editing first, then the combo selection is stored under that name.
      super.editingStopped(event);
      this.panel.setPropValue(this.panel.extraCombo.getName(), this.panel.extraCombo.getSelectedItem().toString());
   }
}
