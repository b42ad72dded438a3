/*
 * Wraps one servlet request. Parameters are copied into a map at construction, and the typed
 * getters read from that map with defaults. The login token and user name are kept as attributes
 * of the HTTP session. setSessionId stores them after a login so that getToken and getTokenUser
 * can find them. release clears the map and drops the request once handling ends, so the object
 * should not be used afterwards.
 */
package com.hg.doc;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Web请求参数：请求参数表及登录令牌(保存在HTTP会话中)
 */
public class RequestParams {
	// 会话中保存令牌及令牌用户的属性名
	private static final String TOKEN = "_xdoc_token";
	private static final String TOKEN_USER = "_xdoc_user";

	private HttpServletRequest request;
	// 参数表，多值参数取第一个值
	private HashMap paramMap = new HashMap();

	public RequestParams(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// getParameter yields the first value of a multi-valued parameter, so later values are
			// not kept.
			paramMap.put(name, request.getParameter(name));
		}
	}

	/**
	 * 参数值，无此参数时返回空串
	 */
	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String def) {
		Object val = paramMap.get(name);
		return val == null ? def : val.toString();
	}

	public int getInt(String name, int def) {
		try {
			// A missing parameter becomes the empty string, which fails to parse like any
			// non-number and returns def. Spaces are trimmed first, so " 12 " gives 12.
			return Integer.parseInt(getString(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double getDouble(String name, double def) {
		try {
			return Double.parseDouble(getString(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 全部请求参数，可修改
	 */
	public HashMap getAllParams() {
		return paramMap;
	}

	/**
	 * 登录成功后在会话中保存令牌及登录用户
	 */
	public void setSessionId(String id) {
		HttpSession old = request.getSession(false);
		if (old != null) {
			// Discards any previous session before creating a new one, so the login starts in a
			// fresh session holding none of the old attributes.
			old.invalidate();
		}
		HttpSession session = request.getSession(true);
		session.setAttribute(TOKEN, id);
		// The user name comes from the request parameter _username, and is empty if that parameter
		// is absent.
		session.setAttribute(TOKEN_USER, getString("_username"));
	}

	/**
	 * 会话中的登录令牌，未登录时为null
	 */
	public String getToken() {
		HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute(TOKEN);
	}

	/**
	 * 令牌对应的登录用户
	 */
	public String getTokenUser() {
		HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute(TOKEN_USER);
	}

	/**
	 * 结束会话
	 */
	public String getCloseResult() {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		return "ok";
	}

	/**
	 * 请求处理完毕，释放对请求的引用
	 */
	public void release() {
		paramMap.clear();
		request = null;
	}

	/**
	 * 服务信息
	 */
	public static String aboutInfo() {
		return "XDocServer 6.9.7\nJava " + System.getProperty("java.version") + "\n"
				+ System.getProperty("os.name") + " " + System.getProperty("os.version");
	}
}
