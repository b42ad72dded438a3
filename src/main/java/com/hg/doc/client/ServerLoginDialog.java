package com.hg.doc.client;

import com.hg.doc.Config;
import com.hg.doc.MainFrame;
import com.hg.doc.ServerConnection;
import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.net.ConnectException;

import javax.swing.JPasswordField;

/**
 * Web服务器连接对话框
 */
public class ServerLoginDialog extends BaseDialog {
    private ServerConnection serverConn;
    
    public ServerLoginDialog(MainFrame f) {
        initUi();
        serverConn = f.serverConnection;
        setModal(true);
    }
    
    public void initUi() {
        // A saved URL wins over the serverUrl system property, which wins over the localhost
        // default.
        this.fields.add(new FormField("url", "服务器URL", new SearchTextField(Config.get("docClient.url", SysManager
                .getProperty("serverUrl", "http://localhost:8080/xdoc")))));
        this.fields.add(new FormField("user", "用户名", new SearchTextField(Config.get("docClient.user", ""))));
        this.fields.add(new FormField("password", "口令", new JPasswordField(Config.get("docClient.password", ""))));
        this.getContentPane().add(createFieldPanel(), java.awt.BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
        this.setSize(380, 160);
        this.setTitle("连接");
        centerWindow();
    }
    
    protected void onOk() {
        try {
            serverConn.connect(getFieldValue("url"), getFieldValue("user"), getFieldValue("password"));
            // Settings are saved only after connect succeeds; a failed connection keeps the
            // previous values.
            super.onOk();
            Config.set("docClient.url", getFieldValue("url"));
            Config.set("docClient.user", getFieldValue("user"));
            // The password is stored through Config in the same plain way as URL and user.
            Config.set("docClient.password", getFieldValue("password"));
        } catch (ConnectException ex) {
            ErrorHandler.showError(this, new HgException("与服务器连接失败", ex));
        } catch (Exception ex) {
            ErrorHandler.showError(this, ex);
        }
    }
}
