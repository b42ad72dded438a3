/*
 * Runs a socket server on port 2007 unless a "port" option overrides it. Each handleRequest call
 * reads a UTF string through DataIO, parses it into a Request, dispatches on its cmd, and writes
 * an XmlResponse back the same way. "hello" reports whether a connection id is registered, "conn"
 * opens a connection through ConnectionOpener and registers a ConnectionEntry under the entry's
 * id, and "close_conn" removes one. Any other command goes to the entry for the request's
 * connection id. Failures of conn and close_conn are returned as unsuccessful responses instead of
 * being thrown.
 */
package com.hg.jdbc;

import com.hg.sql.Server;
import com.hg.util.Base64Codec;
import com.hg.util.ConnectionCloser;
import com.hg.util.ConnectionOpener;
import com.hg.util.DataIO;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Request;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

/**
 * 用于HG数据库的JDBC连接请求服务程序
 * 
 **/

public class JdbcServer extends Server {

	public JdbcServer() throws HgException {
		super();
	}

	public void init() throws HgException {
		// Must run before main reads getPort, since it sets the default port.
		port = 2007;
	}

	protected ClientHandler newClientHandler(Socket sck) {
		return new RequestHandler(this, sck);
	}

	protected void finalize() {
		// Closes every registered connection if the garbage collector finalizes the server.
		connMgr.closeAll();
	}

	class RequestHandler extends Server.ClientHandler {

		public RequestHandler(Server server, Socket socket) {
			super(server, socket);
		}

		protected Request readRequest() throws Exception {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			
			String request = DataIO.readUTF(in);
			Request req = new Request(request);

			return req;
		}
		
		protected void writeResponse(XmlResponse response) throws Exception {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			
			String result = response.toXml();
			
			DataIO.writeUTF(result, out);
			out.flush();
		}

		public void handleRequest() throws Exception {

			Request req = readRequest();
			XmlResponse rsp = new XmlResponse();

			if (req.cmd.equals("hello")) {
				rsp.success = true;
				rsp.setString("ok", String.valueOf(server.connMgr.get(req.conn) != null));
			} else if (req.cmd.equals("conn")) {
				String driver = req.getString("driver");
				String connURL = req.getString("url");
				String user = req.getString("user");
				String password = req.getString("pass");
				try {
					Log.info("尝试连接数据库" + ",IP(" + socket.getInetAddress().getHostAddress() + ")"  + " 用户(" + user + ") 数据库(" + driver + ")");
					final ConnectionEntry ce = new ConnectionEntry(ConnectionOpener.connect(driver, connURL, user, password));
					// The manager stores the entry wrapped in a closer whose close delegates to
					// the entry.
					server.connMgr.put(ce.getId(), new ConnectionCloser(ce) {
						public void close() throws Exception {
							((ConnectionEntry)target).close();
						}
					});
					rsp.setString("connid", ce.getId());
					rsp.setString("dbname", ce.getDbName());
					rsp.success = true;
					Log.info("连接成功,连接ID:" + ce.getId());
				} catch (Exception ex) {
					rsp.success = false;
					rsp.errorMessage = HgException.getStackTraceMsg(ex);
					Log.info("连接失败:" + rsp.errorMessage);
				}
			} else if (req.cmd.equals("close_conn")) {
				String connid = req.conn;
				try {
					Log.info("尝试断开连接,连接ID:" + connid);
					ConnectionEntry ce = (ConnectionEntry)server.connMgr.get(connid);
					if (ce == null) {
						// An unknown id becomes a failed response through the catch below instead
						// of leaving the handler.
						throw new HgException("无效连接");
					}
					server.connMgr.remove(connid);
					rsp.success = true;
					Log.info("断开连接");
				} catch (Exception ex) {
					rsp.success = false;
					rsp.errorMessage = HgException.getStackTraceMsg(ex);
					Log.info("断开连接失败:" + rsp.errorMessage);
				}
			} else {
				String connid = req.conn;
				ConnectionEntry ce = (ConnectionEntry)server.connMgr.get(connid);
				if (ce != null) {
					rsp = ce.handle(req);
				} else {
					rsp.success = false;
					rsp.errorMessage = "无效连接";
				}
			}

			// Every branch reaches this line, so each request gets exactly one response unless
			// reading or ce.handle throws.
			writeResponse(rsp);
		}
	}
	
	public static void main(String[] args) {
		try {
			JdbcServer server = new JdbcServer();

			server.init();
			
			Map options = Base64Codec.parseOptions(args);
			int port = server.getPort();
			for (Iterator itr = options.keySet().iterator(); itr.hasNext(); ) {
				String opt = (String)itr.next();
				// Only the "port" option is used; other options are ignored, and toInt receives
				// the default port as its fallback.
				if (opt.equals("port")) {
					port = ValueConverter.toInt(options.get(opt), port);
				}
			}

			server.start(port);
		} catch (HgException e) {
			Log.error(e.getStackTraceMsg());
		}

	}
	
}
