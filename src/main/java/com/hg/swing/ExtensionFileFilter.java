/*
 * File chooser filter that accepts directories and files whose lower-cased name ends in one of the
 * given extensions. Its description shows those extensions as patterns.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    private String[] extensions;
    private String description;
    
    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
        
        StringBuffer buff = new StringBuffer();
        buff.append("(");
        
        for (int i=0; i<extensions.length; i++) {
            // At most six patterns are shown; for example, eight extensions give
            // "(*.a;*.b;*.c;*.d;*.e;*.f...)".
            if (i > 5) {
                buff.append("...");
                break;
            }
            
            if (i > 0) {
                buff.append(";");
            }
            
            buff.append("*.").append(extensions[i]);
        }
        buff.append(")");
        
        description = buff.toString();
    }
    
    public boolean accept(File file) {
        for (int i=0; i<extensions.length; i++) {
            // Only the file name is lower-cased, so extensions given in upper case never match.
            if (file.isDirectory() || (file.getName().toLowerCase().endsWith(new StringBuffer().append(".").append(extensions[i]).toString()))) {
                return true;
            }
        }
        
        return false;
    }
    
    public String getDescription() {
        return description;
    }

    public String toString() {
        return description;
    }
}
