/*
 * Client for a report server reached through URLs of the form baseUrl?_func=name plus URL-encoded
 * arguments. login opens a session and stores the returned cookie, which each later call sends
 * back. Most calls go through fetch, which refuses to run unless connected and hands XML bodies to
 * parseResponse. parseResponse turns a successful response into row maps or text and a failed one
 * into an exception, while non-XML bodies are streamed to a caller's output stream. close ends the
 * session, and the listener hears about each open and close.
 */
package com.hg.doc;

import com.hg.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 服务器连接类
 * 
 */
public class ServerConnection {
	/**
	 * Output format names passed as _format; XML_TYPE also serves in fetch to spot XML responses
	 * by content type.
	 */
	public static final String XML_TYPE = "xml";
	public static final String XDOC_TYPE = "xdoc";
	public static final String ZIP_TYPE = "zip";
	public static final String ZDOC_TYPE = "zdoc";
	public static final String PPT_TYPE = "ppt";
	public static final String XLS_TYPE = "xls";
	public static final String HTML_TYPE = "html";
	public static final String TXT_TYPE = "txt";
	public static final String HTML2_TYPE = "html2";
	public static final String PDF_TYPE = "pdf";
	public static final String JPG_TYPE = "jpg";
	public static final String MJPG_TYPE = "mjpg";
	public static final String GIF_TYPE = "gif";
	public static final String PNT_TYPE = "pnt";

	private String baseUrl = "";
	/**
	 * Taken from the login response's Set-Cookie header and sent back as the Cookie header on
	 * later requests.
	 */
	private String cookie;
	/**
	 * Set by login and cleared by close; fetch throws while it is false, but upload and download
	 * do not check it.
	 */
	private boolean connected = false;
	public ConnectionListener listener;

	public static interface ConnectionListener {
		/**
		 * 连接创建执行
		 * 
		 * @param sc 报表服务器连接
		 */
		void onOpen(ServerConnection sc);

		/**
		 * 连接关闭执行
		 * 
		 * @param sc 报表服务器连接
		 */
		void onClose(ServerConnection sc);
	}

	/**
	 * 连接报表服务器
	 */
	public void login(String baseUrl, String username, String userpass) throws Exception {
		// An existing session is closed first, and any failure of that close is ignored so the new
		// login still proceeds.
		try {
			if (connected) {
				close();
			}
		} catch (Exception e) {
		}
		this.baseUrl = baseUrl;
		StringBuffer tmp = new StringBuffer(this.baseUrl);
		tmp.append("?_func=open");
		// Credentials travel as URL-encoded query parameters, so a username "a b" is sent as
		// "a+b".
		tmp.append("&_username=").append(encode(username));
		tmp.append("&_userpass=").append(encode(userpass));
		HttpURLConnection conn = (HttpURLConnection) new URL(tmp.toString()).openConnection();
		// If the server reports failure, parse throws here, leaving connected false and the
		// listener unnotified.
		parse(conn.getInputStream());
		cookie = conn.getHeaderField("Set-Cookie");
		conn.disconnect();
		connected = true;
		if (listener != null) {
			listener.onOpen(this);
		}
	}

	/**
	 * 获取是否连接
	 * 
	 * @return 返回布尔值
	 */
	public boolean isConnected() {
		return connected;
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private Object request(String command) throws Exception {
		return fetch(command, null);
	}

	/**
	 * Only a content type containing "xml" is parsed; any other body is copied raw into os when
	 * one is given, and the result is then "".
	 */
	private Object fetch(String command, OutputStream os) throws Exception {
		if (isConnected()) {
			HttpURLConnection conn = (HttpURLConnection) new URL(command).openConnection();
			Object res = "";
			conn.addRequestProperty("Cookie", cookie);
			if (conn.getContentType().indexOf(XML_TYPE) >= 0) {
				res = parseResponse(conn.getInputStream(), os);
			} else {
				if (os != null) {
					copy(os, conn.getInputStream());
				}
			}
			conn.getContentType();
			conn.disconnect();
			return res;
		} else {
			throw new Exception("未连接");
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1; neither stream is closed here.
	 */
	private void copy(OutputStream os, InputStream is) throws IOException {
		byte[] buf = new byte[4096];
		int c = 1;
		while (c > 0) {
			c = is.read(buf);
			if (c > 0) {
				os.write(buf, 0, c);
			}
		}
	}

	private Object parse(InputStream in) throws Exception {
		return parseResponse(in, null);
	}

	/**
	 * For a "response" root with success="true", a dataType of "rowset" yields one map per child
	 * element built from its decoded attributes, and any other result yields the result's text.
	 * For example, fields="id,name" with one child <r id="1"/> gives [{$fields$=id,name, id=1}].
	 * With another success value, the error and cause texts become the exception message and its
	 * cause; a different root is written to os if given, and "" is returned.
	 */
	private Object parseResponse(InputStream in, OutputStream os) throws Exception {
		Object res = null;
		Element root;
		Element msgNode, stackNode;
		Document dom;
		try {
			dom = XmlUtil.createSAXReader().read(in);
		} catch (DocumentException e) {
			throw new Exception("不能解析服务器返回内容", e);
		}
		root = dom.getRootElement();
		if (root.getName().equals("response")) {
			if (root.attributeValue("success").equals("true")) {
				Element result = (Element) root.selectSingleNode("result");
				if (result.attributeValue("dataType").equals("rowset")) {
					List nodes = result.elements();
					Element rowNode;
					Attribute colNode;
					List attrList;
					ArrayList retlist = new ArrayList();
					for (int i = 0; i < nodes.size(); i++) {
						rowNode = (Element) nodes.get(i);
						Map rec = new HashMap();
						// Only the first map carries the field list under $fields$, with "" if the
						// attribute is absent.
						if (i == 0) { // 需要字段列表
							rec.put("$fields$", result.attributeValue("fields", ""));
						}
						attrList = rowNode.attributes();
						for (int j = 0; j < attrList.size(); j++) {
							colNode = (Attribute) attrList.get(j);
							rec.put(colNode.getName(), XmlUtil.attDecode(colNode.getValue()));
						}
						retlist.add(rec);
					}
					return retlist;
				}
				return result.getText();
			}
			// 异常处理
			msgNode = (Element) root.selectSingleNode("error");
			stackNode = (Element) root.selectSingleNode("cause");
			throw new Exception(msgNode.getText(), new Exception(stackNode.getText()));

		} else {
			if (os != null) {
				XMLWriter xw;
				xw = new XMLWriter(os);
				xw.write(dom);
				xw.close();
			}
			return "";
		}
	}

	/**
	 * 关闭报表服务器连接
	 */
	public void close() throws Exception {
		// If this request throws, connected stays true and onClose is not called.
		request(new StringBuffer(String.valueOf(baseUrl)).append("?_func=close").toString());
		connected = false;
		if (listener != null) {
			listener.onClose(this);
		}
	}

	/**
	 * 运行报表
	 * 
	 * @param dir 路径
	 * @param params Map类型 参数
	 * @param outputFormat 输出格式
	 * @param os 输出流
	 */
	public void runReport(String dir, Map params, String outputFormat, double pageWidth, OutputStream os) throws Exception {
		// Keys and values are URL-encoded but the format is not, and pageWidth is appended as a
		// double, e.g. 1.0 gives _scale=1.0. os is closed only after fetch returns.
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=run&_dir=").append(encode(dir));
		tmp.append("&_format=").append(outputFormat);
		tmp.append("&_scale=").append(pageWidth);
		for (String key : (Set<String>) params.keySet()) {
			tmp.append("&").append(encode(key)).append("=").append(encode(params.get(key).toString()));
		}
		fetch(tmp.toString(), os);
		os.close();
	}

	/**
	 * 上传Doc文件到服务器
	 * 
	 * @param is 字节流
	 * @param dir 服务器端路径
	 */
	public void upload(InputStream is, String dir) throws Exception {
		// setDoOutput makes the stream the request body; the reply is parsed so that a server-side
		// failure surfaces as an exception.
		HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl)).append("?_func=up&_dir=").append(encode(dir)).toString()).openConnection();

		conn.addRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setDoOutput(true);

		OutputStream out = conn.getOutputStream();
		copy(out, is);
		out.flush();
		out.close();
		parse(conn.getInputStream());
		conn.disconnect();
	}

	/**
	 * 下载Doc文件
	 * 
	 * @param os 输出流
	 * @param dir 服务器端路径
	 * @return 返回布尔值
	 */
	public boolean download(OutputStream os, String dir) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl)).append("?_func=down&_dir=").append(encode(dir)).toString()).openConnection();
		conn.addRequestProperty("Cookie", cookie);
		conn.setDoInput(true);
		// The body is copied without XML parsing, so an error reply lands in os; true is returned
		// only for the exact content type application/zdoc.
		copy(os, conn.getInputStream());
		os.flush();
		os.close();
		boolean isDoc = conn.getContentType().equals("application/zdoc");
		conn.disconnect();
		return isDoc;
	}

	/**
	 * Closes a still-open session when the object is collected, ignoring errors.
	 */
	protected void finalize() throws Throwable {
		try {
			if (connected) {
				close();
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * 获取服务器上指定目录下的子目录列表
	 * 
	 * @param dir 服务器端路径
	 * @return 返回数组列表对象
	 */
	public ArrayList listDirs(String dir) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=dirlist&_dir=").append(encode(dir));
		// The cast relies on the server answering with a rowset, since request returns a String
		// for any other result.
		return (ArrayList) request(tmp.toString());
	}

	/**
	 * 获取服务器上指定目录下的Doc列表
	 * 
	 * @param dir 服务器端路径
	 * @return 返回数组列表对象
	 */
	public ArrayList listDocs(String dir) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=doclist&_dir=").append(encode(dir));
		return (ArrayList) request(tmp.toString());
	}

	/**
	 * 删除服务器上的指定路径
	 * 
	 * @param dir 服务器端路径
	 */
	public void remove(String dir) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=remove&_dir=").append(encode(dir));
		request(tmp.toString());
	}

	/**
	 * 重命名
	 * 
	 * @param dir 服务器端路径
	 * @param tarname 新的名称
	 */
	public void rename(String dir, String tarname) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=rename&_dir=").append(encode(dir));
		tmp.append("&_tarname=").append(encode(tarname));
		request(tmp.toString());
	}

	/**
	 * 列出报表参数
	 * 
	 * @param dir 服务器端路径
	 */
	public List listParams(String dir) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=params&_dir=").append(encode(dir));
		// Also expects a rowset reply to satisfy the cast.
		return (ArrayList) request(tmp.toString());
	}

	/**
	 * 创建目录
	 * 
	 * @param dir 服务器端路径
	 */
	public void makeDir(String dir) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=mkdir&_dir=").append(encode(dir));
		request(tmp.toString());
	}

	/**
	 * 获取报表服务器信息
	 * 
	 * @return 返回字符串，关于报表服务器的信息
	 */
	public String about() throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=about");
		// Returns the result element's text from the server's reply.
		return (String) request(tmp.toString());
	}

	/**
	 * 服务器环境变量
	 * 
	 * @return 返回属性数组
	 */
	public Properties getEnvironment() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=env");
		// fetch copies a non-XML body into bos for Properties.load, which reads it as ISO-8859-1;
		// a successful "response" reply writes nothing and leaves the result empty.
		fetch(tmp.toString(), bos);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(bos.toByteArray()));
		return p;
	}

	/**
	 * 执行一个查询，列出数据列表
	 * 
	 * @param conn 数据连接
	 * @param sql 查询语句
	 */
	public ArrayList query(String conn, String sql) throws Exception {
		StringBuffer tmp = new StringBuffer(baseUrl);
		tmp.append("?_func=query").append("&_conn=").append(encode(conn));
		tmp.append("&_sql=").append(encode(sql));
		// The number of returned rows is capped by TextUtil.rowLimit.
		tmp.append("&_rows=").append(TextUtil.rowLimit);
		return (ArrayList) request(tmp.toString());
	}
}
