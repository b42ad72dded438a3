/*
 * A modal dialog that logs the main frame's server connection in with a URL, user name and
 * password. Fields start from the saved docClient settings, the URL falling back to the serverUrl
 * system property and then to a local default. confirm logs in first and stores the three values
 * only after login and super.confirm succeed. A ConnectException is wrapped in an HgException with
 * a connection-failed message; other errors are shown as they are.
 */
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
        // initUi runs first; it reads only Config and system properties, not serverConn.
        serverConn = f.serverConnection;
        setModal(true);
    }
    
    public void initUi() {
        this.items.add(new FormField("url", "服务器URL", new SearchTextField(Config.getSettingOr("docClient.url", SysManager
                .getProperty("serverUrl", "http://localhost:8080/xdoc")))));
        this.items.add(new FormField("user", "用户名", new SearchTextField(Config.getSettingOr("docClient.user", ""))));
        this.items.add(new FormField("password", "口令", new JPasswordField(Config.getSettingOr("docClient.password", ""))));
        this.getContentPane().add(createPanel(), java.awt.BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
        this.setSize(380, 160);
        this.setTitle("连接");
        centerOnScreen();
    }
    
    public void confirm() {
        try {
            serverConn.login(getValue("url"), getValue("user"), getValue("password"));
            // If login throws, super.confirm and the saving below are both skipped.
            super.confirm();
            Config.setSetting("docClient.url", getValue("url"));
            Config.setSetting("docClient.user", getValue("user"));
            // Stored with the URL and user so the next dialog starts from all three.
            Config.setSetting("docClient.password", getValue("password"));
        } catch (ConnectException ex) {
            ErrorHandler.showError(this, new HgException("与服务器连接失败", ex));
        } catch (Exception ex) {
            ErrorHandler.showError(this, ex);
        }
    }
}
