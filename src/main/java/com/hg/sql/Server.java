/*
 * Serves requests over sockets, handling one request per connection and answering it with an XML
 * response. start opens a plain server socket, or an SSL one that requires client certificates
 * when secure is set. A thread then runs the accept loop in run, which passes each accepted socket
 * to a ClientHandler through SessionRegistry.execute. A handler reads one Request and answers
 * hello, conn and close_conn itself. Any other command goes to the Session registered in connMgr
 * under the request's connection id, provided the client's IP matches the one recorded when it
 * connected.
 */
package com.hg.sql;

import com.hg.util.ConnectionCloser;
import com.hg.util.ConnectionManager;
import com.hg.util.DataIO;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.KeyManagerWrapper;
import com.hg.util.Log;
import com.hg.util.Request;
import com.hg.util.ServerConfig;
import com.hg.util.SessionRegistry;
import com.hg.util.SysManager;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * 数据库访问服务端程序
 */
public class Server implements Runnable
{
  // 服务器工作端口
  protected int port = 1977;
  private boolean started = false;
  public ServerSocket serverSocket;
  private Thread serverThread;
  /**
   * Opens the Session for each conn request.
   */
  protected DbContext dbContext;
  /**
   * Maps connection ids from conn requests to closers that wrap their Sessions.
   */
  public ConnectionManager connMgr;
  /**
   * Read only by start, when the server socket is created.
   */
  private boolean secure; // 安全连接

  public int getPort()
  {
    return port;
  }

  public boolean isStart()
  {
    return started;
  }

  // 在指定端口启动服务
  public void start(int port)
      throws HgException
  {
    // Calling start twice throws; started is set once the socket is open and before the accept
    // thread runs (its loop runs while started), so a failed start leaves the server stopped.
    if (!started)
    {
      this.port = port;

      try
      {
        if (secure)
        {
          serverSocket = createSecureServerSocket();
        }
        else
        {
          serverSocket = new ServerSocket(port);
        }

        started = true;
        serverThread = new Thread(this);
        serverThread.start();
      }
      catch (Exception ex)
      {
        started = false;
        throw new HgException(ex);
      }

      Log.info((secure ? "安全":"")+"服务开始,端口"+this.port);
    }
    else
    {
      throw new HgException("服务器已经启动");
    }
  }

  // 建立安全SSL服务Socket
  private ServerSocket createSecureServerSocket()
                           throws Exception
  {
    KeyManager[] keyManagers = null;
    TrustManager[] trustManagers = null;

    // Without a keystore URL both manager arrays stay null, and SSLContext.init then uses the
    // platform's default key and trust managers.
    if (ServerConfig.keyStoreUrl.length() > 0)
    {
      // 初始化KeyManagerFactory
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
          KeyManagerFactory.getDefaultAlgorithm());
      FilePath file = new FilePath(ServerConfig.keyStoreUrl);
      // The keystore is read as JKS, and the same password unlocks both the store and its keys.
      KeyStore keyStore = KeyStore.getInstance("jks");
      InputStream stream = file.openStream();

      keyStore.load(stream, ServerConfig.keyStorePassword.toCharArray());
      stream.close();
      keyManagerFactory.init(keyStore, ServerConfig.keyStorePassword.toCharArray());
      keyManagers = keyManagerFactory.getKeyManagers();

      // 包装一下KeyManager
      if (ServerConfig.keyStoreAlias.length() > 0)
      {
        for (int i = 0; i < keyManagers.length; i++)
        {
          if (keyManagers[i] instanceof X509KeyManager)
          {
            keyManagers[i] = new KeyManagerWrapper( (X509KeyManager) keyManagers[i],
                ServerConfig.keyStoreAlias);
          }
        }
      }

      // 初始化TrustManagerFactory
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      // The same keystore also serves as the trust store, so client certificates are checked
      // against the certificates it holds.
      factory.init(keyStore);
      trustManagers = factory.getTrustManagers();
    }

    // 初始化SSLContext
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(keyManagers, trustManagers, null);

    // 创建socket
    SSLServerSocketFactory fac = sslContext.getServerSocketFactory();
    SSLServerSocket socket = (SSLServerSocket)fac.createServerSocket(port);

    // 要求验证客户端
    socket.setNeedClientAuth(true);

    return socket;
  }

  public void start()
      throws HgException
  {
    // Reuses the last port, which is 1977 until start(int) changes it.
    start(port);
  }

  public void stop()
      throws HgException
  {
    if (started)
    {
      try
      {
        // The flag is cleared before close() so the accept loop ends; close() makes the blocked
        // accept() throw, and run() then breaks because the socket is closed. The port is freed
        // only once accept() has returned, so wait for the accept thread before a restart binds it.
        started = false;
        serverSocket.close();
        serverThread.join();
        Log.info("服务关闭");
      }
      catch (IOException | InterruptedException ex)
      {
        throw new HgException(ex);
      }
    }
    else
    {
      throw new HgException("服务器未启动");
    }
  }

  /**
   * 保护的构造子
   */
  protected Server()
      throws HgException
  {
    // SysManager.init runs first. init is called from this constructor, so a subclass override
    // runs before the subclass's own field initializers.
    SysManager.init();
    connMgr = new ConnectionManager();
    init();
  }

  /**
   * 开启/关闭安全连接
   * @param value
   */
  public void setSecurity(boolean value)
      throws HgException
  {
    // The flag is read only when a server socket is created, so a running server is stopped and
    // restarted on the same port to apply it.
    secure = value;
    if (started)
    {
      stop();
      start();
    }
  }

  // 初始化。子类重写并抛出异常，定义自己的初始化工作
  public void init()
      throws HgException
  {
  }

  // 建立新的ClientHandler
  protected ClientHandler newClientHandler(Socket socket)
  {
    // Subclasses can override this to supply their own handler for each accepted socket.
    return new ClientHandler(this, socket);
  }

  public void run()
  {
    Socket socket;

    for (; started; )
    {
      try
      {
        socket = serverSocket.accept();
        ClientHandler h = newClientHandler(socket);
        SessionRegistry.getInstance().execute(h);
      }
      catch (Exception ex)
      {
        // A failure while the socket is still open is logged, and the loop keeps accepting.
        if (!serverSocket.isClosed())
        {
          Log.error(HgException.getStackTraceMsg(ex));
        }
        else
        {
          break;
        }
      }
    }
  }

  /**
   * 建立连接
   * @param instance 数据源名称
   * @param user 用户
   * @param password 密码
   * @return 连接id
   */
  public String conn(String instance, String user, String password)
  {
    return "";
  }

  public void closeConn(String connId)
  {
  }

  /**
   * 处理单个客户端连接上的请求
   */
  public class ClientHandler
      implements SessionRegistry.ClientConnectionListener
  {
    protected Server server;
    protected Socket socket;

    public ClientHandler(Server server, Socket socket)
    {
      this.server = server;
      this.socket = socket;
    }

    // 处理一个请求后关闭连接
    public void call()
        throws Exception
    {
      // The socket is closed whether or not handleRequest throws, so each connection carries at
      // most one request and one response.
      try
      {
        handleRequest();
      }
      finally
      {
        socket.close();
      }
    }

    // 读取请求
    protected Request readRequest()
        throws Exception
    {
      String text = DataIO.read(new DataInputStream(socket.getInputStream()));

      return new Request(text);
    }

    // 发送响应信息
    protected void writeResponse(XmlResponse response)
        throws Exception
    {
      DataOutputStream os = new DataOutputStream(socket.getOutputStream());

      // The response is flushed here because call closes the socket right after handleRequest
      // returns.
      DataIO.write(response.toXml(), os);
      os.flush();
    }

    /**
     * 处理请求
     */
    public void handleRequest()
        throws Exception
    {
      XmlResponse response = new XmlResponse();

      // Any exception from reading or serving the request becomes a failed response carrying its
      // message and stack trace, so the client still gets a reply. Only a failure in writeResponse
      // escapes to call.
      try
      {
        Request request = readRequest();

        // "hello" checks only whether the connection id is known.
        if (request.cmd.equals("hello"))
        {
          response.success = true;
          boolean ok = server.connMgr.get(request.conn) != null;
          response.setString("ok", String.valueOf(ok));
        }
        else if (request.cmd.equals("conn"))
        {
          String instance = request.getString("inst");
          String user = request.getString("user");
          String password = request.getString("pass");

          try
          {
            Log.info("尝试连接数据库,IP(" + socket.getInetAddress().getHostAddress() + ") 用户(" + user +
                     ") 数据库(" + instance + ")");

            Session conn = server.dbContext.connect(instance, user, password);
            // The client IP is stored on the Session, and close_conn and other commands compare
            // later requests' IPs against it.
            conn.host = socket.getInetAddress().getHostAddress();
            // The closer's close() closes this Session, and the id returned to the client is its
            // key in connMgr.
            server.connMgr.register(conn.connId, new ConnectionCloser(conn)
            {
              public void close()
                  throws Exception
              {
                ( (Session)target).close();
              }
            });

            response.setString("connid", conn.connId);
            response.success = true;
            Log.info("连接成功,连接ID:" + conn.connId);
          }
          catch (Exception ex)
          {
            response.success = false;
            response.errorMessage = HgException.getStackTraceMsg(ex);
            Log.info("连接失败:" + response.errorMessage);
          }
        }
        else if (request.cmd.equals("close_conn"))
        {
          String connId = request.conn;
          Session conn = (Session)server.connMgr.get(connId);

          // close_conn is refused only for a known id that was opened from another IP. An unknown
          // id still reaches remove and is reported as a success unless remove throws.
          if (conn != null && !conn.host.equals(socket.getInetAddress().getHostAddress()))
          {
            response.success = false;
            response.errorMessage = "无效连接";
          }
          else
          {
            try
            {
              Log.info("尝试断开连接,连接ID:" + connId);
              server.connMgr.remove(connId);
              response.success = true;
              Log.info("断开连接");
            }
            catch (Exception ex)
            {
              response.success = false;
              response.errorMessage = HgException.getStackTraceMsg(ex);
              Log.info("断开连接失败:" + response.errorMessage);
            }
          }
        }
        else
        {
          String connId = request.conn;
          Session conn = (Session)server.connMgr.get(connId);

          // Other commands need a known id and the same client IP as at connect time; the
          // Session's own response then replaces the one built here.
          if (conn != null && conn.host.equals(socket.getInetAddress().getHostAddress()))
          {
            response = conn.handleRequest(request);
          }
          else
          {
            response.success = false;
            response.errorMessage = "无效连接";
          }
        }
      }
      catch (Exception ex)
      {
        response.success = false;
        response.errorMessage = ex.getMessage();
        response.causeMessage = HgException.getStackTraceMsg(ex);
      }

      writeResponse(response);
    }

  }
}
