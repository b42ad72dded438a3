package com.hg.hub.actions;

import com.hg.swing.ReferencedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action that moves a filter down in the owning FilterDialog; name and icon are passed straight to
 * ReferencedAction.
 */
final class AClosure6 extends ReferencedAction {
   final FilterDialog this$0;

   AClosure6(FilterDialog dialog, String name, ImageIcon icon, Object reference) {
      super(name, icon, reference);
      this.this$0 = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.this$0.moveDown();
   }
}
