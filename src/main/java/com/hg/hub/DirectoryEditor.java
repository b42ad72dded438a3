/*
 * Provides a one-field dialog whose name, together with an optional parent path, becomes a "create
 * directory" statement.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

public class DirectoryEditor extends EditDialog {

    private String parentPath;
    /**
     * path must be non-null, because buildSql calls length() on it.
     */
    public DirectoryEditor(DbSession conn, String path) {
        connection = conn;
        objectName = "目录";
        parentPath = path;
        buildUi();
    }

    public void setupWindow() {
        setSize(380, 100);
    }

    public void addFields() {
        items.add(new FormField("name", "名称", new SearchTextField()));
    }
    
    protected String getTargetName() {
        return getFieldValue("name");
    }
    
    protected String buildSql() {
        StringBuffer sql = new StringBuffer("create directory ");
        // Example: parent path "a/b" with name "c" gives "create directory a/b/c". An empty path
        // with name "c" gives "create directory c".
        if (parentPath.length() > 0) {
            sql.append(parentPath + "/" + getFieldValue("name"));
        } else {
            sql.append(getFieldValue("name"));
        }
        return sql.toString();
    }

}
