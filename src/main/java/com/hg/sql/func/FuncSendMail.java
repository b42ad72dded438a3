/*
 * Sends an e-mail through MailUtil from SQL and always returns an empty string. Host, sender and
 * password fall back to defaults read once from mail.conf when the class loads. A non-empty sender
 * selects the authenticated send with those credentials; an empty one selects the shorter
 * overload, which takes no host or login.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MailUtil;
import com.hg.util.MapValues;
import com.hg.util.ResourceUtil;

import java.sql.Types;
import java.util.HashMap;
import java.util.Properties;

/**
 * <p>调用服务器的发送邮件的设备发送电子邮件</p>
 * <p>SendMail(收件人地址,邮件主题,邮件内容,</p>
 * <p>邮件附件中的URL列表,smtp服务器地址,发送邮件的用户名或邮箱地址,密码))</p>
 */
public class FuncSendMail extends Function {
	private static String defaultHost = "";
	private static String defaultUser = "";
	private static String defaultPass = "";

	static {
		try {
			Properties cfg = new Properties();
			cfg.load(com.hg.util.MailUtil.class.getResourceAsStream("mail.conf"));
			defaultHost = cfg.getProperty("defHost");
			defaultUser = cfg.getProperty("defUser", "");
			defaultPass = cfg.getProperty("defPass");
		}
		catch (Exception x) {
			Log.error(ResourceUtil.getString("config.1", new String[]{"mail.conf", HgException.getStackTraceMsg(x)}));
		}
	}

	/**
	 * At least to and subject must be given; the other five arguments are optional and follow in
	 * declared order.
	 */
	public FuncSendMail() {
		minParam = 2;
		maxParam = 7;
		defParams.add(new FuncParam("to", Types.VARCHAR));
		defParams.add(new FuncParam("subject", Types.VARCHAR));
		defParams.add(new FuncParam("content", Types.VARCHAR));
		defParams.add(new FuncParam("urls", Types.VARCHAR));
		defParams.add(new FuncParam("host", Types.VARCHAR));
		defParams.add(new FuncParam("user", Types.VARCHAR));
		defParams.add(new FuncParam("pass", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String to = MapValues.getString(vars, "to", "");
		String subject = MapValues.getString(vars, "subject", "");
		String content = MapValues.getString(vars, "content", "");
		// The comma-separated list is split as is, so an empty value yields a one-element array
		// holding an empty string.
		String urlLst = MapValues.getString(vars, "urls", "");
		String host = MapValues.getString(vars, "host", defaultHost);
		String user = MapValues.getString(vars, "user", defaultUser);
		String pass = MapValues.getString(vars, "pass", defaultPass);
		if (user.length() > 0) {
			// login name is the part before "@", or the whole user when it is no mail address
			int at = user.indexOf("@");
			MailUtil.sendMail(host, at >= 0 ? user.substring(0, at) : user, pass, user, to, subject, content, urlLst.split(","));
		} else {
			MailUtil.sendMail("noreply@mail.example", to, subject, content, urlLst.split(","));
		}
		return "";
	}
}
