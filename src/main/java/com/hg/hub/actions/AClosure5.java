package com.hg.hub.actions;

import com.hg.swing.ReferencedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action that moves a filter up in the owning FilterDialog; name and icon are passed straight to
 * ReferencedAction.
 */
final class AClosure5 extends ReferencedAction {
   final FilterDialog this$0;

   AClosure5(FilterDialog dialog, String name, ImageIcon icon, Object reference) {
      super(name, icon, reference);
      this.this$0 = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.this$0.moveUp();
   }
}
