package com.hg.doc;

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
public class FeedbackDialog extends FormDialog {
  /**
   * Modal, so a caller of resetForm or showError blocks until the dialog closes; the form is built
   * once here and reused.
   */
  public FeedbackDialog() {
    setTitle("发送邮件");
    buildForm();
    result = 0;
    setModal(true);
  }

  public void buildForm() {
    // type
    ChoiceBox cb = new ChoiceBox();
    cb.addItem("改进建议");
    cb.addItem("咨询求助");
    cb.addItem("错误报告");
    cb.setEditable(true);
    fields.add(new FormField("type", "类型", cb));

    // title
    SearchTextField titleField = new SearchTextField();
    fields.add(new FormField("title", "标题", titleField));

    // Requested before the dialog is shown, so the title may not actually hold focus when it
    // opens.
    getField("title").component.requestFocus();

    // value
    ScrollTextArea vta = new ScrollTextArea();
    FormField vf = new FormField("value", "内容", vta);
    // The large weight lets the content area take the spare height when the form is laid out.
    vf.weight = 100;
    fields.add(vf);

    // added to content panel
    getContentPane().add(createCenterPanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    setSize(400, 300);

    layoutFields();
  }

  public void resetForm() {
    setFieldValue("type", "改进建议");
    setFieldValue("title", "");
    setFieldValue("value", "");
    setVisible(true);
  }

  /**
   * Prefills an error report from the throwable; a null message leaves the title empty, and then
   * send returns without mailing.
   */
  public void showError(Throwable ex) {
    setFieldValue("type", "错误报告");
    setFieldValue("title", ex.getMessage());

    StringBuffer buffer = new StringBuffer();
    buffer.append("----错误信息----").append("\r\n");
    // Each block ends with CRLF so the mailed body keeps its lines across mail clients.
    buffer.append("6.9.7").append("\r\n");
    buffer.append(System.getProperty("os.name"))
        .append(System.getProperty("os.version")).append("\r\n");
    buffer.append(System.getProperty("java.runtime.version")).append("\r\n");
    buffer.append(System.getProperty("java.awt.graphicsenv")).append("\r\n");
    buffer.append(System.getProperty("java.class.path")).append("\r\n");
    buffer.append(HgException.getStackTraceMsg(ex));

    setFieldValue("value", buffer.toString());
    setVisible(true);
  }

  public void send() {
    // A report without a title is never sent and the dialog stays open.
    if (isFieldEmpty("title"))
      return;
    try {
      // 检查邮件发送功能
      FeatureCheck.require("mail");
      try {
        MailUtil.sendMail("user@sender.example", "support@feedback.example",
            getFieldText("type") + ":" + getFieldText("title"),
            getFieldText("value"), new String[] {});
        // Called only after the mail call returns, so a failed send keeps the dialog open with its
        // text.
        super.send();
        ErrorHandler.show(this, "邮件发送成功！\n非常感谢您对XDOC的支持与帮助！");
      } catch (Exception ex) {
        ErrorHandler.show(this, new HgException("邮件发送错误,可能未连接到Internet", ex));
      }
    } catch (HgException e) {
      ErrorHandler.show(this, e);
    }
  }
}
