/*
 * Implements a JDBC connection that talks to the server over HTTP. Each operation becomes a
 * form-encoded POST body in sendRequest, and parseResponse turns the XML reply into an XmlResponse
 * holding either a string or a RowSet result. The constructor builds the JDBC url and the base
 * HTTP address. connectHttp then logs in, stores the server's connection id, and starts a timer
 * that runs a task built on this connection at once and every ten minutes. Later requests carry
 * that id, and close stops the timer, ends the session and clears the id.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.NamedValue;
import com.hg.util.RemoteException;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.sql.Types;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
JDBC Connection Class over HTTP
*/
public class HttpConnection extends SocketConnection {
    /**
     * Target of every POST; it is set once in the constructor and never holds query parameters,
     * since all of them travel in the request body.
     */
    private String baseUrl = "";
    /**
     Establish connection to the server by host, port, instance, user, and pass
     @param host String
     @param port int
     @param instance name
     @param user name
     @param pass password
     @throws SQLException while error occur
     */
    public HttpConnection (String host, int port, String instance, String user, String pass) throws SQLException {
        this.host = host;
        this.port = port;
        this.instance = instance;
        this.user = user;
        this.password = pass;
        // The JDBC url keeps host exactly as given, so a host that has a path is copied into the
        // url with that path.
        url = new StringBuffer ("jdbc:hg:http:@")
            .append (host)
            .append (":")
            .append (this.port)
            .append (":")
            .append (instance)
            .toString ();
        // When host has a path after a slash at an index above 0, the port is inserted before that
        // path. For example, host srv/api with port 8080 gives srv:8080/api after the http scheme.
        // A host with no slash, or one starting with a slash, takes the else branch and gets the
        // port appended at the end.
        if (host.indexOf ("/") > 0) {
            baseUrl = new StringBuffer ("http://")
                .append (host.substring (0, host.indexOf ("/")))
                .append (":")
                .append (this.port)
                .append (host.substring (host.indexOf ("/")))
                .toString ();
        } else {
            baseUrl = new StringBuffer ("http://")
                .append (host)
                .append (":")
                .append (port)
                .toString ();
        }
        // Must come last because sendRequest needs baseUrl; if the server refuses the login, the
        // constructor fails with the server's error.
        connectHttp ();
    }
    
    private void connectHttp () throws SQLException {
        // 创建连接
        HashMap<String, String> req = new HashMap<String, String> ();
        req.put ("inst", instance);
        req.put ("user", user);
        req.put ("pass", password);
        // connId is still null on the first login, so no connid is sent; on a later login the old
        // id is sent along.
        XmlResponse res = sendRequest ("conn", req);
        this.connId = res.getString ("connid");    
        // Cancelling the previous timer keeps a repeated login from stacking a second periodic
        // task.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel ();
        }
        keepAliveTimer = new Timer ();
        // With a delay of 0 and a period of 10 * 60 * 1000 = 600000 ms, the task runs at once and
        // then every ten minutes.
        keepAliveTimer.schedule (new GClosure (this), 0, 10 * 60 * 1000);
    }
    
    /**
     Execute an SQL statement
     @param expression SQL statement
     @return the result value; a result set is wrapped as a ResultSet
     @throws SQLException if any error occur
     */
    public NamedValue execute (final String expression) throws SQLException {
        HashMap<String, String> req = new HashMap<String, String> ();
        req.put ("sql", expression);
        XmlResponse res = sendRequest ("execute", req);
        final NamedValue result = res.getParam ("result"); 
        // A length of 9001 marks a rowset result; its value is cast to RowSet and wrapped in a
        // ValueSaver bound to this connection.
        if (result.length == 9001) {
            return new NamedValue ("result", 9001, new ValueSaver (this, (RowSet)result.value));
        } else {
            // Any other result whose text parses as an int is re-tagged with length -5 and keeps
            // its value. So "42" comes back with length -5, while "ok" or "3.5" fall through and
            // are returned unchanged.
            try {
                Integer.parseInt (result.value.toString ());
                return new NamedValue ("result", -5, result.value);
            } catch (NumberFormatException e) {
                return result;
            }
        }
    }

    // 保持连接
    final void checkConnection () {
        // The hello request carries only the stored connid. A reply whose ok is "false" triggers a
        // full login with the saved credentials, which also replaces the timer. Any failure,
        // including a failed login, is dropped, so this method never throws.
        try {
            XmlResponse res = sendRequest ("hello", null);
            if (res.getString ("ok").equals ("false")) {
                connectHttp ();
            }
        } catch (Exception e) {
            // 不处理
        }
    }
    
    /**
     Execute query method
     @param expression SQL query
     @return the query result
     @throws SQLException if any error occur
     */
    public ResultSet executeQuery (final String expression) throws SQLException {
        HashMap<String, String> req = new HashMap<String, String> ();
        req.put ("sql", expression);
        // The reply's result must be a rowset; it is wrapped in a ValueSaver tied to this
        // connection.
        XmlResponse res = sendRequest ("query", req);
        return new ValueSaver (this, res.getRowSet ("result"));    
    }
    
    /**
     Does nothing over HTTP.
     @param handle object handle returned by server.
     @return always an empty string.
     @throws SQLException never
     */
    public String closeResult (String handle) throws SQLException {
        return "";
    }
    
    
    private XmlResponse sendRequest (String cmd, HashMap<String, String> params) throws RemoteException {
        // The body starts with format=xml&cmd=<cmd>, then &connid when a session exists, then each
        // extra parameter. For execute with sql select 1, the tail is &sql=select+1.
        StringBuffer body = new StringBuffer ("format=xml&cmd=").append (cmd);
        if (this.connId != null) {
            body.append ("&connid=").append (connId);
        }
        // Every failure, whether network, parsing or a server-reported error, leaves this method
        // as a RemoteException built from the caught exception's message and its stack trace text.
        try {
            // 附加额外参数
            if (params != null) {
                // HashMap order is unspecified, so parameters may appear in any order; only values
                // are URL-encoded, and keys are appended as they are.
                Iterator<String> keys = params.keySet ().iterator ();
                while (keys.hasNext ()) {
                    String key = keys.next ();
                    body.append ("&")
                        .append (key)
                        .append ("=")
                        .append (urlEncode (params.get (key)));
                }
            }
            // 将请求发送到服务端, 参数放在POST请求体中而不在URL上
            HttpURLConnection conn = (HttpURLConnection)(new URL (baseUrl)).openConnection ();
            // Enabling output makes HttpURLConnection send the body as a POST.
            conn.setDoOutput (true);
            OutputStream out = conn.getOutputStream ();
            out.write (body.toString ().getBytes ("UTF-8"));
            out.close ();
            // Reading the input stream sends the request and waits for the whole reply before the
            // connection is disconnected.
            XmlResponse res = parseResponse (conn.getInputStream ());
            conn.disconnect ();
            // 解析服务端返回的信息
            if (res.success == false) {
                throw new RemoteException (res.errorMessage, res.causeMessage);
            }
            return res;
        } catch (Exception e) {
            throw new RemoteException (e.getMessage (), HgException.getStackTraceMsg (e));
        }
    }
    
    private XmlResponse parseResponse (InputStream in) throws Exception {
        SAXReader r = new SAXReader ();
        // 不加载外部实体和DTD
        r.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        r.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        r.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document d = r.read (in);
        XmlResponse res = new XmlResponse ();
        
        Element e = d.getRootElement ();
        // Boolean.valueOf returns true only for "true", ignoring case, so a missing or different
        // success attribute counts as failure.
        res.success = Boolean.valueOf (e.attributeValue ("success"));
        // The connid is copied only when the root element carries it; connectHttp reads it from
        // here after login.
        if (e.attribute ("connid") != null) {
            res.setString ("connid", e.attributeValue ("connid"));
        }
        if (res.success) {
            Element result = e.element ("result");
            // A result with dataType rowset is built into a RowSet, and any other type is kept as
            // its text.
            String type = result.attributeValue ("dataType");
            if (type.equals ("rowset")) {
                // 分析字段信息
                ArrayList<Field> fields = new ArrayList<Field> ();
                Element fe = result.element ("fields");
                Iterator<Element> fit = fe.elementIterator ("field");
                String prevName = "";
                while (fit.hasNext ()) {
                    Element field = fit.next ();
                    Field f = new Field ();
                    f.name = field.attributeValue ("name");
                    String tn = field.attributeValue ("type");
                    // Only BIGINT and DOUBLE keep their own JDBC type; every other server type
                    // name is treated as VARCHAR.
                    if (tn.equals ("BIGINT")) {
                        f.type = Types.BIGINT;
                    } else if (tn.equals ("DOUBLE")) {
                        f.type = Types.DOUBLE;
                    } else {
                        f.type = Types.VARCHAR;
                    }
                    fields.add (f);
                }
                RowSet rs = new RowSet (fields);
                Element re = result.element ("rows");
                Iterator<Element> rit = re.elementIterator ("row");
                while (rit.hasNext ()) {
                    Element prow = rit.next ();
                    // 遍历每一个字段
                    Row nr = rs.add ();
                    int idx = 0;
                    // Cells are matched to fields by position, so a row's first child fills column
                    // 0 and is converted by ValueConverter using that field's type. A row with
                    // more children than there are fields makes fields.get throw.
                    Iterator<Element> pit = prow.elementIterator ();
                    while (pit.hasNext ()) {
                        Element pf = pit.next ();
                        // 搜索对应的字段信息
                        Field f = fields.get (idx ++);
                        // 根据字段信息构造数据对象
                        nr.set (idx - 1, ValueConverter.parseByType (pf.getText (), f.type));
                    }
                }
                res.setRowSet ("result", rs);
            } else {
                res.setString ("result", result.getText ());
            }
        } else {
            // A failed reply must contain error and cause elements, whose texts become the
            // messages of the exception sendRequest raises.
            res.errorMessage = e.element ("error").getText ();
            res.causeMessage = e.element ("cause").getText ();
        }
        return res;
        
    }
    
    /**
     * URLEncoder with UTF-8 turns spaces into + and escapes & and =, so a value cannot break the
     * body's key=value layout.
     */
    private static String urlEncode(String s) throws Exception {
        // 使用URLEncoder.encode对String进行URL编码
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The keep-alive timer is stopped and dropped before the close request is sent.
     */
    public void close () throws SQLException {
        // 注销保持连接的计时器
        keepAliveTimer.cancel ();
        keepAliveTimer = null;
        XmlResponse res = sendRequest ("close", null);
        if (res.success) {
            // Clearing connId means any later request is sent without a connid.
            this.closed = true;
            this.connId = null;
        } else {
            throw new RemoteException (res.errorMessage, res.causeMessage);
        }
    }

}
