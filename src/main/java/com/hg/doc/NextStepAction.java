/*
 * Listener that moves the referenced wizard one step forward each time the Next button fires it.
 */
package com.hg.doc;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class NextStepAction extends ReferencedActionListener {
    DataSourceWizard wizard;
    NextStepAction(DataSourceWizard a, Object d) {super(d); wizard=a;}
    public void actionPerformed(ActionEvent e) {wizard.goNext();}
}
