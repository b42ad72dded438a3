/*
 * Exposes JDBC operations over HTTP. Each GET or POST names a cmd (conn, hello, close, query,
 * queryStr, execute), which is dispatched to JdbcConnector. The outcome is collected in an
 * XmlResponse and rendered as HTML, WML, XML or JSON according to the format parameter.
 * Connections are identified by a connid string that conn returns and later requests send back. A
 * query or execute request with no connid but with a user opens a temporary connection, and the
 * finally block closes it before rendering. Rowset results arrive as XML text with
 * /resultset/fields and /resultset/rows, which every renderer parses and re-emits.
 */
package com.hg.jdbc;

import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocumentType;

public class JdbcServlet extends HttpServlet {
	@Override
	public void init() throws ServletException {
		super.init();
		// The home path is assigned before SysManager.init runs, so that call can already see it;
		// without a servlet context the existing homePath is left unchanged.
		if (getServletContext() != null) {
			SysManager.homePath = FilePath.normalize(getServletContext().getRealPath("/"));
		}
		SysManager.init();
	}
	/**
	 * GET delegates to POST, so both methods accept the same parameters and produce the same
	 * responses.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The encoding must be set before the first getParameter call, otherwise parameters are
		// decoded with the container default.
		request.setCharacterEncoding("UTF-8");
		String connectId = null;
		String sql = null;
		String format;
		XmlResponse r = new XmlResponse();
		// set when a temporary connection was opened for this request only
		boolean connClosable = false;
		// Read outside the try so the finally block and the renderers can use it; it stays null
		// when the parameter is absent.
		connectId = request.getParameter("connid");
		try {
			String cmd = request.getParameter("cmd");

			// Starts as success; the catch block below turns any failure into success=false.
			r.success = true;
			requireParam(cmd, "cmd");

			// Only close and hello need an existing connid; conn creates one and needs none.
			if (cmd.equals("close") || cmd.equals("hello")) {
				requireParam(connectId, "connid");
			}
			// Resolves which connection to use. For example, cmd=query with an empty connid and
			// user=sa opens a temporary connection. If connid is present, it is used and user is
			// ignored.
			if (cmd.equals("query") || cmd.equals("queryStr") || cmd.equals("execute")) {
				if (!isNotEmpty(connectId)) {
					if (isNotEmpty(request.getParameter("user"))) {
						connectId = openConnection(request);
						connClosable = true;
					}
					else {
						requireParam(connectId, "connid");
					}
				}
				sql = request.getParameter("sql");
				requireParam(sql, "sql");
			}
			if (cmd.equals("conn")) {
				connectId = openConnection(request);
				r.setString("connid", connectId);
			}
			else if (cmd.equals("hello")) {
				boolean ok = JdbcConnector.hello(connectId);
				r.setString("ok", String.valueOf(ok));
			}
			else if (cmd.equals("close")) {
				JdbcConnector.close(connectId);
				connectId = null;
			}
			else if (cmd.equals("query")) {
				// -1 is the default passed to ValueConverter.toInt for both values, and it is also
				// the value the HTML and WML forms prefill.
				int offset = ValueConverter.toInt(request.getParameter("offset"), -1);
				int count = ValueConverter.toInt(request.getParameter("count"), -1);
				String rowset = JdbcConnector.query(connectId, sql, offset, count);
				r.setString("rowset", rowset);
			}
			else if (cmd.equals("queryStr")) {
				String str = JdbcConnector.queryStr(connectId, sql);
				r.setString("string", str);
			}
			else if (cmd.equals("execute")) {
				String value = JdbcConnector.execute(connectId, sql);
				// a numeric result is returned as a string, anything else is a rowset
				try {
					// For example, "3" parses and is stored as string, while XML rowset text makes
					// parseInt throw and is stored as rowset.
					Integer.parseInt(value);
					r.setString("string", value);
				}
				catch (Exception ex) {
					r.setString("rowset", value);
				}
			}
			else {
				// Any other cmd value becomes a failed response with the command appended to the
				// message.
				throw new HgException("无效命令" + cmd);
			}
		}
		catch (Exception ex) {
			// Every exception, including a missing required parameter, becomes a failed response
			// instead of propagating. The message goes to errorMessage and the stack text to
			// causeMessage.
			r.success = false;
			r.errorMessage = ex.getMessage();
			r.causeMessage = HgException.getStackMsg(ex);
		}
		finally {
			// The temporary connection is closed whether the command succeeded or failed. A
			// failure while closing is only logged, so it cannot replace the result already in r.
			if (connClosable) {
				try {
					JdbcConnector.close(connectId);
				}
				catch (Exception ex) {
					Log.error(HgException.getStackMsg(ex));
				}
				// Cleared so no renderer echoes the id of a connection that is now closed, as the
				// close command does on its own path.
				connectId = null;
			}
		}
		// Only "xml", "wml" and "json" pick their own renderer; a missing or any other value falls
		// through to HTML.
		format = request.getParameter("format");
		try {
			if (format != null && format.equals("xml"))
				writeXml(response, r, connectId);
			else if (format != null && format.equals("wml"))
				writeWml(response, r, connectId, request.getRequestURI());
			else if (format != null && format.equals("json")) {
				writeJson(response, r, connectId);
			}
			else {
				// sql is still null for conn, hello and close, or when validation failed before it
				// was read; an empty string prefills the textarea instead.
				if (sql == null) {
					sql = "";
				}
				writeHtml(response, r, connectId, sql);
			}
		}
		catch (Exception ex) {
			// Rendering errors are only logged, so the client may receive a partial or empty body.
			Log.error(HgException.getStackMsg(ex));
		}
	}

	/**
	 * Returns the connection id from JdbcConnector.connect. An explicit driver uses driver and url
	 * as given. Otherwise inst is required and the local URL is built from it, e.g. inst=demo
	 * gives "jdbc:hg:loc:demo".
	 */
	private String openConnection(HttpServletRequest request) throws Exception {
		String driver = request.getParameter("driver");
		String url = request.getParameter("url");
		String user = request.getParameter("user");
		String pass = request.getParameter("pass");
		String inst = request.getParameter("inst");
		if (isNotEmpty(driver))
			return JdbcConnector.connect(driver, url, user, pass);
		else {
			requireParam(inst, "inst");
			return JdbcConnector.connect("com.hg.jdbc.HgLocDriver", "jdbc:hg:loc:" + inst, user, pass);
		}
	}
	/**
	 * True for any non-null string of length one or more, so whitespace-only values count as
	 * present.
	 */
	private boolean isNotEmpty(String s) {
		if (s != null && s.length() > 0)
			return true;
		else
			return false;
	}
	/**
	 * The thrown message names the parameter and ends up in errorMessage of the failed response.
	 */
	private static void requireParam(String s, String paramName) throws HgException {
		if (s == null || s.length() == 0) {
			throw new HgException("参数" + paramName + "不能为空");
		}
	}
	/**
	 * Builds an html body of list items: first a form for the next request, then the success flag,
	 * then either the result or the error and cause. The page is written with asXML, so it is
	 * XML-serialized markup with no doctype.
	 */
	private void writeHtml(HttpServletResponse response, XmlResponse r, String connectId, String sql) throws Exception {
		Element html = DocumentHelper.createElement("html");
		Element body = DocumentHelper.createElement("body");
		html.add(body);
		{
			Element liSuccess = DocumentHelper.createElement("li");
			{
				Element form = DocumentHelper.createElement("form");
				{
					form.addAttribute("method", "post");
					Element table = DocumentHelper.createElement("table");
					{
						form.add(table);
						Element tr = DocumentHelper.createElement("tr");
						{
							table.add(tr);
							Element input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "user");
								input.addAttribute("type", "text");
								input.addAttribute("value", "");
							}
							addFormCell(tr, "user", input);

							input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "pass");
								input.addAttribute("type", "password");
								input.addAttribute("value", "");
							}
							addFormCell(tr, "pass", input);
						}
						tr = DocumentHelper.createElement("tr");
						{
							table.add(tr);
							Element input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "inst");
								input.addAttribute("type", "text");
								input.addAttribute("value", "");
							}
							addFormCell(tr, "inst", input);

							input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "connid");
								input.addAttribute("type", "text");
								// Prefilled with the current id so the next submission reuses the
								// connection; after close or a temporary connection the id is
								// null.
								input.addAttribute("value", connectId);
							}
							addFormCell(tr, "connid", input);
						}
						tr = DocumentHelper.createElement("tr");
						{
							table.add(tr);
							Element select = DocumentHelper.createElement("select");
							{
								select.addAttribute("name", "cmd");
								Element option = DocumentHelper.createElement("option");
								{
									option.addAttribute("value", "execute");
									option.setText("execute");
									select.add(option);
								}
								option = DocumentHelper.createElement("option");
								{
									option.addAttribute("value", "query");
									option.setText("query");
									select.add(option);
								}
								Element option2 = DocumentHelper.createElement("option");
								{
									option2.addAttribute("value", "queryStr");
									option2.setText("queryStr");
									select.add(option2);
								}
								option = DocumentHelper.createElement("option");
								{
									option.addAttribute("value", "conn");
									option.setText("conn");
									select.add(option);
								}
								option = DocumentHelper.createElement("option");
								{
									option.addAttribute("value", "close");
									option.setText("close");
									select.add(option);
								}
							}
							addFormCell(tr, "cmd", select);
							
							Element select2 = DocumentHelper.createElement("select");
							{
								select2.addAttribute("name", "format");
								Element option = DocumentHelper.createElement("option");
								{
									option.addAttribute("value", "html");
									option.setText("html");
									select2.add(option);
								}
								Element option3 = DocumentHelper.createElement("option");
								{
									option3.addAttribute("value", "wml");
									option3.setText("wml");
									select2.add(option3);
								}
								Element option2 = DocumentHelper.createElement("option");
								{
									option2.addAttribute("value", "xml");
									option2.setText("xml");
									select2.add(option2);
								}
								Element option4 = DocumentHelper.createElement("option");
								{
									option4.addAttribute("value", "json");
									option4.setText("json");
									select2.add(option4);
								}
							}
							addFormCell(tr, "format", select2);
						}
						tr = DocumentHelper.createElement("tr");
						{
							table.add(tr);
							Element textarea = DocumentHelper.createElement("textarea");
							{
								textarea.addAttribute("name", "sql");
								textarea.addAttribute("rows", "5");
								textarea.addAttribute("cols", "40");
								textarea.setText(sql);
							}
							addFormCell(tr, "sql", textarea);
							((Element)tr.elements().get(1)).addAttribute("colspan", "3");
						}
						tr = DocumentHelper.createElement("tr");
						{
							table.add(tr);
							Element input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "offset");
								input.addAttribute("type", "text");
								input.addAttribute("value", "-1");
							}
							addFormCell(tr, "offset", input);
							input = DocumentHelper.createElement("input");
							{
								input.addAttribute("name", "count");
								input.addAttribute("type", "text");
								input.addAttribute("value", "-1");
							}
							addFormCell(tr, "count", input);
						}
					}

					Element input = DocumentHelper.createElement("input");
					{
						input.addAttribute("type", "submit");
					}
					form.add(input);
				}
				liSuccess.add(form);
			}
			body.add(liSuccess);
		}
		{
			Element li = DocumentHelper.createElement("li");
			{
				li.addAttribute("name", "success");
				li.setText(String.valueOf(r.success));
			}
			body.add(li);
		}
		// The string result takes precedence over the rowset. When neither is set, as for conn,
		// hello and close (which store connid or ok instead), the item gets dataType string with
		// no text.
		if (r.success) {
			Element li = DocumentHelper.createElement("li");
			{
				li.addAttribute("name", "result");
				if (r.getParam("string") != null) {
					li.addAttribute("dataType", "string");
					li.setText(r.getString("string"));
				}
				else {
					if (r.getParam("rowset") != null) {
						li.addAttribute("dataType", "rowset");
						// If either node is missing, the null it returns makes the loops below
						// throw, and doPost only logs that.
						Document parsedDocument = DocumentHelper.parseText(r.getParam("rowset").value.toString());
						Element fields = (Element)parsedDocument.selectSingleNode("/resultset/fields");
						Element rows = (Element)parsedDocument.selectSingleNode("/resultset/rows");
						Element fieldString = DocumentHelper.createElement("table");
						{
							fieldString.addAttribute("border", "1");
							li.add(fieldString);
							Element tr = DocumentHelper.createElement("tr");
							{
								tr.addAttribute("bgcolor", "#c0c0c0");
								tr.addAttribute("align", "center");
								fieldString.add(tr);
								// The header row comes from each field's name attribute. Row cells
								// are then emitted in document order, without being matched
								// against the fields.
								Iterator i = fields.elementIterator();
								while (i.hasNext()) {
									Element field = (Element)i.next();
									Element column = DocumentHelper.createElement("td");
									column.setText(field.attributeValue("name"));
									tr.add(column);
								}
							}
							Iterator irow = rows.elementIterator();
							while (irow.hasNext()) {
								Element row = (Element)irow.next();
								Element tr2 = DocumentHelper.createElement("tr");
								fieldString.add(tr2);
								Iterator icell = row.elementIterator();
								while (icell.hasNext()) {
									Element cell = (Element)icell.next();
									Element column = DocumentHelper.createElement("td");
									column.setText(cell.getText());
									tr2.add(column);
								}
							}
						}
					}
					else {
						li.addAttribute("dataType", "string");
					}
				}
			}
			body.add(li);
		}
		else {
			Element li = DocumentHelper.createElement("li");
			{
				li.addAttribute("name", "error");
				li.setText(r.errorMessage);
			}
			body.add(li);
			li = DocumentHelper.createElement("li");
			{
				li.addAttribute("name", "cause");
				li.setText(r.causeMessage);
			}
			body.add(li);
		}

		// The content type with its charset is set before getWriter so the writer encodes as
		// UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print(html.asXML());
		writer.close();
	}
	/**
	 * Appends two cells to tr: a grey caption cell reading "name:" and a cell holding the control.
	 */
	private void addFormCell(Element tr, String caption, Element element) {
		Element td = DocumentHelper.createElement("td");
		td.setText(caption + ":");
		td.addAttribute("bgcolor", "#c0c0c0");
		tr.add(td);
		td = DocumentHelper.createElement("td");
		td.add(element);
		tr.add(td);
	}

	/**
	 * Produces one WML card holding the success flag, the result or error, a paragraph of labelled
	 * inputs, and a do/go action that posts those inputs back to requestUri.
	 */
	private void writeWml(HttpServletResponse response, XmlResponse r, String connectId, String requestUri) throws Exception {
		Document doc2 = DocumentHelper.createDocument();
		Element wml = DocumentHelper.createElement("wml");
		doc2.add(wml);
		Element card = DocumentHelper.createElement("card");
		wml.add(card);
		card.addAttribute("title", "HGSQL");
		{
			Element p = DocumentHelper.createElement("p");
			p.setText(String.valueOf(r.success));
			card.add(p);
			if (r.success) {
				p = DocumentHelper.createElement("p");
				{
					if (r.getParam("string") != null) {
						p.setText(r.getString("string"));
					}
					else {
						if (r.getParam("rowset") != null) {
							Document parsedDocument = DocumentHelper.parseText(r.getParam("rowset").value.toString());
							Element fields = (Element)parsedDocument.selectSingleNode("/resultset/fields");
							Element rows = (Element)parsedDocument.selectSingleNode("/resultset/rows");
							Element fieldString = DocumentHelper.createElement("table");
							{
								// WML tables require a columns attribute; it is set to the number
								// of field elements.
								fieldString.addAttribute("columns", String.valueOf(fields.elements().size()));
								p.add(fieldString);
								Element tr = DocumentHelper.createElement("tr");
								{
									fieldString.add(tr);
									Iterator i = fields.elementIterator();
									while (i.hasNext()) {
										Element field = (Element)i.next();
										Element column = DocumentHelper.createElement("td");
										column.setText(field.attributeValue("name"));
										tr.add(column);
									}
								}
								Iterator irow = rows.elementIterator();
								while (irow.hasNext()) {
									Element row = (Element)irow.next();
									Element tr2 = DocumentHelper.createElement("tr");
									fieldString.add(tr2);
									Iterator icell = row.elementIterator();
									while (icell.hasNext()) {
										Element cell = (Element)icell.next();
										Element column = DocumentHelper.createElement("td");
										column.setText(cell.getText());
										tr2.add(column);
									}
								}
							}
						}
					}
				}
				card.add(p);
			}
			else {
				// Only the error message is shown here, without the cause text; the paragraph
				// stays empty when the message is null.
				Element p2 = DocumentHelper.createElement("p");
				{
					if (r.errorMessage != null) {
						p2.setText(r.errorMessage);
					}
				}
				card.add(p2);
			}
		}
		Element p = DocumentHelper.createElement("p");
		{
			addLabel(p, "user");
			Element input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "user");
				input.addAttribute("type", "text");
				input.addAttribute("value", "");
			}
			p.add(input);
			addLabel(p, "pass");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "pass");
				input.addAttribute("type", "password");
				input.addAttribute("value", "");
			}
			p.add(input);
			addLabel(p, "inst");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "inst");
				input.addAttribute("type", "text");
				input.addAttribute("value", "");
			}
			p.add(input);
			addLabel(p, "connid");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "connid");
				input.addAttribute("type", "text");
				input.addAttribute("value", connectId);
			}
			p.add(input);
			addLabel(p, "cmd");
			Element select = DocumentHelper.createElement("select");
			{
				select.addAttribute("name", "cmd");
				Element option = DocumentHelper.createElement("option");
				{
					option.addAttribute("value", "execute");
					option.setText("execute");
					select.add(option);
				}
				option = DocumentHelper.createElement("option");
				{
					option.addAttribute("value", "query");
					option.setText("query");
					select.add(option);
				}
				Element option2 = DocumentHelper.createElement("option");
				{
					option2.addAttribute("value", "queryStr");
					option2.setText("queryStr");
					select.add(option2);
				}
				option = DocumentHelper.createElement("option");
				{
					option.addAttribute("value", "conn");
					option.setText("conn");
					select.add(option);
				}
				option = DocumentHelper.createElement("option");
				{
					option.addAttribute("value", "close");
					option.setText("close");
					select.add(option);
				}
			}
			p.add(select);
			addLabel(p, "sql");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "sql");
				input.addAttribute("type", "text");
				// Unlike the HTML form, this field does not echo the previous SQL.
				input.addAttribute("value", "");
			}
			p.add(input);
			addLabel(p, "offset");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "offset");
				input.addAttribute("type", "text");
				input.addAttribute("value", "-1");
			}
			p.add(input);
			addLabel(p, "count");
			input = DocumentHelper.createElement("input");
			{
				input.addAttribute("name", "count");
				input.addAttribute("type", "text");
				input.addAttribute("value", "-1");
			}
			p.add(input);
			input = DocumentHelper.createElement("br");
			p.add(input);
		}
		card.add(p);
		Element go = DocumentHelper.createElement("go");
		{
			go.addAttribute("method", "post");
			go.addAttribute("href", requestUri);
			go.addAttribute("accept-charset", "UTF-8");
			// Each postfield sends the value of the input of the same name through its WML
			// variable.
			addPostField(go, "user");
			addPostField(go, "pass");
			addPostField(go, "inst");
			addPostField(go, "connid");
			addPostField(go, "cmd");
			addPostField(go, "sql");
			addPostField(go, "offset");
			addPostField(go, "count");
			// Fixed to wml so the reply to this form is again rendered as WML.
			Element postField = DocumentHelper.createElement("postfield");
			{
				postField.addAttribute("name", "format");
				postField.addAttribute("value", "wml");
			}
			go.add(postField);
		}

		Element do0 = DocumentHelper.createElement("do");
		{
			do0.addAttribute("label", "提交");
			do0.addAttribute("type", "accept");
			do0.add(go);
		}
		card.add(do0);
		// The WML 1.1 doctype is attached before writing. The explicit UTF-8 OutputStreamWriter
		// matches the charset declared in the content type.
		doc2.setDocType(new DefaultDocumentType("wml", "-//WAPFORUM//DTD WML 1.1//EN", "http://www.wapforum.com/DTD/wml_1.1.xml"));
		response.setContentType("text/vnd.wap.wml;charset=UTF-8");
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		writer.write(doc2);
		writer.close();
	}
	/**
	 * Binds a postfield to the WML variable of the same name, e.g. "sql" gives the value "$(sql)".
	 */
	private void addPostField(Element go, String name) {
		Element postField = DocumentHelper.createElement("postfield");
		{
			postField.addAttribute("name", name);
			postField.addAttribute("value", "$(" + name + ")");
		}
		go.add(postField);
	}
	/**
	 * A line break followed by an italic "caption:" starts each labelled input on its own line.
	 */
	private void addLabel(Element p, String caption) {
		Element element;
		Element br;
		br = DocumentHelper.createElement("br");
		p.add(br);
		element = DocumentHelper.createElement("i");
		element.setText(caption + ":");
		p.add(element);
	}

	/**
	 * Writes a response element whose success and optional connid attributes are followed by
	 * either a result element or error and cause elements.
	 */
	private void writeXml(HttpServletResponse response, XmlResponse r, String connectId) throws Exception {
		Document doc = DocumentHelper.createDocument();
		Element e1 = DocumentHelper.createElement("response");
		doc.add(e1);
		e1.addAttribute("success", String.valueOf(r.success));
		if (connectId != null) {
			e1.addAttribute("connid", String.valueOf(connectId));
		}
		if (r.success) {
			Element e2 = DocumentHelper.createElement("result");
			if (r.getParam("string") != null) {
				e2.addAttribute("dataType", "string");
				e2.setText(r.getString("string"));
			}
			else {
				if (r.getParam("rowset") != null) {
					e2.addAttribute("dataType", "rowset");
					// Every child of the rowset's root, normally fields and rows, is moved under
					// the result element. setParent(null) clears each child's parent link, since
					// dom4j will not add an element that still has a parent.
					Element resultset = DocumentHelper.parseText(r.getParam("rowset").value.toString()).getRootElement();
					Iterator ie1 = resultset.elementIterator();
					while (ie1.hasNext()) {
						Element e1_child = (Element)ie1.next();
						e1_child.setParent(null);
						e2.add(e1_child);
					}
				}
				else {
					e2.addAttribute("dataType", "string");
				}
			}

			e1.add(e2);
		}
		else {
			Element e3 = DocumentHelper.createElement("error");
			{
				e3.setText(r.errorMessage);
				e1.add(e3);
			}
			e3 = DocumentHelper.createElement("cause");
			{
				e3.setText(r.causeMessage);
				e1.add(e3);
			}
		}
		response.setContentType("text/xml;charset=UTF-8");
		OutputFormat format = OutputFormat.createPrettyPrint();
		// Text trimming is turned off so whitespace inside string values and cells is kept in the
		// pretty-printed output.
		format.setTrimText(false);
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(response.getOutputStream(), format);
		writer.write(doc);
		writer.close();
	}
	/**
	 * Builds the text by hand. Keys are unquoted and connid is appended as it is, so the result is
	 * a JavaScript object literal rather than strict JSON. For example, a string result "3"
	 * without connid gives {success:true,result:{dataType:"string",value:"3"}}.
	 */
	private void writeJson(HttpServletResponse response, XmlResponse r, String connectId) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("{success:").append(r.success);
		if (connectId != null) {
			buf.append(",").append("connid:").append(connectId);
		}
		if (r.success) {
			buf.append(",").append("result:{");
			if (r.getParam("string") != null) {
				buf.append("dataType:\"string\"");
				// The two closing braces end both the result object and the outer object.
				buf.append(",value:").append(toJsonString(r.getString("string"))).append("}}");
			}
			else {
				if (r.getParam("rowset") != null) {
					buf.append("dataType:\"rowset\",value:{fields:[");
					Document parsedDocument = DocumentHelper.parseText(r.getParam("rowset").value.toString());
					Element fields = (Element)parsedDocument.selectSingleNode("/resultset/fields");
					Element rows = (Element)parsedDocument.selectSingleNode("/resultset/rows");
					{
						// Each field is written as {name:...,type:...}, with a comma before every
						// field except the first.
						boolean first = true;
						Iterator i = fields.elementIterator();
						while (i.hasNext()) {
							Element field = (Element)i.next();
							if (!first) {
								buf.append(",");
							}
							first = false;
							buf.append("{");
							buf.append("name:").append(toJsonString(field.attributeValue("name")));
							buf.append(",");
							buf.append("type:").append(toJsonString(field.attributeValue("type")));
							buf.append("}");
						}
					}
					buf.append("],rows:[");
					{
						boolean firstRow = true;
						// Reset at the start of every row so that commas separate cells only
						// within a row.
						boolean bFirstCell = true;
						Iterator irow = rows.elementIterator();
						while (irow.hasNext()) {
							Element row = (Element)irow.next();
							if (!firstRow) {
								buf.append(",");
							}
							firstRow = false;
							bFirstCell = true;
							buf.append("[");
							Iterator icell = row.elementIterator();
							while (icell.hasNext()) {
								if (!bFirstCell) {
									buf.append(",");
								}
								bFirstCell = false;
								Element cell = (Element)icell.next();
								buf.append(toJsonString(cell.getText()));
							}
							buf.append("]");
						}
					}
					// Closes the rows array, the value object, the result object and the outer
					// object, in that order.
					buf.append("]}}}");
				}
				else {
					// Neither a string nor a rowset was stored, so the result object carries only
					// its dataType.
					buf.append("dataType:\"string\"}}");
				}
			}

		}
		else {
			buf.append(",error:").append(toJsonString(r.errorMessage));
			buf.append(",cause:").append(toJsonString(r.causeMessage));
			buf.append("}");
		}

		response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print(buf.toString());
		writer.close();
	}
	private static String toJsonString(String s) {
		char[] chars = s.toCharArray();
		StringBuffer buf = new StringBuffer();
		buf.append("\"");
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\\')
				buf.append("\\\\");
			else if (chars[i] == '\"')
				buf.append("\\\"");
			else if (chars[i] == '\n')
				buf.append("\\n");
			else if (chars[i] == '\r')
				buf.append("\\r");
			else if (chars[i] == '\t')
				buf.append("\\t");
			else if (chars[i] == '<')
				buf.append("\\u003c");
			else if (chars[i] == '>')
				buf.append("\\u003e");
			else
				buf.append(chars[i]);
		}
		buf.append("\"");
		return buf.toString();
	}
}
