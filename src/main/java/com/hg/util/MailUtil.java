/*
 * Sends a UTF-8 text mail with optional attachments through JavaMail. The short overload reads
 * host, login, password and default sender from mail.conf beside this class and passes them to the
 * full overload. The full overload builds the session and a multipart message, with the text first
 * and one part per attachment, and sends it with Transport.send. Any failure there is wrapped in
 * HgException.
 */
package com.hg.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * 发送邮件
 * <pre>
 * 缺省设置在同目录的mail.conf中：defHost(SMTP服务器)、defUser/defPass(登录用户及密码)、
 * defFrom(发件人地址)。
 * </pre>
 */
public class MailUtil {

	/**
	 * 按mail.conf的设置发送。发件人为参数from，为空时用设置defFrom
	 */
	public static void sendMail(String from, String to, String subject, String content, String[] attachUrls)
			throws HgException {
		Properties conf = new Properties();
		try {
			// When mail.conf is missing, getResourceAsStream gives null and load throws, which is
			// reported with the config.1 message.
			InputStream in = MailUtil.class.getResourceAsStream("mail.conf");
			conf.load(in);
			in.close();
		} catch (Exception e) {
			throw new HgException(ResourceUtil.getString("config.1", new String[] { "mail.conf", e.getMessage() }), e);
		}
		String sender = conf.getProperty("defFrom", "");
		// An empty from uses defFrom, which itself defaults to an empty string.
		sendMail(conf.getProperty("defHost", "localhost"), conf.getProperty("defUser", ""), conf.getProperty("defPass", ""),
				from.length() > 0 ? from : sender, to, subject, content, attachUrls);
	}

	/**
	 * @param login 登录用户，为空时不登录
	 * @param to 收件人，多个以逗号分隔
	 * @param attachUrls 附件的文件路径或URL，空串忽略
	 */
	public static void sendMail(String host, String login, String pass, String from, String to, String subject,
			String content, String[] attachUrls) throws HgException {
		try {
			// 其它javax.mail设置(如mail.smtp.port)可由系统属性给出
			Properties props = new Properties(System.getProperties());
			props.put("mail.smtp.host", host);
			// Authentication is turned on, and an authenticator is supplied, only for a non-empty
			// login.
			props.put("mail.smtp.auth", String.valueOf(login.length() > 0));
			Session session = Session.getInstance(props, login.length() > 0 ? new SmtpAuthenticator(login, pass) : null);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "UTF-8");
			mp.addBodyPart(text);
			for (int i = 0; attachUrls != null && i < attachUrls.length; i++) {
				// Blank entries are skipped. Each attachment is read fully into memory through
				// FilePath, sent as application/octet-stream, and named by FileUtil.getFileName.
				if (attachUrls[i].trim().length() > 0) {
					MimeBodyPart att = new MimeBodyPart();
					att.setDataHandler(new DataHandler(new ByteArrayDataSource(new FilePath(attachUrls[i].trim()).readBytes(),
							"application/octet-stream")));
					att.setFileName(FileUtil.getFileName(attachUrls[i].trim()));
					mp.addBodyPart(att);
				}
			}
			msg.setContent(mp);
			Transport.send(msg);
		} catch (Exception e) {
			throw new HgException("发送邮件失败:" + e.getMessage(), e);
		}
	}
}
