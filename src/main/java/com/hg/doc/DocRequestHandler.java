/*
 * Serves the document server's web requests. A single static initialize() call reads configuration
 * into static fields: root path, administrator credentials, default output format and an optional
 * listener class. It also loads fonts and copies jar files into a _lib folder. Each handle() call
 * stores the request and response in instance fields, serves the temp-file download and the two
 * applet pages directly, and otherwise builds RequestParams, runs checkPermission and dispatches
 * on _func. File operations resolve paths under rootPath through checkInRoot and accept only the
 * listed extensions. Document operations load an XDoc, run or convert it, and send it out; replies
 * and errors go through writeResponse as XML or JSON.
 */
package com.hg.doc;

import com.hg.appdb.AppDbManager;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.Base64Codec;
import com.hg.util.ConnectionFactory;
import com.hg.util.ConnectionPoolManager;
import com.hg.util.DateUtil;
import com.hg.util.EncodingUtil;
import com.hg.util.FilePath;
import com.hg.util.FileUtil;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MailUtil;
import com.hg.util.MapValues;
import com.hg.util.SysManager;
import com.hg.util.TempFile;
import com.hg.util.XmlUtil;
import com.hg.xdoc.ServerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Web请求的处理类
 *
 */
public class DocRequestHandler {
    // RSA公钥(Base64)

    public static final String publicKey =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+6jrAkDgGbdsx/20j1bAr1YLfy8bkQPCXIbmC\n" +
            "678tOMxpAV0uKWbpm1R37dsjmQ4jmme++lhWzHyQBl8X8EYKdLB3YvkPYZlfd4FiGiQwM1lFF/wN\n" +
            "jN/O7j6bjI1bzYuPnkIQuQt9eMUJ1PMriA6lwap8fuN4BNtU65IC7kIM+wIDAQAB";
    // 支持的文件类型,用于验证
    private static final String[] fileExtensions = new String[]{
        ".xdoc", ".zdoc", ".jpg", ".png", ".gif", ".bmp", ".ttf"
    };
    // 当前请求的参数对象
    private RequestParams params;
    // 组件初始化标志
    private static boolean initialized = false;

    // 服务监听类
    private static String listenerClass = null;
    // 默认的文档输出类型
    private static String defaultFormat = "pdf";
    // 根目录路径
    public static String rootPath = "";
    // 用户名
    public static String userName = "";
    // 用户口令
    public static String userPass = "";
    /**
     * Set at the start of handle and read by nearly every helper, so handle must store them before
     * any helper runs; a second handle call on the same instance overwrites them.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    // 受保护的目录,不允许浏览器显示
    private static final String[] protectedDirs = new String[]{
        "WEB-INF", "META-INF", "_lib"
    };

    /**
     * Turns true at the very start of initialize, before any loading is done, so it reports that
     * initialization began rather than that it finished.
     */
    public static boolean isInitialized() {
        return DocRequestHandler.initialized;
    }

    /**
     * 组件初始化
     */
    public static void initialize() {
        // Repeated calls return here; because the flag is set before the work below, an exception
        // thrown partway leaves it true and later calls skip the remaining steps.
        if (initialized) {
            return;
        }
        initialized = true;
        // 系统初始化
        Log.info("XDocServer6.9.7初始化开始");
        Log.info("系统目录:" + SysManager.homePath);


        // System setup runs first, then the application database, the connection pool, the config
        // loader and users, and only after those the property reads below.
        SysManager.init();
        try {
            // An HgException from obtaining the instance does not stop the rest of initialization.
            AppDbManager.getInstance();
        } catch (HgException e) {
        }
        // 初始化文档库连接池(doc.conn)
        ConnectionPoolManager.init();
        ConfigLoader.load();
        // 初始化权限控制
        DocUser.loadUsers();
        // 初始化用户名及密码
        userName = SysManager.getProperty("doc.userName", "");
        // An empty doc.userName disables the built-in administrator login, because handleOpen and
        // checkPermission both require userName.length() > 0 before comparing.
        userPass = SysManager.getProperty("doc.userPass", "");
        // 初始化文档根目录
        rootPath = SysManager.getConfPath("doc.path");
        // rootPath is later joined to request paths by plain string concatenation in
        // resolveDirPath and getFilePath, and loadXDoc strips rootPath.length() characters to show
        // a relative name in its error message.
        rootPath = FilePath.resolve(rootPath);

        // 加载字体
        FontLoader.setFontDir(rootPath + "/" + SysManager.getProperty("doc.font", ""));
        // Fonts are read once here from rootPath plus doc.font; uploads, deletions and renames of
        // .ttf files later call FontLoader.reload so the set stays current.
        FontLoader.loadFonts();


        // 初始化默认输出格式
        defaultFormat = SysManager.getProperty("doc.defFormat", "pdf");

        // The class is instantiated here only to check its type; handle creates a fresh instance
        // per request, and clearing the name on failure makes handle skip the listener entirely.
        listenerClass = SysManager.getProperty("doc.serverListener", "");
        if (listenerClass.length() > 0) {
            try {
                // newInstance needs an accessible no-argument constructor; a missing class, a
                // failing constructor or a wrong type all end with the name cleared.
                if (!(Class.forName(listenerClass).newInstance() instanceof ServerListener)) {
                    Log.warn("监听类" + listenerClass + "必须实现com.hg.xdoc.ServerListener接口");
                    listenerClass = "";
                }
            } catch (Exception e) {
                Log.warn("监听类" + listenerClass + "实例化失败:" + e.getMessage());
                listenerClass = "";
            }
        }

        // The builder and viewer pages reference jars as _lib/<name>, and dirlist hides this
        // folder through protectedDirs.
        String libDir = SysManager.homePath + "_lib";
        new File(libDir).mkdirs();

        // Each name is tried; copyJars skips any that is not present under WEB-INF/lib.
        String[] jarNames = new String[]{
            "hg.jar", "bsh.jar", "fgio.jar", "filters.jar", "itext.jar", "jfreechart.jar",
            "liquidlnf.jar", "log4j.jar", "mail.jar", "poi.jar"
        };
        copyJars(libDir, jarNames);

        // "".split(",") yields one empty element, and "a.jar,,b.jar" yields an empty middle one;
        // copyJars skips both through its length check.
        String str = SysManager.getProperty("doc.downJar", "");
        copyJars(libDir, str.split(","));

        Log.info("XDocServer初始化完成");
    }

    /**
     * Copies WEB-INF/lib/<name> into libDir when the source exists and the target is missing or
     * differs in length; equal length counts as up to date. Copy errors leave that jar uncopied
     * and the loop continues.
     */
    private static void copyJars(String libDir, String[] jarNames) {
        for (int i = 0; i < jarNames.length; i++) {
            if (jarNames[i].length() > 0) {
                File jarFile = new File(SysManager.homePath + "WEB-INF/lib/" + jarNames[i]);
                File libFile = new File(libDir + "/" + jarNames[i]);
                if (jarFile.exists() && (!libFile.exists() || jarFile.length() != libFile.length())) {
                    try {
                        FileUtil.copyFile(jarFile.getPath(), libFile.getPath());
                    } catch (HgException e) {
                    }
                }
            }
        }
    }

    /**
     * 请求处理函数
     * @param req 页面请求
     * @param resp 页面响应
     */
    public void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // 设置请求编码
        req.setCharacterEncoding("UTF-8");
        // The fields are stored before any branch, because the page writers and getServerUrl below
        // read request directly.
        request = req;
        response = resp;
        // The temp-file download is served before the listener, RequestParams and checkPermission
        // run; writeJpdPage and writeFpdPage build URLs of the form ?_func=down&_tmpid=<name> that
        // land here.
        String tmpId = request.getParameter("_tmpid");
        if ("down".equals(req.getParameter("_func")) && tmpId != null) {
            response.setContentType("application/x-msdownload");
            try {
                // TempFile.open failures surface as IOException carrying the stack-trace text.
                FileInputStream in = TempFile.open(tmpId);
                OutputStream out = response.getOutputStream();
                EncodingUtil.copy(in, out);

                in.close();
                out.close();
                return;
            } catch (HgException e) {
                throw new IOException(e.getStackTraceMsg());
            }
        }
        // Builder and viewer pages are written straight from raw request parameters, without
        // RequestParams or the listener.
        if ("builder".equals(req.getParameter("_func"))) {
            response.setContentType("text/html;charset=UTF-8");
            writeBuilderPage(response.getOutputStream());
            return;
        }
        if ("viewer".equals(req.getParameter("_func"))) {
            response.setContentType("text/html;charset=UTF-8");
            writeViewerPage(response.getOutputStream());
            return;
        }

        // A new listener per request; before runs ahead of the work, onException only on failure,
        // and after always runs in the finally block. If instantiation fails, the request
        // continues without one.
        ServerListener listener = null;
        if (listenerClass.length() > 0) {
            try {
                listener = (ServerListener) Class.forName(listenerClass).newInstance();
            } catch (Exception e) {
                Log.warn("监听类" + listenerClass + "实例化失败:" + e.getMessage());
            }
        }
        try {
            if (listener != null) {
                listener.before(req, resp);
            }
            // Created inside the try so that a failure while reading parameters is reported
            // through writeResponse like any other error.
            params = new RequestParams(req, resp);
            // func defaults to "run" and is lowercased, so "RUN" and "run" are the same; "doclist"
            // and "filelist" both reach handleList(false).
            String func = params.getString("_func", "run").toLowerCase();
            // Permission is checked before dispatch, so even an unknown func first needs a valid
            // user; it is then rejected as invalid.
            checkPermission(func);
            if (func.equals("open")) {
                handleOpen();
            } else if (func.equals("close")) {
                handleClose();
            } else if (func.equals("up")) {
                handleUp();
            } else if (func.equals("down")) {
                handleDown();
            } else if (func.equals("run")) {
                handleRun();
            } else if (func.equals("to")) {
                handleTo();
            } else if (func.equals("mkdir")) {
                handleMkdir();
            } else if (func.equals("remove")) {
                handleRemove();
            } else if (func.equals("rename")) {
                handleRename();
            } else if (func.equals("dirlist")) {
                handleList(true);
            } else if (func.equals("doclist") || func.equals("filelist")) {
                handleList(false);
            } else if (func.equals("params")) {
                handleParams();
            } else if (func.equals("env")) {
                handleEnv();
            } else if (func.equals("query")) {
                handleQuery();
            } else if (func.equals("about")) {
                handleAbout();
            } else {
                throw new HgException("无效func:" + func);
            }
        } catch (Exception e) {
            // Handlers may already have taken the output stream, which is why writeResponse writes
            // through getOutputStream and not getWriter.
            if (listener != null) {
                listener.onException(e);
            }
            writeResponse(e);
        } finally {
            // Params are released and after() runs on both the success and the error path, after
            // any error response has been written.
            if (params != null) {
                params.release();
            }
            // 执行监听方法
            if (listener != null) {
                listener.after();
            }
        }
    }

    /**
     * 执行自定义SQL查询
     */
    private void handleQuery() throws Exception {
        String connName = params.getString("_conn", "");
        String sql = params.getString("_sql", "");
        // _rows defaults to 0 and becomes TextUtil.rowLimit for the duration of the query.
        int rows = params.getInt("_rows", 0);

        if (connName.length() > 0) {
            // 连接名为连接池名，没有该连接池时为容器中的JNDI数据源名
            DocConn conn = null;
            try {
                // The pool is tried first; when it returns null the name goes to
                // ConnectionFactory.getConnection2. Any exception leaves conn null, which is
                // reported below as an invalid connection name.
                Connection pooled = ConnectionPoolManager.getInstance().getConnection(connName);
                conn = new DocConn(pooled != null ? pooled : ConnectionFactory.getConnection2(connName));
            } catch (Exception e) {
            }
            if (conn != null) {
                // rowLimit is a static field, so the lock on TextUtil.class keeps concurrent
                // handleQuery calls from overwriting each other's limit, and the old value is put
                // back in the finally block.
                synchronized (TextUtil.class) {
                    int oldRows = TextUtil.rowLimit;
                    try {
                        TextUtil.rowLimit = rows;
                        ResultSet result = null;
                        // Prefixed requests read metadata instead of running SQL: "schema:"
                        // ignores the rest; "table:x" lists tables in schema pattern x;
                        // "column:dbo,users" splits into ["dbo","users"] and calls
                        // getColumns(null,"dbo","users",null).
                        if (sql.startsWith("schema:")) {
                            result = conn.getConnection().getMetaData().getSchemas();
                        } else if (sql.startsWith("table:")) {
                            // substring(6) drops the six characters of "table:"; "column:" below
                            // is seven.
                            result = conn.getConnection().getMetaData().getTables(null, sql.substring(6), null, null);
                        } else if (sql.startsWith("column:")) {
                            String[] s = sql.substring(7).split(",");
                            // Without a comma s has one element, so s[1] throws and the request
                            // ends with an error response.
                            result = conn.getConnection().getMetaData().getColumns(null, s[0], s[1], null);
                        }
                        if (result != null) {
                            try {
                                // Metadata results are converted to a RowSet before closing;
                                // errors from close are ignored so they cannot replace the
                                // response.
                                writeResponse(DbSession.toRowSet(result));
                            } finally {
                                try {
                                    result.close();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // Any sql without a recognised prefix, including an empty one, goes to
                            // conn.query unchanged.
                            writeResponse(conn.query(sql));
                        }
                    } finally {
                        // The connection is closed and the row limit restored whether the query
                        // succeeded or threw.
                        conn.close();
                        TextUtil.rowLimit = oldRows;
                    }
                }
            } else {
                throw new HgException("无效的连接名称：" + connName);
            }
        } else {
            throw new HgException("连接名称不能为空");
        }
    }

    /**
     * 取sxImgFilter, sxImgLib, sxShapeLib, sFont, XML补充信息等环境配置
     */
    private void handleEnv() {
        Properties p = new Properties();
        // The reply keys differ from the configuration keys: doc.xImgFilter is sent as
        // doc.sxImgFilter, and likewise for the image and shape libraries.
        p.setProperty("doc.sxImgFilter", SysManager.getProperty("doc.xImgFilter", ""));
        p.setProperty("doc.sxImgLib", SysManager.getProperty("doc.xImgLib", ""));
        p.setProperty("doc.sxShapeLib", SysManager.getProperty("doc.xShapeLib", ""));
        p.setProperty("doc.dbConns", SysManager.getProperty("doc.dbConns", ""));
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // The extele configuration is sent Base64-encoded as doc.sextele; if it cannot be
            // read, that key is simply absent.
            EncodingUtil.copy(HgConfig.getConfIn("doc.extele", "extele.xml"), byteOut);
            p.setProperty("doc.sextele", Base64Codec.encodeBase64(byteOut.toByteArray()));
        } catch (Exception e) {
        }
        p.setProperty("doc.sFont", FontLoader.joinFontNames());

        try {
            // The reply is Properties text rather than the XML or JSON of writeResponse; store
            // writes a "#" comment line and a date line before the entries. Write errors are
            // ignored.
            response.setContentType("application/x-msdownload");
            ServletOutputStream out = response.getOutputStream();
            p.store(out, "");
            out.close();
        } catch (Exception e) {
        }
    }

    private void handleAbout() {
        writeResponse(RequestParams.aboutInfo());
    }

    /**
     * 处理获取XDOC模板包含的参数的请求
     */
    private void handleParams() throws HgException {
        // getFilePath takes the path from a .xdoc/.zdoc request URI or from _dir, and the loaded
        // object is cast to XDoc.
        XDoc doc = (XDoc) DocLoader.getInstance().get(getFilePath());
        ArrayList fs = new ArrayList();
        fs.add(new Field("NAME"));
        fs.add(new Field("CAPTION"));
        fs.add(new Field("VALUE"));
        fs.add(new Field("INPUT_TYPE"));
        fs.add(new Field("OPTION"));
        fs.add(new Field("NOT_NULL"));
        // Every column is filled with text, giving clients one row per template parameter in the
        // order getOrderParams returns.
        RowSet result = new RowSet(fs);

        ArrayList paramList = doc.getOrderParams();
        for (int i = 0; i < paramList.size(); i++) {
            DocParam p = (DocParam) paramList.get(i);
            Row row = result.add();
            row.set("NAME", p.name);
            // A null or empty caption falls back to the parameter name.
            row.set("CAPTION", (p.caption == null || p.caption.length() == 0) ? p.name : p.caption);
            row.set("VALUE", p.value);
            row.set("INPUT_TYPE", p.inputType);
            try {
                // A failure expanding the option SQL leaves OPTION empty instead of failing the
                // whole listing.
                row.set("OPTION", DocLoader2.expandSql(doc, p.optionId));
            } catch (HgException e) {
                row.set("OPTION", "");
            }
            row.set("NOT_NULL", String.valueOf(p.notNull));
        }

        writeResponse(result);
    }

    /**
     * 处理目录及文档列表
     */
    private void handleList(boolean dirOnly) throws HgException {
        // With dirOnly, only subdirectories whose names are not in protectedDirs are listed.
        // Otherwise only files whose lowercase name ends in an allowed extension are listed, with
        // size in whole kilobytes and modification time.
        String path = resolveDirPath();
        File dir = new File(path);
        ArrayList fs = new ArrayList();
        fs.add(new Field("NAME"));
        if (!dirOnly) {
            fs.add(new Field("SIZE"));
            fs.add(new Field("DATE"));
        }
        RowSet result = new RowSet(fs);
        // A missing path or a plain file yields an empty rowset, not an error.
        if (dir.exists() && dir.isDirectory()) {
            String nameL;
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (dirOnly) {
                    boolean found = false;
                    if (files[i].isDirectory()) {
                        // The protected-name match is exact and case-sensitive, and applies in
                        // every directory, not only at the root.
                        for (int j = 0; j < protectedDirs.length; j++) {
                            if (files[i].getName().equals(protectedDirs[j])) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Row row = result.add();
                            row.set("NAME", files[i].getName());
                        }
                    }
                } else {
                    nameL = files[i].getName().toLowerCase();
                    if (files[i].isFile()) {
                        for (int j = 0; j < fileExtensions.length; j++) {
                            // The break keeps a file from being added twice if several extensions
                            // were to match.
                            if (nameL.endsWith(fileExtensions[j])) {
                                Row row = result.add();
                                row.set("NAME", files[i].getName());
                                // Integer division truncates: 1535 bytes gives "1KB" and anything
                                // under 1024 bytes gives "0KB".
                                row.set("SIZE", String.valueOf((files[i].length() / 1024)) + "KB");
                                row.set("DATE", DateUtil.formatDateTime(new Date(files[i].lastModified())));
                                break;
                            }
                        }
                    }
                }
            }
        }
        writeResponse(result);
    }

    /**
     * 处理用户名和口令验证
     */
    private void handleOpen() throws Exception {
        // The configured administrator is tried first, only when a name is set; otherwise
        // DocUser.checkLogin decides. checkPermission lets "open" through unchecked, so this is
        // the login step.
        if (!(userName.length() > 0 && userName.equals(params.getString("_username")) && userPass.equals(params.getString("_userpass")))) {
            if (!DocUser.checkLogin(params.getString("_username"), params.getString("_userpass"))) {
                throw new HgException("用户名或口令错误");
            }
        }
        // A fresh random id becomes the session id on success, and the client receives "ok".
        params.setSessionId(Base64Codec.randomUuid());
        writeResponse("ok");
    }

    /**
     * 处理文件下载
     */
    private void handleDown() throws HgException, FileNotFoundException {
        // Both getFilePath and validateFileType resolve the path, and any failure, including a
        // path outside the root, is wrapped in HgException.
        try {
            String filePath = getFilePath();
            validateFileType();
            // The suffix tests omit the dot, but validateFileType has already required an allowed
            // extension, so only .xdoc and .zdoc reach these two types.
            if (filePath.toLowerCase().endsWith("xdoc")) {
                response.setContentType("application/xdoc");
            } else if (filePath.toLowerCase().endsWith("zdoc")) {
                response.setContentType("application/zdoc");
            } else {
                response.setContentType("application/x-msdownload");
            }
            // 输入流
            FilePath p = new FilePath(filePath);
            InputStream in = p.openInputStream();
            OutputStream out = response.getOutputStream();
            EncodingUtil.copy(in, out);

            in.close();
            out.close();
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * 处理创建目录
     */
    private void handleMkdir() {
        // mkdir creates only the last level; if the parent is missing or the directory exists
        // nothing happens, and "ok" is still returned.
        new File(resolveDirPath()).mkdir();
        writeResponse("ok");
    }

    /**
     * 处理删除目录及文件
     */
    private void handleRemove() {
        String path;
        // A non-empty _dir is URL-decoded and used; when it is empty the target comes from a
        // request URI ending in .xdoc or .zdoc, and otherwise the path is empty and nothing is
        // deleted.
        if (params.getString("_dir").length() > 0) {
            path = resolveDirPath();
        } else {
            path = getFilePath();
        }
        deleteRecursive(new File(path));
        writeResponse("ok");
    }

    /**
     * Directories are emptied depth-first and then deleted, but only files with an allowed
     * extension are removed, so a directory still holding other files keeps them and stays in
     * place. Deleting a .ttf reloads the fonts.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursive(files[i]);
            }
            f.delete();
        } else {
            String nameL = f.getName().toLowerCase();
            for (int i = 0; i < fileExtensions.length; i++) {
                if (nameL.endsWith(fileExtensions[i])) {
                    f.delete();
                    if (nameL.endsWith(".ttf")) {
                        FontLoader.reload();
                    }
                    break;
                }
            }
        }

    }

    /**
     * 处理重命名目录及文件
     */
    private void handleRename() throws HgException {
        // The source is chosen as in handleRemove; the new name _tarname is joined to the parent
        // directory and must stay inside the root.
        String path;
        if (params.getString("_dir").length() > 0) {
            path = resolveDirPath();
        } else {
            path = getFilePath();
        }
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                f.renameTo(new File(checkInRoot(f.getParent() + "/" + params.getString("_tarname"))));
            } else {
                // 检查扩展名是否合法
                checkExtension(f.getName().toLowerCase());
                checkExtension(params.getString("_tarname"));
                f.renameTo(new File(checkInRoot(f.getParent() + "/" + params.getString("_tarname"))));
                // renameTo does not change f, so this tests the old name, case-sensitively.
                if (f.getName().endsWith(".ttf")) {
                    FontLoader.reload();
                }
            }
        }
        // "ok" is returned even when the source does not exist or renameTo reports failure.
        writeResponse("ok");
    }

    /**
     * 计算物理目录路径
     */
    private String resolveDirPath() {
        String dir;
        try {
            // _dir is URL-decoded as UTF-8; malformed escapes such as "%zz" make decode throw, and
            // the raw value is used instead.
            dir = URLDecoder.decode(params.getString("_dir"), "UTF-8");
        } catch (Exception e) {
            dir = params.getString("_dir");
        }
        // The decoded path is appended directly to rootPath, then must pass checkInRoot.
        return checkInRoot(rootPath + dir);
    }

    /**
     * 检查路径是否位于文档根目录之内
     */
    private static String checkInRoot(String path) {
        try {
            // Both sides are canonicalized, so "..", "." and links are resolved before comparing;
            // an empty rootPath means the working directory.
            String base = new File(rootPath.length() > 0 ? rootPath : ".").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Requiring the separator after the base stops a sibling such as "/data/docs2" from
            // matching a root of "/data/docs"; "/data/docs/../etc" canonicalizes to "/data/etc"
            // and is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (target.equals(base) || target.startsWith(prefix)) {
                // The uncanonicalized path is returned, so callers keep working with the string
                // they built.
                return path;
            }
        } catch (IOException e) {
        }
        // An unreadable path and a path outside the root both end here with
        // IllegalArgumentException.
        throw new IllegalArgumentException("无效的路径");
    }

    /**
     * 取文档的物理路径
     */
    private String getFilePath() {
        String path;
        String uri = request.getRequestURI();

        // For context "/app" and URI "/app/reports/a.xdoc", the context and its following slash
        // are cut, giving "reports/a.xdoc", which is then URL-decoded.
        if (uri.toLowerCase().endsWith(".xdoc") || uri.toLowerCase().endsWith(".zdoc")) {
            // 服务器文件，通过URI获取路径
            path = uri.substring(request.getContextPath().length() + 1);
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // Here _dir is taken as given, without the URL-decoding resolveDirPath applies.
            path = params.getString("_dir");
        }
        // An empty path is returned as "" without the root check; loadXDoc reads that as "no
        // server file".
        if (path.length() > 0) {
            path = checkInRoot(rootPath + path);
        }
        return path;
    }

    /**
     * 检查文件是否允许涉及服务器上的文件
     */
    private void validateFileType() throws HgException {
        // Lowercasing first lets names like "A.XDOC" pass.
        String path = getFilePath().toLowerCase();
        checkExtension(path);
    }

    /**
     * 检查扩展名是否允许删除、重命名、上传或下载
     */
    private void checkExtension(String fileName) throws HgException {
        // Plain suffix match against fileExtensions, case-sensitive on the string given; most
        // callers lowercase it first.
        boolean found = false;
        for (int i = 0; i < fileExtensions.length; i++) {
            if (fileName.endsWith(fileExtensions[i])) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new HgException("无效的文件类型");
        }
    }

    /**
     * 处理文档上传
     */
    private void handleUp() throws HgException {
        // The path must carry an allowed extension before any output is opened.
        validateFileType();
        String path = getFilePath();
        FilePath fp = new FilePath(path);
        OutputStream out = fp.openOutputStream();
        try {
            String sxdoc = params.getString("_xdoc");
            String data = params.getString("_data");
            // Sources in order: Base64 _data, then _xdoc text (only for .xdoc targets, parsed and
            // rewritten), then the raw request body.
            if (data.length() > 0) {
                out.write(Base64Codec.decodeBase64(data));
            } else if (sxdoc.length() > 0) {
                // This suffix test uses the unlowered path, so a "A.XDOC" target passes validation
                // but is refused for _xdoc.
                if (path.endsWith(".xdoc")) {
                    XmlReader.writeXdoc(XmlReader.parse(sxdoc, false), out);
                } else {
                    throw new HgException("_xdoc参数只对xdoc文件有效!");
                }
            } else {
                InputStream in = request.getInputStream();
                EncodingUtil.copy(in, out);
                in.close();
            }
            out.close();
            // A new font file triggers a font reload so it is usable without restarting.
            if (path.endsWith(".ttf")) {
                FontLoader.reload();
            }
            writeResponse("ok");
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * 计算Web服务的URL
     */
    private String getServerUrl() {
        StringBuffer url = new StringBuffer();
        String protocol = request.getScheme();
        // A scheme containing a slash, such as "HTTP/1.1", is cut to its lowercase first part,
        // "http".
        if (protocol.indexOf("/") > 0) {
            protocol = protocol.substring(0, protocol.indexOf("/")).toLowerCase();
        }
        url.append(protocol).append("://").append(request.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath());
        return url.toString();
    }

    /**
     * 根据请求参数构建XDoc对象
     */
    private XDoc loadXDoc() throws HgException {
        // Sources in priority order: a server file, then _url, then _xdoc, then _data; with none,
        // an empty document.
        String path = getFilePath();
        if (path.length() > 0) {//服务器上的XDOC文件
            XDoc doc;
            try {
                doc = (XDoc) DocLoader.getInstance().get(path);
            } catch (HgException e) {
                // The message strips the rootPath prefix, so only the relative name is shown.
                throw new HgException("不能加载文档" + path.substring(rootPath.length()));
            }
            // 通过序列化拷贝文档对象
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // outputDoc sets doc.scale and handleRun builds from this document; working on a
            // re-read copy keeps those changes off the object DocLoader returned.
            XmlReader.writeXdoc(doc, byteOut);
            ByteArrayInputStream in = new ByteArrayInputStream(byteOut.toByteArray());
            return XmlReader.read(in, false);
        }

        String url = params.getString("_url");
        if (url.length() > 0) {
            if (url.startsWith("/")) {//本机上的Web服务相对访问URL
                url = getServerUrl() + url;
            }
            try {
                URL loadUrl = new URL(url);
                // Only http and https are accepted; file:, ftp: and other protocols throw, and the
                // catch below rewraps the error.
                if (!loadUrl.getProtocol().equals("http") && !loadUrl.getProtocol().equals("https")) {
                    throw new HgException("不允许直接访问文件系统");
                }
                return DocLoader2.readDocumentFromStream(loadUrl.openStream(), params.getString("_xformat", "xdoc"), url);
            } catch (Exception e) {
                throw new HgException(e);
            }
        }

        String data;
        String sxdoc = params.getString("_xdoc");
        if (sxdoc.length() > 0) {
            String format = params.getString("_xformat", "xdoc");
            // Inline xdoc must start with "<". htm/html text is read from its bytes in the
            // platform default charset. Any other case, including xdoc text without "<", becomes
            // an error document showing the raw text.
            if (format.equals("xdoc") && sxdoc.startsWith("<")) {
                return XmlReader.parse(sxdoc, false);
            } else if (format.equals("htm") || format.equals("html")) {
                try {
                    return DocLoader2.readDocument(new ByteArrayInputStream(sxdoc.getBytes()), format);
                } catch (Exception e) {
                    throw new HgException(e);
                }
            } else {
                return errorDoc(sxdoc);
            }
        }

        data = params.getString("_data");
        // _data carries the document Base64-encoded, read with _xformat, which defaults to xdoc.
        if (data.length() > 0) {//Base64编码的文档数据
            try {
                return DocLoader2.readDocument(new ByteArrayInputStream(Base64Codec.decodeBase64(data)),
                        params.getString("_xformat", "xdoc"));
            } catch (Exception e) {
                throw new HgException(e);
            }
        }
        return new XDoc();
    }

    /**
     * 处理XDOC到目标格式的转化
     */
    private void handleTo() throws HgException {
        XDoc doc;
        // A non-empty _tmpid reloads a document saved earlier, such as one written by outputDoc
        // with _totype=tmp. Any load failure becomes an error document, so the client still gets
        // output in the requested format.
        String tmpId = params.getString("_tmpid");
        try {
            if (tmpId.length() > 0) {
                doc = XmlReader.read(TempFile.open(tmpId), false);
            } else {
                doc = loadXDoc();
            }
        } catch (Exception e) {
            doc = errorDocFromException(e);
        }
        outputDoc(doc);
    }

    /**
     * 处理文档运行
     */
    private void handleRun() throws HgException {
        XDoc doc, doc2;
        try {
            // The loaded template is built with every request parameter; only HgException turns
            // into an error document, and any other exception reaches handle's error response.
            doc = loadXDoc();
            doc2 = TextUtil.buildDoc(null, doc, params.getAllParams());
        } catch (HgException e) {
            doc2 = errorDocFromException(e);
        }
        outputDoc(doc2);
    }

    /**
     * 将一个异常信息输出到文档的内容中
     */
    private XDoc errorDocFromException(Throwable e) {
        // The document text is the full stack-trace message of the exception.
        return errorDoc(HgException.getStackTraceMsg(e));
    }

    private XDoc errorDoc(String content) {
        // The result is a minimal document: one paragraph holding one text run with the given
        // content.
        XDoc doc = new XDoc();
        TextParagraph para = new TextParagraph(doc);
        doc.paraList.add(para);
        TextRun2 run = new TextRun2(doc);
        run.text = content;
        para.children.add(run);
        return doc;
    }

    /**
     * 处理关闭文档的请求
     */
    private void handleClose() {
        // checkPermission lets "close" through for any authenticated user without a path check.
        writeResponse(params.getCloseResult());
    }

    /**
     * 按_format参数输出XDOC文档到客户端
     */
    private void exportDoc(XDoc doc) throws HgException {
        try {
            // _scale defaults to 1.0, and the format falls back to defaultFormat and is lowercased
            // before matching.
            doc.scale = params.getDouble("_scale", 1.0);
            String format = params.getString("_format", defaultFormat).toLowerCase();
            OutputStream out = response.getOutputStream();

            if (format.equals("htm") || format.equals("dhtm") || format.equals("pnt") || format.equals("java")
                    || format.equals("applet") || format.startsWith("flash")) {
                response.setContentType("text/html;charset=UTF-8");
            } else if (format.endsWith("mht")) {
                response.setContentType("message/rfc822");
            } else if (format.equals("txt")) {
                // _charset is added to the plain-text type only when given.
                String charset = params.getString("_charset");
                if (charset.length() > 0) {
                    response.setContentType("text/plain;charset=" + charset);
                } else {
                    response.setContentType("text/plain");
                }
            } else if (format.equals("pdf")) {
                response.setContentType("application/pdf");
            } else if (format.equals("ps")) {
                response.setContentType("application/postscript");
            } else if (format.equals("xls")) {
                response.setContentType("application/vnd.ms-excel");
            } else if (format.equals("doc")) {
                response.setContentType("application/vnd.msword");
            } else if (format.equals("rtf")) {
                response.setContentType("application/x-rtf");
            } else if (format.equals("ppt")) {
                response.setContentType("application/vnd.ms-powerpoint");
            } else if (format.equals("jpg")) {
                response.setContentType("image/jpeg");
            } else if (format.equals("png")) {
                response.setContentType("image/png");
            } else if (format.equals("bmp")) {
                response.setContentType("image/bmp");
            } else if (format.equals("swf")) {
                response.setContentType("application/x-shockwave-flash");
            } else if (format.equals("emf")) {
                response.setContentType("application/x-emf");
            } else if (format.equals("xdoc")) {
                response.setContentType("application/xdoc");
                response.setHeader("Content-Disposition", "attachment; filename=xdoc.xdoc");
            } else {
                // Unknown formats get a generic type and an attachment name, so "docx" becomes
                // application/docx with filename xdoc.docx.
                response.setContentType("application/" + format);
                response.setHeader("Content-Disposition", "attachment; filename=xdoc." + format);
            }
            // "java" and "applet" produce an applet page; formats starting with "flash" produce a
            // Flash page; everything else is exported directly.
            if (format.equals("java") || format.equals("applet")) {
                writeJpdPage(out, doc, params.getAllParams()) ;
            } else if (format.startsWith("flash")) {
                if(format.equals("flash")){
                    format += ".swf";
                }
                // substring(6) drops "flash" plus one separator: "flash" becomes "flash.swf" and
                // yields "swf"; "flash_png" yields "png".
                writeFpdPage(out, doc, format.substring(6), params.getAllParams()) ;
            } else {
                DocExporter.exportFormat(doc, out, format, params.getAllParams());
            }

            // The stream is flushed, not closed, leaving the response to the container.
            out.flush();
        } catch (IOException e) {
            throw new HgException(e);
        }
    }

    /**
     * 将XDOC按参数指定格式输出客户端
     */
    private void outputDoc(XDoc doc) throws HgException {
        try {
            // _totype picks the destination; unlike exportDoc, the format here is not lowercased.
            String to = params.getString("_totype").toLowerCase();
            doc.scale = params.getDouble("_scale", 1.0);
            String format = params.getString("_format", defaultFormat);

            // "ok" is the reply for mail, print and ftp; tmp replies with the temp file name;
            // direct export sets it to null because the body has already been written.
            String result = "ok";
            if (to.equals("mail")) {
                String subject = params.getString("_subject", "");
                if (subject.length() == 0) {
                    // Without _subject the document's title metadata is used.
                    subject = doc.getMeta("title");
                }
                String mailTo = params.getString("_mailto");
                if (mailTo.length() <= 0) {
                    throw new HgException("收件人参数_mailto不能为空");
                }
                // The document is exported to a temp file, mailed as an attachment from
                // doc.mailFrom, and the file is deleted afterwards.
                String tmpFile = TempFile.tempPath(format);
                String content = params.getString("_content");
                DocExporter.exportFormat(doc, new FileOutputStream(tmpFile), format, params.getAllParams());
                MailUtil.sendMail(SysManager.getProperty("doc.mailFrom", ""), mailTo, subject, content, new String[]{tmpFile});
                new File(tmpFile).delete();
            } else if (to.equals("pnt")) {
                TextUtil.printDoc(doc, params.getString("_pnt"));
            } else if (to.equals("tmp")) {
                File f = TempFile.createTempFile();
                DocExporter.exportFormat(doc, new FileOutputStream(f), format, params.getAllParams());
                // The returned name can later be passed as _tmpid to the "to" function or to the
                // download branch in handle.
                result = f.getName();
            } else if (to.equals("url")) {
                String urlTo = params.getString("_urlto");
                if (urlTo.startsWith("ftp://")) {
                    DocExporter.exportFormat(doc, new FilePath(urlTo).openOutputStream(), format, params.getAllParams());
                } else {
                    throw new HgException("无效的目标URL");
                }

            } else {
                exportDoc(doc);
                result = null;
            }

            if (result != null) {
                writeResponse(result);
            }
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * 转义HTML属性值中的特殊字符
     */
    private static String htmlAttr(String s) {
        // Escapes the five HTML-special characters so a value cannot close its quoted attribute:
        // a"b<c becomes a&quot;b&lt;c.
        StringBuffer txt = new StringBuffer();
        char c;

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '&') {
                txt.append("&amp;");
            } else if (c == '"') {
                txt.append("&quot;");
            } else if (c == '\'') {
                txt.append("&#39;");
            } else if (c == '<') {
                txt.append("&lt;");
            } else if (c == '>') {
                txt.append("&gt;");
            } else {
                txt.append(c);
            }
        }
        return txt.toString();
    }

    /**
     * 写设计器页面
     */
    private void writeBuilderPage(OutputStream out)
            throws IOException {
        // Writes a page with an object tag and an embed fallback for the designer applet; _url and
        // _format come from the raw request and are escaped with htmlAttr.
        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(out, "UTF-8"));

        String lookAndFeel;

        writer.println("<html>");
        writer.println("<head>");
        writer.println("<title>XDOC设计器6.9.7</title>");
        writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
        writer.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
        writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
        writer.println("</head>");
        writer.println("<body style=\"margin:0; overflow:hidden;\">");

        // The plugin download location comes from doc.jreDownURL, with a built-in default.
        writer.println("<object id=\"xdoc\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\"" +
                SysManager.getProperty("doc.jreDownURL", "http://java.sun.com/update/1.6.0/jinstall-6u10-windows-i586.cab#Version=6,0,0,32") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
        writer.println("<param name=\"code\" value=\"com.hg.xdoc.XDocApplet.class\">");

        String url = request.getParameter("_url");
        String format = request.getParameter("_format");

        if (url != null && url.length() > 0) {
            writer.println("<param name=\"url\" value=\"" + htmlAttr(url) + "\">");
        }

        if (format != null && format.length() > 0) {
            writer.println("<param name=\"format\" value=\"" + htmlAttr(format) + "\">");
        }

        // doc.downJar "x.jar,y.jar" gives an archive list "_lib/hg.jar,_lib/x.jar,_lib/y.jar";
        // these are the copies initialize made.
        String lib = "_lib/hg.jar";

        String str = SysManager.getProperty("doc.downJar", "");
        String[] downJarNames = str.split(",");

        for (int i = 0; i < downJarNames.length; i++) {
            if (downJarNames[i].length() > 0) {
                lib += "," + "_lib/" + downJarNames[i];
            }
        }
        writer.println("<param name=\"archive\" value=\"" + lib + "\">");
        // The designer receives the server URL, context path included, so it can call back to this
        // handler.
        String serverUrl = getServerUrl() ;
        writer.println("<param name=\"serverUrl\" value=\"" + serverUrl + "\">");
        lookAndFeel = SysManager.getProperty("sys.lookAndFeel", "");
        writer.println("<param name=\"lookAndFeel\" value=\"" + lookAndFeel + "\">");
        writer.println("<param name=\"scriptable\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.xdoc.XDocApplet.class\"");
        writer.println("archive=\"" + lib + "\"");
        writer.println("lookAndFeel=\"" + lookAndFeel + "\"");
        if (url != null && url.length() > 0) {
            writer.println("url=\"" + htmlAttr(url) + "\"");
        }
        if (format != null && format.length() > 0) {
            writer.println("format=\"" + htmlAttr(format) + "\"");
        }
        writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" serverUrl=\"" + serverUrl + "\"" +
                " pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        writer.println("</body>");
        writer.println("</html>");
        writer.flush();
        writer.close();
    }

    /**
     * 写查看器页面
     */
    private void writeViewerPage(OutputStream out)
            throws IOException {
        // Same layout as writeBuilderPage, but it loads the viewer applet and passes no serverUrl.
        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(out, "UTF-8"));

        String lookAndFeel;

        writer.println("<html>");
        writer.println("<head>");
        writer.println("<title>XDOC查看器6.9.7</title>");
        writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
        writer.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
        writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
        writer.println("</head>");
        writer.println("<body style=\"margin:0; overflow:hidden;\">");

        writer.println("<object id=\"xdoc\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\"" +
                SysManager.getProperty("doc.jreDownURL", "http://java.sun.com/update/1.6.0/jinstall-6u10-windows-i586.cab#Version=6,0,0,32") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
        writer.println("<param name=\"code\" value=\"com.hg.xdoc.XDocViewApplet.class\">");

        String url = request.getParameter("_url");
        String format = request.getParameter("_format");

        if (url != null && url.length() > 0) {
            writer.println("<param name=\"url\" value=\"" + htmlAttr(url) + "\">");
        }

        if (format != null && format.length() > 0) {
            writer.println("<param name=\"format\" value=\"" + htmlAttr(format) + "\">");
        }

        String lib = "_lib/hg.jar";

        String str = SysManager.getProperty("doc.downJar", "");
        String[] downJarNames = str.split(",");

        for (int i = 0; i < downJarNames.length; i++) {
            if (downJarNames[i].length() > 0) {
                lib += "," + "_lib/" + downJarNames[i];
            }
        }

        lookAndFeel = SysManager.getProperty("sys.lookAndFeel", "");
        writer.println("<param name=\"lookAndFeel\" value=\"" + lookAndFeel + "\">");
        writer.println("<param name=\"archive\" value=\"" + lib + "\">");
        writer.println("<param name=\"scriptable\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.xdoc.XDocViewApplet.class\"");
        writer.println("archive=\"" + lib + "\"");
        writer.println("lookAndFeel=\"" + lookAndFeel + "\"");
        if (url != null && url.length() > 0) {
            writer.println("url=\"" + htmlAttr(url) + "\"");
        }
        if (format != null && format.length() > 0) {
            writer.println("format=\"" + htmlAttr(format) + "\"");
        }
        writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        writer.println("</body>");
        writer.println("</html>");
        writer.flush();
        writer.close();
    }

    /**
     * Exports the document to a temp file and writes an applet page whose url points back to the
     * download branch of handle with that file's name. With _head false only the object tag is
     * written, for embedding; the writer is flushed, not closed.
     */
    private void writeJpdPage(OutputStream out, XDoc doc, HashMap params) throws UnsupportedEncodingException, FileNotFoundException, HgException {
        /**生成Applet将载入的文档临时文件的访问URL*/
        String serverUrl = getServerUrl();
        StringBuffer sb = new StringBuffer(serverUrl);
        sb.append(request.getServletPath()).append("?_func=down&_tmpid=");
        File tmpFile = TempFile.createTempFile();
        sb.append(tmpFile.getName());
        // Set in the map before export so DocPrinter2.exportJpd sees it.
        params.put("_withviewer", "false") ;
        DocPrinter2.exportJpd(doc, new FileOutputStream(tmpFile), params);
        
        OutputStream os = out ;

        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(os, "UTF-8"));

        boolean head = MapValues.getBoolean(params, "_head", true) ;

        String lookAndFeel;

        if (head) {
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<title>" + htmlAttr(String.valueOf(doc.getMeta("title"))) + "</title>");
            writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
            writer.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
            writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
            writer.println("</head>");
            writer.println("<body style=\"margin:0; overflow:hidden;\">");
        }
        // _jpdid names the object element, default "jpd", escaped like other attribute values.
        String jpdId = MapValues.getString(params, "_jpdid", "jpd") ;
        lookAndFeel = SysManager.getProperty("sys.lookAndFeel", "");
        writer.println("<object id=\"" + htmlAttr(jpdId) + "\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\"" +
                SysManager.getProperty("doc.jreDownURL", "http://java.sun.com/update/1.6.0/jinstall-6u10-windows-i586.cab#Version=6,0,0,32") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
        writer.println("<param name=\"code\" value=\"com.hg.docviewer.JpdApplet.class\">");
        // jpd.jar is loaded from the context root, not from _lib.
        writer.println("<param name=\"archive\" value=\"" + serverUrl + "/jpd.jar\">");
        writer.println("<param name=\"url\" value=\"" + sb.toString() + "\">");
        writer.println("<param name=\"lookAndFeel\" value=\"" + lookAndFeel + "\">");
        writer.println("<param name=\"scriptable\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.docviewer.JpdApplet.class\"");
        writer.println("archive=\"" + serverUrl + "/jpd.jar\" url=\"" + sb.toString() + "\"");
        writer.println("lookAndFeel=\"" + lookAndFeel + "\"");

        writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        if (head) {
            writer.println("</body>");
            writer.println("</html>");
        }

        writer.flush();
    }

    /**
     * Like writeJpdPage, but the temp file is exported as pageType + ".zip", for example
     * "swf.zip", and the page embeds fpd.swf, which receives the download URL as dataUrl.
     */
    private void writeFpdPage(OutputStream out, XDoc doc, String pageType, HashMap params) throws UnsupportedEncodingException, FileNotFoundException, HgException {
        /**生成将载入的文档临时文件的访问URL*/
        String serverUrl = getServerUrl();
        StringBuffer sb = new StringBuffer(serverUrl);
        sb.append(request.getServletPath()).append("?_func=down&_tmpid=");
        File tmpFile = TempFile.createTempFile();
        sb.append(tmpFile.getName());

        DocExporter.exportFormat(doc, new FileOutputStream(tmpFile), pageType + ".zip", params);
        OutputStream os = out ;

        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(os, "UTF-8"));

        boolean head = MapValues.getBoolean(params, "_head", true) ;

        if (head) {
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<title>" + doc.getMeta("title") + "</title>");
            writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
            writer.println("<meta name=\"Generator\" content=\"HG XDOC 6.9.7\">");
            writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.nowDateTime() + "\">");
            writer.println("</head>");
            writer.println("<body style=\"margin:0; overflow:hidden;\">");
        }
        String fpdId = MapValues.getString(params, "_fpdid", "fpd") ;
        writer.println("<object id=\"" + htmlAttr(fpdId) + "\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"" +
                SysManager.getProperty("doc.flashDownURL", "http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab") + "\" width=\"100%\" height=\"100%\">");
        // Encoding the whole download URL keeps its ?, = and & out of fpd.swf's own query:
        // "?_func=down&_tmpid=t1" becomes "%3F_func%3Ddown%26_tmpid%3Dt1".
        writer.println("<param name=\"movie\" value=\"fpd.swf?dataUrl=" + URLEncoder.encode(sb.toString(), "utf-8") + "\">");
        writer.println("<param name=\"quality\" value=\"high\">");
        writer.println("<param name=\"bgcolor\" value=\"#869ca7\">");
        // Script access is limited to pages from the same domain as the movie.
        writer.println("<param name=\"allowScriptAccess\" value=\"sameDomain\">");
        writer.println("<param name=\"allowFullScreen\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed src=\"fpd.swf?dataUrl=" + URLEncoder.encode(sb.toString(), "utf-8") + "\" quality=\"high\" bgcolor=\"#869ca7\"");
        writer.println("width=\"100%\" height=\"100%\" name=\"" + htmlAttr(fpdId) + "\" align=\"middle\"");
        writer.println("play=\"true\" loop=\"false\" allowScriptAccess=\"sameDomain\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\"");
        writer.println("pluginspage=\"http://www.adobe.com/go/getflashplayer\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");


        if (head) {
            writer.println("</body>");
            writer.println("</html>");
        }

        writer.flush();
    }

    /**
     * 将客户端的请求结果返回客户端
     */
    public void writeResponse(Object result) {
        try {
            // 导出中途出错时输出流已被取用，getWriter()会失败，出错信息也经输出流写出
            PrintWriter writer;
            // _resformat=json selects the JSON form, sent as text/html; anything else gets XML as
            // text/xml. Both need params to be set, and any failure while writing is ignored.
            if (params.getString("_resformat").equals("json")) {
                response.setContentType("text/html;charset=UTF-8");
                writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
                writeJsonResponse(writer, result);
            } else {
                response.setContentType("text/xml;charset=UTF-8");
                writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
                writeXmlResponse(writer, result);
            }
            writer.close();
        } catch (Exception e) {
        }
    }

    /**
     * 将客户端的请求结果以XML文本形式输出
     */
    private void writeXmlResponse(PrintWriter writer, Object result) throws Exception {
        // The root carries success="false" for exceptions, else "true". Errors add message and
        // stack trace; a RowSet gives one row element per row with one attribute per field, for
        // example fields="NAME,SIZE" and <row NAME="a.xdoc" SIZE="3KB"/>; anything else is its
        // toString in CDATA.
        XMLWriter xmlWriter = new XMLWriter(writer);
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("response");

        root.addAttribute("success", String.valueOf((!(result instanceof Exception))));
        Element el;
        if (result instanceof Exception) {
            el = root.addElement("error");
            Exception e = (Exception) result;
            el.setText(e.getMessage() != null ? e.getMessage() : "");
            el = root.addElement("cause");
            el.addCDATA(HgException.getStackTraceMsg(e));
        } else if (result instanceof RowSet) {
            el = root.addElement("result");
            el.addAttribute("dataType", "rowset");
            RowSet rs = (RowSet) result;

            StringBuffer fields = new StringBuffer();
            for (int i = 0; i < rs.fieldSize(); i++) {
                if (i > 0) {
                    fields.append(",");
                }
                fields.append(rs.fieldAt(i).name);
            }
            el.addAttribute("fields", fields.toString());
            for (int i = 0; i < rs.size(); i++) {
                Row row = rs.get(i);
                Element el2 = el.addElement("row");
                for (int j = 0; j < rs.fieldSize(); j++) {
                    // Each cell is turned to text with toString and encoded with XmlUtil.attEncode
                    // before being set as an attribute.
                    el2.addAttribute(rs.fieldAt(j).name, XmlUtil.attEncode(row.get(j).toString()));
                }
            }
        } else {
            el = root.addElement("result");
            el.addAttribute("dataType", "string");
            el.addCDATA(result.toString());
        }
        xmlWriter.write(document);
        xmlWriter.flush();
        xmlWriter.close();
    }

    /**
     * 将客户端的请求结果以JSON文本形式输出
     */
    private void writeJsonResponse(PrintWriter writer, Object result) throws Exception {
        StringBuffer s = new StringBuffer();
        // Keys are unquoted, as in a script object literal: "ok" gives
        // {success:true,result:{dataType:"string",value:"ok"}} and an error gives
        // {success:false,error:"…",cause:"…"}.
        s.append("{success:").append(!(result instanceof Exception));
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            s.append(",error:").append(jsonQuote(e.getMessage() != null ? e.getMessage() : ""));
            s.append(",cause:").append(jsonQuote(HgException.getStackTraceMsg(e))).append("}");
        } else if (result instanceof RowSet) {
            s.append(",result:{dataType:\"rowset\"");
            s.append(",fields:\"");
            RowSet rs = (RowSet) result;
            for (int i = 0; i < rs.fieldSize(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(rs.fieldAt(i).name);
            }
            // A one-row listing comes out as
            // {success:true,result:{dataType:"rowset",fields:"NAME",value:[{NAME:"a.xdoc"}]}}.
            s.append("\",value:[");
            for (int i = 0; i < rs.size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append("{");
                Row row = rs.get(i);
                for (int j = 0; j < rs.fieldSize(); j++) {
                    if (j > 0) {
                        s.append(",");
                    }
                    s.append(rs.fieldAt(j).name).append(":").append(jsonQuote(row.get(j).toString()));
                }
                s.append("}");
            }
            s.append("]}}");
        } else {
            s.append(",result:{dataType:\"string\"");
            s.append(",value:").append(jsonQuote(result.toString())).append("}}");
        }
        writer.print(s.toString());
    }

    private static String jsonQuote(String s) {
        StringBuffer txt = new StringBuffer("\"");
        char c;

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '\\') {//反斜杠
                txt.append("\\\\");
            } else if (c == '"') {//引号
                txt.append("\\\"");
            } else if (c == '\n') {//换行
                txt.append("\\n");
            } else if (c == '\r') {//回车
                txt.append("\\r");
            } else if (c == '\t') {//制表符
                txt.append("\\t");
            } else if (c == '<') {
                txt.append("\\u003c");
            } else if (c == '>') {
                txt.append("\\u003e");
            } else {
                txt.append(c);
            }
        }
        txt.append("\"");
        return txt.toString();
    }

    /**
     * 检查登录者是否有权执行当前请求的处理
     */
    public void checkPermission(String func) throws Exception {
        // "open" needs no check because it is the login call itself.
        if (func.equals("open")) {
            return;
        }
        String user = null;
        // Without a token, the configured administrator is tried first and then
        // DocUser.checkLogin; with a token, the user comes from params.getTokenUser.
        if (params.getToken() == null) {//服务器端集成，直接通过_username, _userpass参数验证用户名及密码
            if (userName.length() > 0 && userName.equals(params.getString("_username")) && userPass.equals(params.getString("_userpass"))) {
                user = params.getString("_username");
            } else if (DocUser.checkLogin(params.getString("_username"), params.getString("_userpass"))) {
                user = params.getString("_username");
            }
        } else {//客户端集成，通过令牌检查访问
            user = params.getTokenUser();
        }
        if (user == null) {
            throw new Exception("用户名或密码错误");
        }

        // The administrator, when one is configured, and any "close" request skip the per-path
        // access check.
        if ((userName.length() > 0 && user.equals(userName)) || func.equals("close")) {//管理员或访问结束直接通过
            return;
        }

        String path;
        if (params.getString("_dir").length() > 0) {
            path = params.getString("_dir");
        } else {
            path = request.getRequestURI();
            if (path.toLowerCase().endsWith(".xdoc") || path.toLowerCase().endsWith(".zdoc")) {
                // Unlike getFilePath, only the context path is cut, so the leading slash stays:
                // "/app/r/a.xdoc" gives "/r/a.xdoc".
                path = path.substring(request.getContextPath().length());
            } else {
                // Reached only when _dir is empty, so the checked path is "".
                path = params.getString("_dir");
            }
        }
        try {
            // The path is URL-decoded before DocUser.checkAccess judges whether this user may run
            // func on it.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if (!DocUser.checkAccess(user, func, path)) {
            throw new Exception("无权对\"" + path + "\"执行\"" + func + "\"操作");
        }
    }
}
