/*
 * Loads XML data into a panel's document from the URL typed in the panel, either on request or
 * when that URL has changed.
 */
package com.hg.doc;

import com.hg.sql.Session;
import com.hg.swing.ErrorHandler;
import com.hg.util.HgException;

import javax.swing.JOptionPane;

public class XmlImporter {
    
    /** 导入XML */
    protected static void importXml(XmlRefPanel panel) {
        // Needs a non-empty URL and, if data is already loaded, the user's consent to overwrite;
        // the session is closed afterwards, close errors ignored, other errors shown.
        try {
            if(panel.getUrl().length() > 0) {
                if((panel.doc.xdata != null) && JOptionPane.showConfirmDialog(
                        panel, "导入将覆盖现有的，是否继续?", "导入", 
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return;
                Session connection = TextUtil.createDocConnection(panel.doc);
                try {
                    panel.doc.xdataUrl = panel.getUrl();
                    panel.doc.readXdoc(connection);
                    panel.setDocument(panel.doc);
                    panel.refreshTree();
                    JOptionPane.showMessageDialog(panel, "导入完毕，请选择结点，拖拽到编辑器中！");
                } finally {
                    try {
                        connection.close();
                    } catch(Exception e) {}
                }
            } else
                JOptionPane.showMessageDialog(panel, "请输入地址");
        } catch(Exception e) {
            ErrorHandler.showError(e);
        }
    }

    /** 打开/重载XML数据源 */
    public static void reloadXml(XmlRefPanel panel, 
            Session connection) throws HgException {
        // Reloads only when the URL differs from the stored one; the caller owns the session and
        // handles the HgException.
        if(!panel.getUrl().equals(panel.doc.xdataUrl)) {
            panel.doc.xdataUrl = panel.getUrl();
            panel.doc.readXdoc(connection);
            panel.refreshTree();
        }
    }
}
