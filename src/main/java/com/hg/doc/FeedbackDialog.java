/*
 * Modal dialog for writing and mailing feedback. The constructor builds a three-field form (type,
 * title, body) and makes the dialog modal. resetForm clears the fields and showError fills them
 * with an error report; both then show the dialog. confirm mails the form and closes the dialog
 * through super.confirm only after a successful send.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;
import com.hg.util.MailUtil;

import java.awt.BorderLayout;

/**
 * 发送邮件对话框
 * 
 */
public class FeedbackDialog extends BaseDialog {
  public FeedbackDialog() {
    setTitle("发送邮件");
    buildForm();
    confirmed = false;
    setModal(true);
  }

  public void buildForm() {
    // type
    ChoiceBox cb = new ChoiceBox();
    cb.addItem("改进建议");
    cb.addItem("咨询求助");
    cb.addItem("错误报告");
    // Editable, so the user can type a category other than the three listed ones.
    cb.setEditable(true);
    items.add(new FormField("type", "类型", cb));

    // title
    SearchTextField titleField = new SearchTextField();
    items.add(new FormField("title", "标题", titleField));

    findItem("title").component.requestFocus();

    // value
    ScrollTextArea vta = new ScrollTextArea();
    FormField vf = new FormField("value", "内容", vta);
    // Only the body field gets a weight of 100; the type and title fields keep the default weight
    // from FormField.
    vf.weight = 100;
    items.add(vf);

    // added to content panel
    getContentPane().add(createPanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    setSize(400, 300);

    centerOnScreen();
  }

  public void resetForm() {
    // Restores the first choice-box entry as the type, so a reused dialog does not keep an
    // error-report type left by showError.
    setValue("type", "改进建议");
    setValue("title", "");
    setValue("value", "");
    // Because the constructor made the dialog modal, this call blocks the caller until the dialog
    // is closed.
    setVisible(true);
  }

  public void showError(Throwable ex) {
    setValue("type", "错误报告");
    setValue("title", ex.getMessage());

    // The body starts with a header line, then one CRLF-terminated line each for the version text,
    // OS name plus version (joined with no separator), runtime version, graphics environment and
    // class path, then the stack trace text.
    StringBuffer buffer = new StringBuffer();
    buffer.append("----错误信息----").append("\r\n");
    buffer.append("6.9.7").append("\r\n");
    buffer.append(System.getProperty("os.name"))
        .append(System.getProperty("os.version")).append("\r\n");
    buffer.append(System.getProperty("java.runtime.version")).append("\r\n");
    buffer.append(System.getProperty("java.awt.graphicsenv")).append("\r\n");
    buffer.append(System.getProperty("java.class.path")).append("\r\n");
    buffer.append(HgException.getStackTraceMsg(ex));

    setValue("value", buffer.toString());
    setVisible(true);
  }

  public void confirm() {
    // An empty title makes OK do nothing: no mail is sent, no message is shown, and the dialog
    // stays open.
    if (getValue("title").length() == 0)
      return;
    try {
      // 检查邮件发送功能
      FeatureCheck.requireLibrary("mail");
      // The inner catch takes any failure from sendMail, including HgException, and wraps it with
      // a network hint; the outer catch only sees the library check failing.
      try {
        MailUtil.sendMail("user@sender.example", "support@feedback.example",
            getValue("type") + ":" + getValue("title"),
            getValue("value"), new String[] {});
        // Reached only if sendMail returns without throwing, so a failed send leaves the dialog
        // open with its contents for another try.
        super.confirm();
        ErrorHandler.showMessage(this, "邮件发送成功！\n非常感谢您对XDOC的支持与帮助！");
      } catch (Exception ex) {
        ErrorHandler.showError(this, new HgException("邮件发送错误,可能未连接到Internet", ex));
      }
    } catch (HgException e) {
      ErrorHandler.showError(this, e);
    }
  }
}
