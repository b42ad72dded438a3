package com.hg.doc;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.table.TableColumn;

final class ElementPropertyPanel$12 extends ReferencedActionListener
{
   final ElementPropertyPanel panel;

   ElementPropertyPanel$12(ElementPropertyPanel outer, Object source)
   {
      super(source);
      this.panel = outer;
   }

   /**
    * Swaps in the attribute table of the selected component and reapplies the column setup, since
    * the new model brings fresh columns.
    */
   public void actionPerformed(ActionEvent event)
   {
      this.panel.xattrTable.setModel(this.panel.xattrTables[this.panel.componentCombo.getSelectedIndex()]);
      this.panel.xattrTable.setRowHeight(22);
      // the first column is kept but hidden
      TableColumn hiddenColumn = this.panel.xattrTable.getColumnModel().getColumn(0);
      // Column width is held between min and max, so all three are set to zero to hide it.
      hiddenColumn.setMaxWidth(0);
      hiddenColumn.setMinWidth(0);
      hiddenColumn.setPreferredWidth(0);
      this.panel.xattrTable.getColumnModel().getColumn(1).setCellRenderer(new ElementPropertyPanel.ButtonCellRenderer(this.panel));
      this.panel.xattrTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(this.panel.extraCombo));
      this.panel.xattrTable.updateUI();
   }
}
