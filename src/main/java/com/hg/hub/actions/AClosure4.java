package com.hg.hub.actions;

import com.hg.swing.ReferencedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action that removes a filter in the owning FilterDialog; name and icon only set how the control
 * is shown.
 */
final class AClosure4 extends ReferencedAction {
   final FilterDialog this$0;

   AClosure4(FilterDialog dialog, String name, ImageIcon icon, Object reference) {
      super(name, icon, reference);
      this.this$0 = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.this$0.removeFilter();
   }
}
