package com.hg.doc;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

/**
 * Enables the table for type indexes 0, 1 and any other value. Only index 2 disables it.
 */
final class LayoutWizard$1 extends ReferencedActionListener {
   
    public void actionPerformed(ActionEvent e) {
      switch (wizard.typeBox.getSelectedIndex()) {
         case 0:
         case 1:
         {
            wizard.table.setEnabled(true);
            break;
         }
         case 2:
         {
            wizard.table.setEnabled(false);
            break;
         }
         default:
         {
            wizard.table.setEnabled(true);
            break;
         }
      }
   }

    LayoutWizard$1(LayoutWizard wizard, Object reference) {
        super(reference);
        this.wizard = wizard;
    }
	
    private final LayoutWizard wizard;
}
