/*
 * Swing action that cancels the wizard it was given, so a key binding can dismiss it.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelKeyAction extends AbstractAction {
    DataSourceWizard wizard;
    CancelKeyAction(DataSourceWizard ref) { wizard = ref; }
    public void actionPerformed (ActionEvent e) { wizard.cancel(); }
}
