/*
 * A modal form with name, connection and SQL fields that either creates a new DataSetRef or edits
 * the one held in the public dataset field. initForNew or showForEdit sets the mode, refills the
 * connection list and shows the dialog. confirm then checks and rewrites the name, and stores the
 * values by building a new DataSetRef or by changing the existing one in place. An extra button
 * opens a query builder, and its SQL is copied into the sql field when the builder reports that it
 * was confirmed. The builder is kept and reused while its session still uses the connection that
 * is selected now.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.jdbc.LocalConnection;
import com.hg.swing.ChoiceBox;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.QueryBuilderDialog;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Create data set instances.
 */
public class CreateDatasetDialog extends BaseDialog {
    /** 0 新建, 1 编辑 */
    private int mode = 0;

    /**
     * Supplies the active view's document, which is used to look up connections and to check the
     * name.
     */
    private DocBuilder owner;

    /**
     * Kept between openings and replaced only when the selected connection no longer matches the
     * connection of its session.
     */
    QueryBuilderDialog queryBuilder = null;
    
    /** This is set when the dialog is saved. */
    public DataSetRef dataset;

    /**
     * Passed to the new DataSetRef in create mode; only initForNew sets it.
     */
    private XDoc doc;
    
    public CreateDatasetDialog(DocBuilder owner) {
        this.owner = owner;
        initComponents();
        // Because the dialog is modal, setVisible(true) in initForNew and showForEdit returns only
        // after the dialog closes.
        setModal(true);
    }

    protected JPanel createButtonPanel() {
        JPanel el = super.createButtonPanel();
        JButton btBuilder = new JButton("", Resource.getIcon("qrybld"));
        btBuilder.addActionListener(new ReferencedActionListener(this) {
            public void actionPerformed(ActionEvent e) {
                // Errors from opening the builder are shown in an error dialog instead of leaving
                // the listener.
                try {
                    openSqlBuilder();
                }
                catch (HgException ex) {
                    ErrorHandler.showError(null, ex);
                }
            }
        });
        btBuilder.setToolTipText("查询设计");
        el.add(btBuilder);
        return el;
    }
    
    /**
     * Opens the query builder dialog.
     *
     * @throws HgException
     */
    final void openSqlBuilder() throws HgException {
        // A non-empty name is resolved through the document's getConn; an empty value uses a
        // LocalConnection built by TextUtil.
        String s = getValue("conn");
        if (s.length() > 0) {
            Connection conn = owner.getActiveView().getDocument()
                .getConn(null, s)
                .getConnection();
            if (queryBuilder == null || !conn.equals(queryBuilder.session.getConnection())) {
                DbSession ds = new DbSession(conn);
                queryBuilder = new QueryBuilderDialog(ds);
            }
        }
        else {
            try {
                // With no connection name, an existing builder is reused whenever its session
                // already holds any LocalConnection.
                if (queryBuilder == null || !(queryBuilder.session.getConnection() instanceof LocalConnection)) {
                    queryBuilder = new QueryBuilderDialog(new DbSession(new LocalConnection(TextUtil.createDocConnection((XDoc) null))));
                }
            }
            catch (SQLException ex) {
                throw new HgException(ex);
            }
        }
        queryBuilder.setVisible(true);
        // confirmed is read right after the builder is shown, so the sql field is overwritten only
        // on confirmation.
        if (queryBuilder.confirmed) {
            setValue("sql", queryBuilder.getQuerySql());
        }
    }
    
    public void initComponents() {
        // The keys "name", "conn" and "sql" are the ones getValue, setValue and findItem use
        // throughout the class.
        items.add(new FormField("name", "名称", new SearchTextField()));
        items.add(new FormField("conn", "数据库连接", new ChoiceBox()));
        ((ChoiceBox) findItem("conn").component).setEditable(true);
        ScrollTextArea stx = new ScrollTextArea();
        FormField ff = new FormField("sql", "查询SQL", stx);
        // This is the only field here given a weight, 100, so the SQL area is weighted differently
        // from the other two.
        ff.weight = 100;
        items.add(ff);
        getContentPane().add(createPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(380, 200);
        centerOnScreen();
    }
    
    public void initForNew(XDoc doc) {
        this.doc = doc;
        // mode 0 means create and 1 means edit. confirm() branches on it.
        mode = 0;
        ((SearchTextField) findItem("name").component).setEditable(true);
        setTitle("创建数据集");
        fillConnections();
        setVisible(true);
    }
    
    private void fillConnections() {
    		// 添加文档级连接 + 缓存的连接
        HashMap ht = owner.getActiveView().getDocument().connMap;
        ChoiceBox cb = (ChoiceBox) findItem("conn").component;
        cb.removeAllItems();
        // The leading empty entry selects the local connection in openSqlBuilder.
        cb.addItem("");
        for (Iterator it = ht.keySet().iterator(); it.hasNext(); ) {
            cb.addItem(it.next());
        }
    		// 添加缓存连接
        for (Iterator it = DocCache2.getCache().keySet().iterator(); it.hasNext(); ) {
            cb.addItem(it.next());
        }
    }
    
    public void showForEdit() {
        // Requires dataset to be set beforehand; its values are loaded into the fields after the
        // list is refilled, so the saved connection can be selected.
        mode = 1;
        setTitle("编辑数据集");
        fillConnections();
        setValue("name", dataset.name);
        setValue("conn", dataset.getConnName());
        setValue("sql", dataset.getSql());
        setVisible(true);
    }
    
    public void confirm() {
        // An empty name returns before super.confirm(), so nothing is stored.
        if (getValue("name").length() == 0) return;
        try {
            // validateName may return a changed name, which replaces the field text; any exception
            // cancels silently without reaching super.confirm().
            setValue("name", AppPaths.validateName(owner, getValue("name")));
        }
        catch (Exception ex) {
            return;
        }
        if (mode == 0) {
            dataset = new DataSetRef(doc, getValue("name"), getValue("conn"), getValue("sql"));
        }
        else {
            dataset.name = getValue("name");
            dataset.setConnName(getValue("conn"));
            dataset.setSql(getValue("sql"));
        }
        super.confirm();
    }
    
}
