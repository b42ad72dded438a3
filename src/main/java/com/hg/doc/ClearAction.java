/*
 * Handles the dialog's clear button by storing an empty result and closing through close, so the
 * caller gets an empty string rather than null.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

final class ClearAction extends com.hg.swing.ReferencedActionListener{
    final ImagePickerDialog imagePickerDialog;

    ClearAction(ImagePickerDialog imagePickerDialog, Object owner){
        super(owner);
        this.imagePickerDialog = imagePickerDialog;
    }

    public void actionPerformed(ActionEvent e){
        imagePickerDialog.result = "";
        imagePickerDialog.close();
    }
}
