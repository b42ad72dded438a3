/*
 * Keeps a tree of named directories and items in memory, read from and written to an XML file of
 * nested dir and item elements, and resolves item paths to their for values and column
 * descriptions. Each public mutator checks a privilege, strips leading slashes and splits the path
 * on /. It then recurses through a private helper one segment per level, after which save writes
 * the tree to the file. A segment starting with @ names a data source: lookups are delegated to
 * it, while create, drop and rename send it the remaining path as a command after checkModifiable
 * passes. describeFields reports columns either from a local item's table or from JDBC metadata
 * for a remote path.
 */
package com.hg.sql;

import com.hg.appdb.DbSession;
import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.sql.Types;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
* DirectoryNode 节点管理类，实现分层目录结构。每个节点可以包含子目录（DirectoryNode）
* 和目录项（DirectoryItem），支持目录的创建、删除、重命名操作以及目录项的添加、删除和查询。
* 
* 该类通过 XML 文件持久化目录结构，并提供字段描述和远程数据源的支持。
*/
public class DirectoryNode {
  /**
   * File the tree was read from and that save writes to; it stays null on nodes built from an
   * element or with the no-argument constructor.
   */
  private String filePath;
  /**
   * Set when the file could be opened but not read or parsed; save then throws instead of writing.
   */
  private boolean loadFailed;
  public String name;
  /**
   * Children keyed by name, holding DirectoryNode for subdirectories and DirectoryItem for items;
   * keys beginning with @ are local placeholders for remote schemas.
   */
  public Map entries = new HashMap();

  public DirectoryNode(String filePath) {
    // A missing file is swallowed, leaving an empty tree that save can still write. Any other read
    // or parse error sets loadFailed and is logged rather than thrown.
    try {
      this.filePath = filePath;
      SAXReader saxreader = new SAXReader();
      
      // Only the root element's children are read, so the root node's name stays null.
      Document document = saxreader.read(new InputStreamReader(new FilePath(filePath).openInput(), "UTF-8"));
      Iterator iterator = document.getRootElement().elementIterator();
      while (iterator.hasNext()) {
        Object obj = (Element)iterator.next();
        // Children that are neither dir nor item are skipped here, unlike in the element
        // constructor.
        if (((Element)obj).getName() == "dir") {
          entries.put(((Element)obj).attributeValue("name"), new DirectoryNode((Element)obj));
        } else if (((Element)obj).getName() == "item") {
          entries.put(((Element)obj).attributeValue("name"), new DirectoryItem(((Element)obj).attributeValue("name"), 
                    ((Element)obj).attributeValue("for")));
        }
      }
    } catch (FileNotFoundException e) {
    } catch (Exception e) {
      loadFailed = true;
      Log.error("目录装载错误:\n" + HgException.getStackTraceMsg(e));
    }
  }

  public DirectoryNode(Element node) {
    name = node.attributeValue("name");
    
    Iterator iterator = node.elementIterator();
    while (iterator.hasNext()) {
      Element element = (Element)iterator.next();
      if (element.getName() == "dir") {
        entries.put(element.attributeValue("name"), new DirectoryNode(element));
      } else {
        // Every child that is not a dir is taken as an item, using its name and for attributes.
        entries.put(element.attributeValue("name"), new DirectoryItem(element.attributeValue("name"), element.attributeValue("for")));
      }
    }
  }

  public DirectoryNode() {
  }

  public Map findEntries(Session session, String[] paths, int level) throws HgException {
    Object obj;
    if (!paths[level].startsWith("@")) {
      obj = entries.get(paths[level]);
    } else {
      // 以 @ 开头的路径段指向远程模式，由该模式继续解析
      return session.getDataSource(paths[level].substring(1)).findRemoteEntries(session, paths, level);
    }
    
    // A non-last segment must name a subdirectory. At the last segment the matched node's own live
    // entries map is returned, not a copy.
    if (obj != null) {
      if (level < paths.length - 1) {
        return ((DirectoryNode)obj).findEntries(session, paths, level + 1);
      } else {
        return ((DirectoryNode)obj).entries;
      }
    } else {
      // The error names the path up to and including the missing segment, for example a/b when b
      // is absent under a.
      StringBuffer folders = new StringBuffer();
      for (int i = 0; i <= level; i++) {
        if (i > 0) {
          folders.append("/");
        }
        folders.append(paths[i]);
      }
      throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'不存在").toString());
    }
  }

  public Map listEntries(Session session, String parent) throws HgException {
    // Leading slashes are removed first, so /a/b and //a/b both walk a then b; an empty path or a
    // bare / returns the root's entries.
    String path = normalizePath(parent);

    if (path.length() > 0) {
      String[] paths = path.split("/");
      return findEntries(session, paths, 0);
    } else {
      return entries;
    }
  }

  /**
   * A null schema creates directories only; with a schema the last segment becomes an item whose
   * for value is schema. Missing intermediate directories are created on the way down, and an
   * existing last entry is an error.
   */
  private void createEntry(Session session, String[] paths, int level, String schema) throws HgException {
    // Empty segments come from doubled slashes: a//b fails at level 1 and reports level 2,
    // counting from one.
    if (paths[level].length() == 0) {
      throw new HgException(new StringBuffer("第").append(level + 1).append("级目录为空").toString());
    }
    boolean isRemote = paths[level].startsWith("@");
    if (!isRemote) {

      Object item = entries.get(paths[level]);
      if (item == null) {
        // A new directory node is made for every missing segment except the last segment of an
        // item.
        if (schema == null || level < paths.length - 1) {
          DirectoryNode dir = new DirectoryNode();
          dir.name = paths[level];
          entries.put(dir.name, dir);
          if (level < paths.length - 1) {
            dir.createEntry(session, paths, level + 1, schema);
          }
        } else {
          DirectoryItem e = new DirectoryItem(paths[level], schema);
          entries.put(paths[level], e);
        }
      } else if (level < paths.length - 1) {
        ((DirectoryNode)item).createEntry(session, paths, level + 1, schema);
      } else {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= level; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(paths[i]);
        }
        throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'已经存在").toString());
      } 
    } else if (level == paths.length - 1) {
      // A trailing @name segment is kept only as a local placeholder node, and nothing is sent to
      // the remote schema.
      if (entries.get(paths[level]) != null) {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= level; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(paths[i]);
        }
        throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'已经存在").toString());
      }
      DirectoryNode dir = new DirectoryNode();
      dir.name = paths[level];
      entries.put(dir.name, dir);
    } else {
      // Deeper paths under @name make sure the placeholder exists, then send the rest of the path
      // to that schema. Example: a/@srv/b/c at level 1 runs srv create directory b/c.
      if (entries.get(paths[level]) == null) {
        DirectoryNode dir = new DirectoryNode();
        dir.name = paths[level];
        entries.put(dir.name, dir);
      }
      StringBuffer t = new StringBuffer();
      for (int i = level + 1; i < paths.length; i++) {
        if (i > level + 1) {
          t.append("/");
        }
        t.append(paths[i]);
      }
      // 剩余路径交给远程连接执行
      checkModifiable(session, paths[level].substring(1));
      session.executeSql(
          new StringBuffer(String.valueOf(paths[level].substring(1))).append(" create directory ").append(t.toString()).toString(), null);
    } 
  }

  /**
   * Removing the last local segment drops its whole subtree, whether it is a directory or an item;
   * a missing segment at any local level throws.
   */
  private void removeEntry(Session session, String[] paths, int level) throws HgException {
    boolean isRemote = paths[level].startsWith("@");
    if (!isRemote) {
      Object item = entries.get(paths[level]);
      if (item == null) {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= level; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(paths[i]);
        }
        throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'不存在").toString());
      }
      if (level < paths.length - 1) {
        ((DirectoryNode)item).removeEntry(session, paths, level + 1);
      } else {
        entries.remove(paths[level]);
      } 
    } else if (level == paths.length - 1) {
      // A trailing @name only removes the placeholder, raises no error if it is absent, and sends
      // nothing to the remote schema.
      entries.remove(paths[level]);
    } else {
      // Otherwise the remote schema receives drop directory with the remaining path, so @srv/b/c
      // runs srv drop directory b/c.
      StringBuffer t = new StringBuffer();
      for (int i = level + 1; i < paths.length; i++) {
        if (i > level + 1) {
          t.append("/");
        }
        t.append(paths[i]);
      }
      checkModifiable(session, paths[level].substring(1));
      session.executeSql(
          new StringBuffer(String.valueOf(paths[level].substring(1))).append(" drop directory ").append(t.toString()).toString(), null);
    } 
  }

  /**
   * newName is a single name within the same parent, not a path. The entry keeps its subtree, and
   * only its map key and name field change.
   */
  private void renameEntry(Session session, String[] paths, int level, String newName) throws HgException {
    boolean isRemote = paths[level].startsWith("@");
    if (!isRemote) {
      Object item = entries.get(paths[level]);
      if (item == null) {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= level; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(paths[i]);
        }
        throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'不存在").toString());
      }
      if (level < paths.length - 1) {
        ((DirectoryNode)item).renameEntry(session, paths, level + 1, newName);
      } else {
        // The clash check runs before removal, so a failed rename leaves the tree unchanged; the
        // message names the old path.
        if (entries.containsKey(newName)) {
          StringBuffer folders = new StringBuffer();
          for (int i = 0; i <= level; i++) {
            if (i > 0) {
              folders.append("/");
            }
            folders.append(paths[i]);
          }
          throw new HgException(new StringBuffer("对象'").append(folders.toString()).append("'已经存在").toString());
        }
        item = entries.remove(paths[level]);
        // The name field is updated as well, because toElement writes a directory's name from the
        // field, not from the map key.
        if (item instanceof DirectoryNode) {
          ((DirectoryNode)item).name = newName;
        } else {
          ((DirectoryItem)item).name = newName;
        } 
        entries.put(newName, item);
      } 
    } else if (level == paths.length - 1) {
      if (entries.containsKey(newName)) {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= level; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(paths[i]);
        }
        throw new HgException(new StringBuffer("对象'").append(folders.toString()).append("'已经存在").toString());
      }
      Object item = entries.remove(paths[level]);
      if (item instanceof DirectoryNode) {
        ((DirectoryNode)item).name = newName;
      } else {
        ((DirectoryItem)item).name = newName;
      } 
      entries.put(newName, item);
    } else {
      // Deeper remote paths are renamed by the schema itself: @srv/b/c with newName d runs srv
      // alter directory b/c rename d.
      StringBuffer t = new StringBuffer();
      for (int i = level + 1; i < paths.length; i++) {
        if (i > level + 1) {
          t.append("/");
        }
        t.append(paths[i]);
      }
      checkModifiable(session, paths[level].substring(1));
      session.executeSql(
          new StringBuffer(String.valueOf(paths[level].substring(1))).append(" alter directory ").append(t.toString()).append(" rename ").append(newName)
          .toString(), null);
    } 
  }

  /**
   * The privilege check uses the raw name before normalization. save runs only when the change
   * succeeded, since any exception skips it.
   */
  public void createDirectory(Session session, String name) throws HgException {
    Privileges.checkName(session, "CREATE_DIRECTORY", name);
    String path = normalizePath(name);
    createEntry(session, path.split("/"), 0, null);
    save(session);
  }

  public void dropDirectory(Session session, String name) throws HgException {
    Privileges.checkName(session, "DROP_DIRECTORY", name);
    String path = normalizePath(name);
    removeEntry(session, path.split("/"), 0);
    save(session);
  }

  public void renameItem(Session session, String oldName, String newName) throws HgException {
    Privileges.checkName(session, "ALTER_DIRECTORY", oldName);
    String path = normalizePath(oldName);
    renameEntry(session, path.split("/"), 0, newName);
    save(session);
  }

  /**
   * Creates missing parent directories and an item at the last segment bound to schema, under the
   * same privilege used by rename and remove.
   */
  public void addItem(Session session, String name, String schema) throws HgException {
    Privileges.checkName(session, "ALTER_DIRECTORY", name);
    String path = normalizePath(name);
    createEntry(session, path.split("/"), 0, schema);
    save(session);
  }

  /**
   * Uses the same walk as dropDirectory, so it removes directories as well as items; only the
   * privilege name differs.
   */
  public void removeItem(Session session, String name) throws HgException {
    Privileges.checkName(session, "ALTER_DIRECTORY", name);
    String path = normalizePath(name);
    removeEntry(session, path.split("/"), 0);
    save(session);
  }

  /**
   * Writes the tree below this node to filePath, replacing the file's contents.
   */
  private void save(Session session) throws HgException {
    // 内存库不落盘
    if (session.database.name.equals("$RAM")) {
      return;
    }
    // A file that existed but failed to parse is not overwritten with the partial tree.
    if (loadFailed) {
      throw new HgException("目录装载错误，不能保存");
    }
    try {
      OutputFormat format = OutputFormat.createPrettyPrint();
      // With text trimming off, any text content is written unchanged.
      format.setTrimText(false);
      FilePath fp = new FilePath(filePath);
      XMLWriter xmlwriter = new XMLWriter(new OutputStreamWriter(fp.openOutput(), "UTF-8"), format);
      xmlwriter.write(toDocument());
      xmlwriter.close();
    } catch (Exception e) {
      throw new HgException(new StringBuffer("保存目录错误\n").append(HgException.getStackTraceMsg(e))
        .toString());
    } 
  }

  /**
   * The root element is named directory and has no name attribute, and the file constructor reads
   * only its children. Child order follows HashMap iteration, so it can differ from insertion
   * order.
   */
  private Document toDocument() {
    Document document = DocumentHelper.createDocument();
    Element element = DocumentHelper.createElement("directory");
    document.add(element);
    Iterator iterator = entries.keySet().iterator();
    while (iterator.hasNext()) {
      Object name = iterator.next();
      Object obj = entries.get(name);
      if (obj instanceof DirectoryNode) {
        element.add(((DirectoryNode)obj).toElement());
      } else if (obj instanceof DirectoryItem) {
        element.add(((DirectoryItem)obj).toXmlElement());
      } 
    } 
    return document;
  }

  private Element toElement() {
    Element element = DocumentHelper.createElement("dir");
    element.addAttribute("name", name);
    Iterator iterator = entries.keySet().iterator();
    
    while (iterator.hasNext()) {
      Object name = iterator.next();
      Object obj = entries.get(name);
      if (obj instanceof DirectoryNode) {
        element.add(((DirectoryNode)obj).toElement());
      } else if (obj instanceof DirectoryItem) {
        element.add(((DirectoryItem)obj).toXmlElement());
      }
    }
    return element;
  }

  /**
   * A trailing $ is stripped before resolving and appended to the result: if a/b is an item with
   * for value X, a/b$ yields X$.
   */
  public String getValue(Session session, String path) throws HgException {
    String path1 = normalizePath(path);
    String suffix = "";
    if (path1.endsWith("$")) {
      path1 = path1.substring(0, path1.length() - 1);
      suffix = "$";
    }
    return new StringBuffer(String.valueOf(resolveValue(session, path1.split("/"), 0))).append(suffix).toString();
  }

  /**
   * A remote segment anywhere on the path yields the empty string, so getValue then returns an
   * empty string or a bare $. The last segment must be an item; a directory there throws.
   */
  private String resolveValue(Session session, String[] parts, int idx) throws HgException {
    Object item;
    boolean isRemote = parts[idx].startsWith("@");
    if (!isRemote) {
      Object obj = entries.get(parts[idx]);
      if (obj != null) {
        if (idx < parts.length - 1) {
          return ((DirectoryNode)obj).resolveValue(session, parts, idx + 1);
        } else {
          item = entries.get(parts[idx]);
        }
      } else {
        StringBuffer folders = new StringBuffer();
        for (int i = 0; i <= idx; i++) {
          if (i > 0) {
            folders.append("/");
          }
          folders.append(parts[i]);
        }
        throw new HgException(new StringBuffer("目录'").append(folders.toString()).append("'不存在").toString());
      }
    } else {
      return "";
    }
    if (item == null) {
      throw new HgException(new StringBuffer("'").append(joinPath(parts, idx)).append("'不存在").toString());
    }
    if (item instanceof DirectoryItem) {
      return ((DirectoryItem)item).forValue;
    }
    throw new HgException(new StringBuffer("'").append(joinPath(parts, idx)).append("'不是目录项").toString());
  }

  /**
   * Removes at most two leading slashes: //a and /a both give a, while ///a gives /a.
   */
  private static String normalizePath(String path) {
    if (path.startsWith("//")) {
      return path.substring(2);
    } else if (path.startsWith("/")) {
      return path.substring(1);
    } else {
      return path;
    }
  }

  /**
   * count is the last index included, so parts a,b,c with count 1 give a/b.
   */
  private String joinPath(String[] parts, int count) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i <= count; i++) {
      if (i > 0) {
        sb.append("/");
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  /**
   * Any @ in the path sends it down the JDBC route. Otherwise the path must resolve, through the
   * database's root directory, to an item whose for value gives the owner and table name. Each row
   * holds a column name, its java.sql.Types code and the type name.
   */
  public static RowSet describeFields(Session session, String tablePath) throws HgException {
    String path = normalizePath(tablePath);

    RowSet rs;

    if (path.indexOf("@") >= 0) {
      rs = describeJdbcFields(session, path);
    } else {
      String schema = session.database.directory.getValue(session, path);
      String tableName = ExprUtil.namePart(schema);
      Table table = session.getDataSource(ExprUtil.ownerPart(schema)).getTable(tableName);
      ArrayList cols = new ArrayList();
      cols.add(new Field("NAME", Types.VARCHAR));
      cols.add(new Field("TYPE", Types.INTEGER));
      cols.add(new Field("TYPE_NAME", Types.VARCHAR));
      rs = new RowSet(cols);

      // Mapped tables list their columns from the definition's column references; other tables use
      // their own Field list.
      if (table instanceof MappedExecutor) {
        ArrayList refs = ((MappedExecutor)table).definition.columnRefs;
        for (int i = 0; i < refs.size(); i++) {
          ColumnRef ref = (ColumnRef)refs.get(i);
          Row row = rs.add();
          row.set("NAME", ref.name);
          row.set("TYPE", new Integer(ref.type));
          row.set("TYPE_NAME", DbTypes.getTypeStr(ref.type));
        }
      } else {
        for (int i = 0; i < table.columns.size(); i++) {
          Field field = (Field)table.columns.get(i);
          Row row = rs.add();
          row.set("NAME", field.name);
          row.set("TYPE", new Integer(field.type));
          row.set("TYPE_NAME", DbTypes.getTypeStr(field.type));
        }
      }
    }
    return rs;
  }

  /**
   * Only the text after the first @ is used. It must start with a schema name followed by a /, and
   * that schema must be a DbSession.
   */
  private static RowSet describeJdbcFields(Session session, String remotePath) throws HgException {
    String actual = remotePath.substring(remotePath.indexOf("@") + 1);

    if (actual.indexOf("/") > 0) {
      String schema = actual.substring(0, actual.indexOf("/"));
      DataSource ds = session.getDataSource(schema);
      if (ds instanceof DbSession) {
        DbSession dbs = (DbSession)ds;
        ArrayList newCols = new ArrayList();
        newCols.add(new Field("NAME", Types.VARCHAR));
        newCols.add(new Field("TYPE", Types.INTEGER));
        newCols.add(new Field("TYPE_NAME", Types.VARCHAR));
        RowSet rs = new RowSet(newCols);

        // A SQLHUB connection is given a query that matches no rows but still returns the column
        // fields. Example: srv/dbo/T becomes srv select * from //dbo/T where 1=2.
        if (dbs.isSqlHub()) {

          StringBuffer sql = new StringBuffer("/");
          sql.append(actual.substring(actual.indexOf("/")));
          String sql2 = sql.toString();
          
          StringBuffer query = new StringBuffer(schema);
          query.append(" select * from ").append(sql2).append(" where 1=2");
          RowSet result = session.queryRowSet(query.toString());
          ArrayList fco = result.cloneFields();
          for (int i = 0; i < fco.size(); i++) {
            Field field = (Field)fco.get(i);
            Row newRow = rs.add();
            newRow.set("NAME", field.name);
            newRow.set("TYPE", new Integer(field.type));
            newRow.set("TYPE_NAME", DbTypes.getTypeStr(field.type));
          }
          return rs;
        }
        // 路径形如 模式/表名，"[null]" 表示不限模式
        String remRef = actual.substring(actual.indexOf("/") + 1);
        // addr[0] is the schema pattern and addr[1] the table pattern for
        // DatabaseMetaData.getColumns, with no catalog and every column; srv/[null]/T searches all
        // schemas for T.
        String[] addr = remRef.split("/");
          
        ResultSet meta = null;
        try {
          meta = dbs.getConnection(session).getMetaData().getColumns(null, (addr[0].equals("[null]")) ? null : 
              addr[0], addr[1], null);
          while (meta.next()) {
            Row row = rs.add();
            row.set("NAME", meta.getString("COLUMN_NAME"));
            row.set("TYPE", new Integer(meta.getInt("DATA_TYPE")));
            row.set("TYPE_NAME", meta.getString("TYPE_NAME"));
          }
        } catch (Exception e) {
          throw new HgException(e);
        } finally {
          // Close failures are ignored so they don't replace the result or the exception already
          // thrown.
          try{
            meta.close();
          }catch(Exception e){
            
          }
        }
        return rs;
      } else {
        throw new HgException(new StringBuffer("模式'").append(ds.name).append("'不是JDBC模式").toString());
      } 
    } else {
      throw new HgException(new StringBuffer("无效远程目录项引用'").append(actual).append("'").toString());
    } 
  }

  /**
   * Remote directory changes go only through a DbSession whose isSqlHub is true; any other data
   * source throws.
   */
  private void checkModifiable(Session session, String schema) throws HgException {
    DataSource ds = session.getDataSource(schema);
    if (ds instanceof DbSession) {
      if (!((DbSession)ds).isSqlHub()) {
        throw new HgException("不是SQLHUB远程连接，不能执行目录修改");
      }
    } else {
      throw new HgException(new StringBuffer("模式'").append(ds.name).append("'不是JDBC模式").toString());
    } 
  }
}
