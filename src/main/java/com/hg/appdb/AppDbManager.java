/*
 * Keeps a map of virtual databases keyed by upper-cased name and routes connection requests to
 * them. getInstance builds the single manager lazily, running SysManager.init first and then init,
 * which reads the configured data source entries, registers an AppDatabase for each one and adds
 * the built-in $RAM database. connect either logs into a named database or, with an empty name,
 * checks the caller against configured credentials and returns a driver bound to this manager.
 * createDatabase and dropDatabase change both the in-memory map and the stored configuration,
 * while alterDatabase only rebuilds map entries from the entries read at startup.
 */
package com.hg.appdb;

import com.hg.sql.Condition;
import com.hg.sql.DbContext;
import com.hg.sql.ScriptExecutor;
import com.hg.sql.Session;
import com.hg.util.FileUtil;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapValues;
import com.hg.util.Registry;
import com.hg.util.SysManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 虚拟数据库管理器
 *
 */
public class AppDbManager extends DbContext {

    /**
     * Set by init; createDatabase and dropDatabase write rows through its config member, so they
     * rely on init having run first.
     */
    private AppdbConfig config;
    /**
     * DataSourceInfo entries as read by init; alterDatabase scans this list when it reloads a
     * database.
     */
    public ArrayList entries;
    /**
     * 虚拟数据库列表
     */
    public HashMap databases = new HashMap();

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private AppDbManager() {

    }

    /**
     * 连接数据库
     *
     * @param dbName 数据库名
     * @param userName 用户名
     * @param password 口令
     * @return Session 数据库连接
     * @exception HgException 自定义异常
     */
    public Session connect(String dbName, String userName, String password) throws HgException {
        // An empty name asks for no particular database: the caller is checked against the system
        // credentials instead; lookups upper-case the name, so "sales" and "SALES" reach the same
        // entry.
        if (dbName.length() > 0) {
            AppDatabase database = (AppDatabase) databases.get(dbName.toUpperCase());
            if (database != null) {
                return database.login(userName, password);
            } else {
                throw new HgException("数据库" + dbName + "不存在");
            }
        } else {
            return authenticate(userName, password);
        }
    }

    /**
     * 身份验证
     *
     * @param userName 用户名
     * @param password 口令
     * @return ScriptExecutor 逻辑命令处理器
     * @exception HgException 自定义异常
     */
    public ScriptExecutor authenticate(String userName, String password) throws HgException {
        // Both user and password are compared ignoring case, each defaulting to "hg" when its
        // property is not set.
        if (userName.equalsIgnoreCase(SysManager.getProperty("db.user", "hg"))
                && password.equalsIgnoreCase(SysManager.getProperty("db.password", "hg"))) {
            // The driver gets this manager so it can reach the registered databases.
            return new AppDbDriver(this);
        } else {
            throw new HgException("用户名或口令错误");
        }
    }

    /**
     * 初始化
     *
     * @exception HgException 自定义异常
     */
    public void init() throws HgException {
        Registry.broadcast("虚拟数据库管理器初始化开始");
        this.config = new AppdbConfig();
        this.entries = config.readConf();
        // The map is cleared before registering, so calling init again leaves only configured
        // entries plus $RAM.
        this.databases.clear();
        for (int i = 0; i < this.entries.size(); i++) {
            registerDataSource((DataSourceInfo) this.entries.get(i));
        }
        // $RAM is added after all configured entries.
        addRamDatasource();
        Registry.broadcast("虚拟数据库管理器初始化完成");
    }

    private void addRamDatasource() throws HgException {
        // The in-memory database reads its templates from the class path and has no data
        // directory.
        AppDatabase ram = new AppDatabase("$RAM", "class://com.hg.appdb.AppdbConfig/");
        ram.database.inMemory = true;
        ram.dataPath = "";
        this.databases.put(ram.name, ram);
    }

    /**
     * A failing entry is logged rather than thrown, so one bad data source does not stop init; the
     * entry's charset is stored as the database's rootPath.
     */
    private void registerDataSource(DataSourceInfo ds) {
        try {
            AppDatabase database = new AppDatabase(ds.name, ds.url);
            database.rootPath = ds.charset;
            this.databases.put(ds.name.toUpperCase(), database);
        } catch (Exception e) {
            Log.error("启动失败\n" + HgException.getStackTraceMsg(e));
        }
    }

    /**
     * 关闭
     */
    public void close() {
    }

    /**
     * 创建数据库
     *
     * @param name 数据库名
     * @param conf 配置
     * @exception HgException 自定义异常
     */
    public void createDatabase(String name, HashMap conf) throws HgException {
        // The duplicate check is case-insensitive, matching how names are keyed.
        if (this.databases.get(name.toUpperCase()) != null)
            throw new HgException("数据库" + name + "已经存在");
        DataSourceInfo ds = new DataSourceInfo();
        ds.name = name;
        // Without a URL the database lives under ${HOME} plus its name, e.g. name SALES gives
        // "${HOME}SALES".
        ds.url = MapValues.getString(conf, "URL", "${HOME}" + name);
        ds.charset = MapValues.getString(conf, "CHARSET", "");
        // With RESTORE true no system template files are copied, so whatever already sits at the
        // target is kept.
        boolean sysPatternOnly = MapValues.getBoolean(conf, "RESTORE", false);
        if (!sysPatternOnly) {
            String sourcePath = "class://com.hg.appdb.AppdbConfig/";
            // The SYS folder must exist before the copies below write into it.
            String targetPath = FilePath.toDirPath(SysManager.getRealPath(ds.url));
            File mkdir = new File(targetPath + "SYS");
            if (!mkdir.exists()) {
                mkdir.mkdirs();
            }
            copySysFile(sourcePath, targetPath, "T_ROLE.XML");
            copySysFile(sourcePath, targetPath, "T_USER.XML");
            copySysFile(sourcePath, targetPath, "T_USER_ROLE.XML");
            copySysFile(sourcePath, targetPath, "T_VIEW_DATASET.XML");
            copySysFile(sourcePath, targetPath, "T_VIEW_DATASET_FIELD.XML");
            copySysFile(sourcePath, targetPath, "T_SEQUENCE.XML");
            copySysFile(sourcePath, targetPath, "T_RAM_DATASOURCE.XML");
        }
        AppDatabase database = new AppDatabase(name, ds.url);
        // The new source is saved to the configuration before the database becomes reachable
        // through the map.
        this.config.config.insert(null, ds.toMap());
        this.databases.put(ds.name.toUpperCase(), database);

    }

    private void copySysFile(String sourcePath, String targetPath, String fileName) throws HgException {
        // Source and target share the same relative name under SYS/.
        FileUtil.copyFileQuietly(sourcePath + "SYS/" + fileName, targetPath + "SYS/" + fileName);
    }

    /**
     * 删除数据库
     *
     * @param name 数据库名
     * @param deleteData 是否删除数据
     * @exception HgException 自定义异常
     */
    public void dropDatabase(String name, boolean deleteData) throws HgException {
        AppDatabase database = (AppDatabase) this.databases.get(name.toUpperCase());
        if (database != null) {
            // The built-in $RAM database cannot be dropped.
            if (database.name.equals("$RAM")) {
                throw new HgException("不能删除内置数据库$RAM");
            }
            // 名称中的单引号需转义
            this.config.config.delete(null,
                    new Condition(null, "NAME='" + name.replace("'", "''") + "'"));
            // Data files are removed only on request, after the configuration row is gone.
            if (deleteData)
                FileUtil.deleteRecursive(SysManager.getRealPath(database.dataPath));
            this.databases.remove(name.toUpperCase());
        } else {
            throw new HgException("数据库" + name + "不存在");
        }
    }

    /**
     * 重新加载数据库
     *
     * @param name 数据库名
     * @param conf 配置
     * @exception HgException 自定义异常
     */
    public void alterDatabase(String name, HashMap conf) throws HgException {
        // $RAM is accepted by exact name even when it has no map entry, so a reload can bring it
        // back.
        if (this.databases.containsKey(name.toUpperCase()) || name.equals("$RAM")) {
            // Only the presence of the RELOAD key matters, not its value; without it nothing
            // changes.
            if (conf.containsKey("RELOAD")) {
                if (!name.equals("$RAM")) {
                    // Each entry read at startup whose name matches ignoring case is registered
                    // again, replacing the map entry.
                    for (int i = 0; i < entries.size(); i++) {
                        DataSourceInfo ds = (DataSourceInfo) this.entries.get(i);
                        if (ds.name.equalsIgnoreCase(name))
                            registerDataSource(ds);
                    }
                } else {
                    addRamDatasource();
                }
            }
        } else {
            throw new HgException("数据库" + name + "不存在");
        }
    }

    private static AppDbManager instance;

    /**
     * 取实例
     *
     * @return 管理器实例
     * @exception HgException 自定义异常
     */
    public static synchronized AppDbManager getInstance() throws HgException {
        // Creation is synchronized, so concurrent first calls build and initialize only one
        // manager.
        if (instance == null) {
            SysManager.init();
            instance = new AppDbManager();
            instance.init();
        }
        return instance;
    }
}
