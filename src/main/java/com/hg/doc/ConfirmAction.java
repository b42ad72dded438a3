/*
 * Forwards the dialog's OK button to ImagePickerDialog.confirm, which validates the current tab
 * and builds the result before closing.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

final class ConfirmAction extends com.hg.swing.ReferencedActionListener{
    final ImagePickerDialog imagePickerDialog;

    ConfirmAction(ImagePickerDialog imagePickerDialog, Object owner){
        super(owner);
        this.imagePickerDialog = imagePickerDialog;
    }

    public void actionPerformed(ActionEvent e){
        imagePickerDialog.confirm();
    }
}
