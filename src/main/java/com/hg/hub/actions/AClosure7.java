package com.hg.hub.actions;

import com.hg.swing.ReferencedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action that clears the filters of the owning FilterDialog; name and icon only set how the
 * control is shown.
 */
final class AClosure7 extends ReferencedAction {
   final FilterDialog this$0;

   AClosure7(FilterDialog dialog, String name, ImageIcon icon, Object reference) {
      super(name, icon, reference);
      this.this$0 = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.this$0.clearFilters();
   }
}
