/*
 * A JFileChooser filter that matches files by one extension, compared case-insensitively, and
 * always lets directories through so folders stay browsable.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * <p>
 * 文件过滤器4jfilechooser
 * </p>
 * 
 * 
 */
public class ExtensionFileFilter2 extends FileFilter {

    /** 过滤器 */
    private String extension;

    /** 描述信息 */
    private String description;

    public ExtensionFileFilter2(String extension, String description) {
        // The extension is stored lower-cased and is expected without the leading dot, since
        // accept adds one; a null extension throws here.
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    /**
     * @param file
     *            File 文件
     * @return boolean true:接受 false:不接受
     * @todo 接受文件
     * 
     */
    public boolean accept(File file) {
        // For example, with extension xml, Report.XML is accepted but report.xml.bak is not.
        if (file.isDirectory()
                || file.getName().toLowerCase().endsWith("." + extension)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return String 描述
     * @todo 获得描述内容
     */
    public String getDescription() {
        // An empty extension drops the suffix; e.g. ("xml", "XML files") gives "XML files
        // (*.xml)".
        return description + (extension.length() > 0? " (*." + extension + ")" : "");
    }

    /**
     * 
     * @return 后缀名
     */
    public String toString() {
        return extension.length() > 0 ? "." + extension : "";
    }

    /**
     * Filters count as equal when their extensions match, whatever their descriptions.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ExtensionFileFilter2
                && ((ExtensionFileFilter2) obj).extension.equals(extension))
            return true;
        else
            return false;
    }
}// class
