/*
 * Gathers the dialogs the Swing UI uses to report messages, errors and the about box, falling back
 * to PopupUtil.frame as parent when no component is given. An error dialog offers three choices:
 * dismiss, view the stack trace in a MessageDialog, or send a report through FeedbackDialog. The
 * about box renders HTML, opens clicked links in a browser, and can list the JVM system
 * properties.
 */
package com.hg.swing;

import com.hg.doc.FeedbackDialog;
import com.hg.util.FileUtil;
import com.hg.util.HgException;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * <P>
 * swing异常统一处理方法
 * 
 */
public class ErrorHandler {
    /** 显示提示信息 */
    public static void showMessage(String strMsg) {
        showMessage(null, strMsg);
    }

    public static void showMessage(Component c, String strMsg) {
        // A null component is replaced by PopupUtil.frame as the dialog parent.
        JOptionPane.showMessageDialog(c==null? PopupUtil.frame :c, strMsg);
    }

    /** 显示异常 */
    public static void showError(Throwable e) {
        showError(PopupUtil.frame, e);
    }

    public static void showError(Component c, Throwable e) {
        // The returned index follows the button array: 0 is OK, 1 details, 2 report; closing the
        // window returns -1, which matches no case and does nothing.
        int which = JOptionPane.showOptionDialog(c, e.getMessage(), "错误",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null,
                new Object[] { "确定", "详细...", "报告" }, null);
        switch (which) {
        case 0:
            break;
        case 1:
            MessageDialog.showMessage2(HgException.getStackTraceMsg(e));
            break;
        case 2:
            (new FeedbackDialog()).showError(e);
            break;
        }
    }

    /** 显示关于 */
    public static void showAbout(Component c, String strText) {
        JEditorPane textPanel = new JEditorPane();
        textPanel.setContentType("text/html");
        textPanel.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // Only activated (clicked) links are opened; hover enter and exit events are
                // ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    FileUtil.openInBrowser(event.getURL().toString());
            }
        });
        textPanel.setEditable(false);
        textPanel.setText(strText);
        // Index 0 is the JDK environment button; OK or closing the window simply ends the method.
        int nResult = JOptionPane.showOptionDialog(c, textPanel, "关于",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, new Object[] { "JDK环境", "确定" }, null);
        switch (nResult) {
        case 0:
            Properties sp=System.getProperties();
            StringBuffer ssp=new StringBuffer();
        	Enumeration enu=sp.keys();
        	// Each system property becomes one key=value line, in the hash order of the Properties
        	// table rather than sorted.
        	while(enu.hasMoreElements()){
        	   Object key=enu.nextElement();
        	   String value=String.valueOf(sp.get(key));
        	   ssp.append(key).append("=").append(value).append("\n");
        	}
            MessageDialog.showMessageWithTitle("JDK环境", ssp.toString());
            break;
        }
    }

}
