/*
 * Path field whose onReset opens a file chooser at the current text and writes the chosen path
 * back. By default it selects directories only and shows no preview.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JFileChooser;

public class FileChooserField extends PathField {
  private int fileSelectionMode;
  private boolean showPreview;
  public Component parent;
  public String[] filters;
  
  public FileChooserField() {
    this (JFileChooser.DIRECTORIES_ONLY, false);
  }

  public FileChooserField(int fileSelectionMode) {
    this(fileSelectionMode, false);
  }
  protected String getIconName() {
    return "open";
  }
  public FileChooserField(int fileSelectionMode, boolean showPreview) {
    this.fileSelectionMode = fileSelectionMode;
    this.showPreview = showPreview;
  }
  /**
   * An image preview accessory is added only when showPreview is set, and an extension filter only
   * when filters is non-null. The text is replaced whenever the chooser ends with a selected file.
   */
  protected void onReset() {
    javax.swing.JFileChooser fd=new javax.swing.JFileChooser(getText());
    fd.setFileSelectionMode(fileSelectionMode);
    if (showPreview) {
      ImagePreview preview = new ImagePreview(fd);
      fd.addPropertyChangeListener(preview);
      fd.setAccessory(preview);
    }
    if (filters != null) {
      fd.addChoosableFileFilter(new ExtensionFileFilter(filters));
    }
    
    // The dialog is parented to parent when that is set, otherwise to this field.
    fd.showOpenDialog( (parent != null) ? parent: this);
    if (fd.getSelectedFile() != null)
      this.setText(fd.getSelectedFile().getPath());
  }

}
