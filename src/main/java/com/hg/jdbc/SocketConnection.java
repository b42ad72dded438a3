/*
 * Talks to the database server over TCP, optionally with SSL, by sending one XML Request per call
 * and reading one XmlResponse back. The constructor records host, port, instance and credentials,
 * builds the JDBC URL and calls connect, whose returned connid is stamped on every later request.
 * execute and executeQuery turn result replies into ValueSaver objects via toResultSet, and
 * fetchRows and closeResult work on the resid handed to those objects. connect also starts a Timer
 * that runs a task every ten minutes, and keepAlive reconnects when the server answers hello with
 * ok=false. close stops the timer and ends the server session.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.DataIO;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.KeyManagerWrapper;
import com.hg.util.NamedValue;
import com.hg.util.RemoteException;
import com.hg.util.Request;
import com.hg.util.ServerConfig;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 JDBC连接对象, 使用TCP连接数据库.
*/
public class SocketConnection extends BaseConnection {
    
    // 密码
    protected String password;
    
    // socket连接的主机名, 端口
    protected String host;
    protected int port;
    
    // 连接的数据库实例名
    protected String instance;
    
    // socket连接的连接id, 即conn命令返回的connid.
    protected String connId;
    
    // 是否使用SSL连接
    private boolean secure = false;
    // 安全连接时使用的客户端证书别名
    private String clientAlias = "";
    
    // 保持连接的计时器 
    protected Timer keepAliveTimer;
    
    public SocketConnection () throws SQLException {
        super ();
    }
    
    /**
      连接到数据库实例.
      @param host String, 数据库地址.
      @param port int, 数据库端口.
      @param instance String, 数据库实例名.
      @param user String, 用户名.
      @param password String, 密码.
      @param secure boolean, 是否使用SSL连接
      @param clientAlias String, 客户端证书别名
      @throws SQLException, 如果连接失败.
    */
    public SocketConnection (String host, int port, String instance, String user, String password,
       boolean secure, String clientAlias) throws SQLException {
        super ();
        this.host = host;
        this.port = port;
        this.instance = instance;
        this.user = user;
        this.password = password;
        // The URL gains an s after net for SSL and a trailing alias segment. For example, host db,
        // port 5000, instance main, secure with alias c1 gives jdbc:hg:nets:@db:5000:main:c1, and
        // without SSL it gives jdbc:hg:net:@db:5000:main.
        url = new StringBuffer ("jdbc:hg:net")
          .append (secure ? "s" : "")
          .append (":@")
          .append (host)
          .append (":")
          .append (port)
          .append (":")
          .append (instance)
          .append (secure ? new StringBuffer (":").append (clientAlias).toString () : "")
          .toString ();
        // secure and clientAlias must be set before connect, because send reads them to choose
        // between a plain and an SSL socket.
        this.secure = secure;
        this.clientAlias = clientAlias;
        connect ();
    }

    private void connect () throws SQLException {
        // 创建连接
        Request req = new Request ();
        // The conn request carries instance and credentials without setting req.conn; the connid
        // in the reply then identifies the session for every later request.
        req.cmd = "conn";
        req.setString ("inst", instance);
        req.setString ("user", user);
        req.setString ("pass", password);
        XmlResponse res = send (req);
        this.connId = res.getString ("connid");        
        // Any earlier timer is cancelled first so that reconnecting from keepAlive does not leave
        // two timers running.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel ();
        }
        keepAliveTimer = new Timer ();
        // The first run is immediate (delay 0), then every 10 * 60 * 1000 = 600000 ms, i.e. ten
        // minutes, on the timer's own thread.
        keepAliveTimer.schedule (new EClosure (this), 0, 10 * 60 * 1000);
    }

    /**
      执行数据库更新
      @param sql String, 要执行的SQL语句.
      @return int, 影响的行数.
      @throws SQLException, 如果执行错误.
    */
    public int executeUpdate (final String sql) throws SQLException {
        // The reply value is parsed as a row count; when its text is not an integer, 0 is returned
        // instead of an error.
        String result = execute (sql).value.toString ();
        try {
            return Integer.parseInt (result);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
      执行Sql语句.
      @param sql String, 要执行的SQL语句.
      @return NamedValue, 执行结果.
      @throws SQLException, 如果执行错误.
    */
    public NamedValue execute (final String sql) throws SQLException {
        Request req = new Request ();
        req.conn = connId;
        req.cmd = "execute";
        req.setString ("sql", sql);
        XmlResponse res = send (req);
        // A res_type of 9001 marks a result-set reply, built through toResultSet. The type code is
        // kept as the NamedValue's second argument so HgStatement.execute can branch on it, and
        // every other reply keeps the raw res string.
        if (res.getInt ("res_type") == 9001) {
            try {
                return new NamedValue ("res", res.getInt ("res_type"), toResultSet (res));
            } catch (HgException e) {
                throw new RemoteException (e.getMessage (), e.getStackTraceMsg ());
            }
        } else {
            return new NamedValue ("res", res.getInt ("res_type"), res.getString ("res"));
        }
    }

    // 保持连接
    final void keepAlive () {
        // Sends hello on the current connid; a reply with ok equal to false triggers a fresh
        // connect, which replaces connId and restarts the timer. Every exception is swallowed, so
        // a failed ping never reaches the timer or a caller.
        Request req = new Request ();
        req.conn = connId;
        req.cmd = "hello";
        try {
            XmlResponse res = send (req);
            if (res.getString ("ok").equals ("false")) {
                connect ();
            }
        } catch (Exception e) {
            // 不处理
        }
    }
    
    /**
      执行查询语句.
      @param sql String, 要知行的查询语句.
      @return ResultSet, 返回的数据结果集.
      @throws SQLException, 当执行错误时.
    */
    public ResultSet executeQuery (final String sql) throws SQLException {
        Request req = new Request ();
        req.conn = connId;
        req.cmd = "query";
        req.setString ("sql", sql);
        // The reply is converted to a result set without checking res_type.
        XmlResponse res = send (req);
        try {
            return toResultSet (res);
        } catch (HgException e) {
            throw new RemoteException (e.getMessage (), e.getStackTraceMsg ());
        }
    }

    /**
     * Builds column descriptors from the fields rowset, one per row from fname and ftype, and
     * pairs them with the resid and the row count. No rows are read here; fetchRows fetches them
     * by resid.
     */
    private ValueSaver toResultSet (XmlResponse res) throws HgException {
        ArrayList<Field> fields = new ArrayList<Field> ();
        RowSet fieldSet = res.getRowSet ("fields"); 
        for (int i = 0; i < fieldSet.size (); i ++) {
            fields.add (new Field (
                fieldSet.get (i).getString ("fname"),
                fieldSet.get (i).getInt ("ftype")
            ));
        }
        // count arrives as text and is parsed; a non-numeric value raises NumberFormatException.
        int count = Integer.parseInt (res.getString ("count"));
        return new ValueSaver (this, res.getString ("resid"), fields, count);
    }

    /**
     * Asks for count rows starting at offset from the server-side result named by resId; both
     * numbers travel as strings.
     */
    public RowSet fetchRows (String resId, int offset, int count) throws SQLException {
        Request req = new Request ();
        req.conn = this.connId;
        req.cmd = "fetch_rows";
        req.setString ("resid", resId);
        req.setString ("offset", String.valueOf (offset));
        req.setString ("count", String.valueOf (count));
        XmlResponse res = send (req);
        return res.getRowSet ("rowset");
    }
    
    /**
     * Releases the server-side result resId and returns the server's res text.
     */
    public String closeResult (String resId) throws SQLException {
        Request req = new Request ();
        req.conn = this.connId;
        req.cmd = "close_res";
        req.setString ("resid", resId);
        XmlResponse res = send (req);
        return res.getString ("res");
    }
    
    /**
     * Each request opens a new socket, writes the XML with DataIO, flushes, reads one reply and
     * closes the socket in finally, so no socket outlives a call even when writing or reading
     * fails. The reply is parsed only after the socket is closed. An unsuccessful reply becomes a
     * RemoteException carrying the server's error and cause, and IOExceptions are wrapped with a
     * 请求失败 prefix.
     */
    private XmlResponse send (Request req) throws SQLException {
        try {
            Socket s = null;
            if (secure) {
                s = createSslSocket ();
            } else {
                s = new Socket (host, port);
            }
            String r;
            try {
                DataOutputStream out = new DataOutputStream (s.getOutputStream ());
                DataInputStream in = new DataInputStream (s.getInputStream ());
                try {
                    DataIO.write (
                        req.toXml (),
                        out
                    );
                } catch (HgException e) {
                    throw new RemoteException (e.getMessage (), e.getStackTraceMsg ());
                }
                out.flush ();
                r = DataIO.read (in);
            } finally {
                s.close ();
            }
            XmlResponse res;
            try {
                res = new XmlResponse (r);
                if (!res.success) {
                    throw new RemoteException (res.errorMessage, res.causeMessage); 
                }
            } catch (HgException e) {
                throw new RemoteException (e.getMessage (), e.getStackTraceMsg ());
            }
            return res;
        } catch (IOException e) {
            throw new RemoteException ("请求失败:" + e.getMessage (), HgException.getStackTraceMsg (e));
        }
    }

    /**
     * Without a configured key store both manager arrays stay null, so SSLContext.init uses the
     * default key and trust managers of the installed providers. With one, the same JKS file,
     * opened through FilePath and unlocked with keyStorePassword, supplies both the client keys
     * and the trusted certificates.
     */
    private Socket createSslSocket () throws SQLException {
        try {
            KeyManager[] kms = null;
            TrustManager[] tms = null;
            if (ServerConfig.keyStoreUrl.length () > 0) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
                FilePath kfp = new FilePath (ServerConfig.keyStoreUrl);
                KeyStore ks = KeyStore.getInstance ("jks");
                InputStream kin = kfp.openInputStream ();
                ks.load (
                    kin, 
                    ServerConfig.keyStorePassword.toCharArray ()
                );
                kin.close ();
                kmf.init (ks, ServerConfig.keyStorePassword.toCharArray ());
                kms = kmf.getKeyManagers ();
                // When a client alias is given, each X509KeyManager is wrapped in
                // KeyManagerWrapper with that alias; other key managers are left as they are.
                if (clientAlias.length () > 0) {
                    for (int i = 0; i < kms.length; i ++) {
                        if (kms [i] instanceof X509KeyManager) {
                            kms [i] = new KeyManagerWrapper ((X509KeyManager)kms [i], clientAlias);
                        }
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
                tmf.init (ks);
                tms = tmf.getTrustManagers ();
            }
            SSLContext sslContext = SSLContext.getInstance ("SSL");
            sslContext.init (kms, tms, null);
            return sslContext
                    .getSocketFactory ()
                    .createSocket (host, port);        
        } catch (Exception e) {
            // Every failure here, from loading the store to opening the socket, reaches the caller
            // as an SQLException carrying only the original message.
            throw new SQLException (e.getMessage ());
        }
    }
    
    /**
      关闭连接
      @throws SQLException, 如果服务器端连接已经被关闭.
    */
    public void close () throws SQLException {
        // Closing twice does nothing.
        if (closed) {
            return;
        }
        // 注销保持连接的计时器
        if (keepAliveTimer != null) {
            // The timer is stopped before the server call, so no more pings are scheduled even if
            // close_conn fails. closed stays false in that case, so close can be called again.
            keepAliveTimer.cancel ();
            keepAliveTimer = null;
        }
        Request req = new Request ();
        req.conn = connId;
        req.cmd = "close_conn";
        XmlResponse res = send (req);
        if (res.success) {
            closed = true;
        } else {
            throw new RemoteException (res.errorMessage, res.causeMessage);
        }
    }

    /**
      创建Statement对象, 可发送SQL语句到数据库.
      @throws SQLException, 如果发送SQL到数据库失败时.
    */
    public Statement createStatement () throws SQLException {
        // This and the other createStatement variants ignore their type, concurrency and
        // holdability arguments and return a plain HgStatement bound to this connection.
        return new HgStatement (this);
    }
    
    /**
      获取MetaData对象, 通过MetaData对象可获取数据库的详细信息.
      @throws SQLException, 如果获取MetaData信息失败时.
    */
    public java.sql.DatabaseMetaData getMetaData () throws SQLException {
        return new SocketMetaData (this);
    }

    /**
      创建Statement对象, 可发送SQL语句到数据库.
      @param resultSetType int, 结果集的模式(未使用).
      @param resultSetConcurrency int, 结果集的并行控制(未使用).
      @throws SQLException, 如果发送SQL到数据库失败时.
    */
    public Statement createStatement (int resultSetType, int resultSetConcurrency) throws SQLException {
        return new HgStatement (this);
    }

    /**
      创建Statement对象, 可发送SQL语句到数据库.
      @param resultSetType int, 结果集的模式(未使用).
      @param resultSetConcurrency int, 结果集的并行控制(未使用).
      @param resultSetHoldability int, 数据库提交后结果集是否继续可用(未使用).
      @throws SQLException, 如果发送SQL到数据库失败时.
    */
    public Statement createStatement (int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
        return new HgStatement (this);
    }
    
    /**
      创建PreparedStatement对象, 可发送SQL语句到数据库.
      @param sql java.lang.String, SQL语句.
      @throws SQLException, 如果发送SQL到数据库失败时.
    */
    public PreparedStatement prepareStatement (java.lang.String sql) throws SQLException {
        // All prepareStatement overloads ignore their extra arguments, including generated-key
        // requests, and build a SocketPreparedStatement from the SQL alone.
        return new SocketPreparedStatement (this, sql);
    }

    public java.sql.PreparedStatement prepareStatement (java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return new SocketPreparedStatement (this, sql);
    }
    public java.sql.PreparedStatement prepareStatement (java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return new SocketPreparedStatement (this, sql);
    }
    public java.sql.PreparedStatement prepareStatement (java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return new SocketPreparedStatement (this, sql);
    }
    public java.sql.PreparedStatement prepareStatement (java.lang.String sql, int [] columnIndexes) throws java.sql.SQLException {
        return new SocketPreparedStatement (this, sql);
    }
    public java.sql.PreparedStatement prepareStatement (java.lang.String sql, java.lang.String [] columnNames) throws java.sql.SQLException {
        return new SocketPreparedStatement (this, sql);
    }
}
