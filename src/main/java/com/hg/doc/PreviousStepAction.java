/*
 * Listener that moves the referenced wizard back one step whenever the Previous button fires an
 * action event.
 */
package com.hg.doc;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class PreviousStepAction extends ReferencedActionListener {
    DataSourceWizard wizard;
    PreviousStepAction(DataSourceWizard s, Object d) { super(d); wizard = s; }
    public void actionPerformed(ActionEvent e) { wizard.goPrevious(); }
}
