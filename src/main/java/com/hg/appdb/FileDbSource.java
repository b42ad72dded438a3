package com.hg.appdb;

import com.hg.sql.Schema;
import com.hg.util.FilePath;
import com.hg.util.SysManager;

/**
 * 文件数据库
 */
public class FileDbSource extends Schema {
  /** 数据库文件路径 */
  public String dbPath;
  /** 所属数据库配置对象 */
  private AppDatabase config;
  
  /**
   * 得到数据库文件存储的实际路径
   */
  public String getRealFilePath() {
    // dbPath is resolved against the data path of the owning configuration and then normalized.
    String path = SysManager.getRealPath(dbPath, config.dataPath);
    return FilePath.normalize(path);
  }
  
  public FileDbSource(String dbName, String dbPath, AppDatabase config) {
   super();
   this.name = dbName;
   this.dbPath = dbPath;
   this.config = config;
  }

  /**
   * The charset in effect: the schema's own charset, else the one configured for the database;
   * an empty string when there is neither.
   */
  public String getSchemaName() {
    // 优先取模式的字符集，否则取数据库配置中的值
    String schemaName = "";
    if (this.charset.length() > 0) {
      schemaName = this.charset;
    } else if (config != null && config.rootPath.length() > 0) {
      schemaName = config.rootPath;
    }
    
    return schemaName;
  }
}
