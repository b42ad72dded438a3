package com.hg.hub.actions;

import com.hg.swing.ReferencedActionListener;
import com.hg.swing.SwingUtil;

import java.awt.event.ActionEvent;

/**
 * Table listener bound to one FilterDialog; the table is fetched per event rather than captured,
 * so a replaced table is still seen.
 */
final class AClosure extends ReferencedActionListener {
   final FilterDialog this$0;

   AClosure(FilterDialog dialog, Object reference) {
      super(reference);
      this.this$0 = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      SwingUtil.handleTable(this.this$0.getTable());
   }
}
