/*
 * Backs a table with an SQL table reached through the DbSession's JDBC connection. selectAll reads
 * every row through the column expressions. storeRows inserts rows and then fills their LOB
 * columns, while removeRows and applyUpdate find rows through a where clause built from a row's
 * values. The driver class name's prefix picks the syntax: "oracle", "com.hg", or any other driver
 * each get their own LOB placeholders and LOB writing, and drivers not starting with "com.hg" get
 * timestamp escapes for dates. A LOB value in a Row is a large-object id whose content lives at
 * BlobWriter(id).getDir().
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.BlobWriter;
import com.hg.sql.ClobAccess;
import com.hg.sql.Condition;
import com.hg.sql.DataSource;
import com.hg.sql.ExprUtil;
import com.hg.sql.LobStore;
import com.hg.sql.Session;
import com.hg.sql.Table;
import com.hg.util.DateUtil;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class SqlTable extends Table{
   /**
    * The name used in the generated SQL statements; the three-argument constructor sets it equal
    * to the table's own name.
    */
   public String tableName;
   public String extraClause;
   /**
    * True when at least one column is marked notnull. buildWhere then matches rows on those
    * columns alone, treating them as the key.
    */
   private boolean hasNotNull = false;

   public SqlTable(String name, DataSource source, ArrayList fields){
      this(name, source, name, fields);
   }

   public SqlTable(String name, DataSource source, String tableName, ArrayList cols){
      super(name, source, cols);
      this.tableName = tableName;
      for(int i=0;i<columns.size();i++){
         if(((ColumnField) columns.get(i)).notnull){
            hasNotNull = true;
            break;
         }
      }
      storageMode = 1;
   }

   /**
    * Joins the column expressions with ", "; with no columns the select list becomes "*".
    */
   private String buildColumnList(){
      StringBuffer sb = new StringBuffer();
      for(int i=0;i<columns.size();i++){
         ColumnField c = (ColumnField)columns.get(i);
         if(i>0) sb.append(", ");
         sb.append(c.expression);
      }
      if(sb.length()==0) sb.append("*");
      return sb.toString();
   }

   protected RowSet selectAll(Session session) throws HgException{
      StringBuffer sb = new StringBuffer("select ");
      sb.append(buildColumnList());
      sb.append(" from ").append(tableName);
      // The RowSet gets a shallow copy of the column list, so adding to the result does not change
      // this table's columns.
      RowSet rs = new RowSet((ArrayList)columns.clone());
      Statement st = null;
      int totalRows = 0;
      try{
         // A forward-only, read-only statement is enough because the result is walked once from
         // start to end.
         st= ((DbSession)database).getConnection(session).createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         ResultSet q = st.executeQuery(sb.toString());
         while(q.next()){
            totalRows++;
            Row r = rs.add();
            // JDBC column indexes start at 1, so result column i fills field i-1.
            for(int i=1;i<=columns.size();i++){
               Field f = rs.fieldAt(i-1);
               // A null date is replaced by the current time rather than left empty.
               if(f.type==Types.DATE){
                  Date d = q.getDate(i);
                  r.set(f.name, d!=null ? d : new java.util.Date());
               }else if((f.type==Types.BLOB || f.type==Types.CLOB) && (!((DbSession)database).info.driver.startsWith("com.hg"))){
                  // A foreign database's LOB content is stored as this engine's large object; the value is its id, read and written by HgBlob/HgClob (the reverse of writeLobs)
                  String id = LobStore.getRoot();
                  // A null CLOB is stored as empty text, and a null BLOB stream copies nothing;
                  // either way the row receives the id.
                  if(f.type==Types.CLOB){
                     String s = q.getString(i);
                     new ClobAccess(id).write(s==null ? "" : s);
                  }else{
                     InputStream in = q.getBinaryStream(i);
                     if(in!=null) FileUtil.copyStreamToFile(in, new BlobWriter(id).getDir());
                  }
                  r.set(f.name, id);
               }else{
                  // SQL NULL becomes "" before parseByType converts it to the column's type.
                  String s = q.getString(i);
                  if(s==null)s="";
                  r.set(f.name, ValueConverter.parseByType(s, f.type));
               }
            }
         }
         q.close();
         st.close();
      }catch(SQLException e){
         throw new HgException("SQL执行错误", e);
      }finally{
         try{st.close();}catch(Exception e){}
      }
      return rs;
   }


   /**
    * With columns ID (notnull) and NAME, only ID is used: " where ID=" followed by ExprUtil.quote
    * of its value. Without any notnull column, every column is used. An empty value matches either
    * form, as in "(NAME = '' or NAME is null)". When no column contributes, the method returns "",
    * which means no where clause.
    */
   private String buildWhere(Row r){
      StringBuffer sb = new StringBuffer();
      String s;
      ColumnField c;
      for(int i=0;i<columns.size();i++){
         c = (ColumnField)columns.get(i);
         if(hasNotNull && (!c.notnull)) continue;
         s = r.getString(c.name,"");
         if(sb.length()>0)sb.append(" and ");
         if(s.length()>0){
            sb.append(c.expression).append("=");
            // For drivers not starting with "com.hg", dates go in as a JDBC {ts '...'} escape; for
            // the others they go in as quoted text.
            if(c.type==Types.DATE && (!((DbSession)database).info.driver.startsWith("com.hg")))
               sb.append(formatTimestamp(r.get(c.name)));
            else sb.append(ExprUtil.quote(r.getString(c.name)));
         }else{
            sb.append("(").append(c.expression);
            sb.append(" = '' or ");
            sb.append(c.expression).append(" is null)");
         }
      }
      if(sb.length()>0) return new StringBuffer(" where ").append(sb.toString()).toString();
      else return "";
   }

   private boolean hasLobColumns(){
      for(int i=0;i<columns.size();i++){
         ColumnField c = (ColumnField)columns.get(i);
         if(c.type==Types.BLOB || c.type==Types.CLOB) return true;
      }
      return false;
   }

   /**
    * Each row gets its own insert. LOB columns receive a placeholder in the insert and are filled
    * just afterwards by writeLobs, which finds the new row through buildWhere.
    */
   protected void storeRows(Session session, RowSet rs) throws HgException{
      Statement st = null;
      try{
         st= ((DbSession)database).getConnection(session).createStatement();
         Row r;
         for(int i=0;i<rs.size();i++){
            r = rs.get(i);
            st.executeUpdate(buildInsertSql(r));
            if(hasLobColumns()){
               writeLobs(st, rs.get(i));
            }
         }
      }catch(SQLException e){
         throw new HgException("SQL执行错误", e);
      }finally{
         try{st.close();}catch(Exception e){}
      }
   }

   /**
    * Oracle and com.hg drivers select the LOB from the matching row, adding "for update" on
    * Oracle, and stream the stored file into it; only the first matching row is written. Other
    * drivers read the whole file into memory and set it with a parameterised update on every
    * matching row, decoding CLOB bytes as UTF-8.
    */
   private void writeLobs(Statement st, Row r)throws SQLException, HgException{
      String s;
      for(int i=0;i<columns.size();i++){
         ColumnField cf = (ColumnField)columns.get(i);
         if(cf.type==Types.BLOB || cf.type==Types.CLOB){
            if(!((DbSession)database).info.driver.startsWith("oracle") && !((DbSession)database).info.driver.startsWith("com.hg")){
               // Other drivers insert null and give no writable LOB: the content is written to the row as a parameter, as JDBC does
               ByteArrayOutputStream buf = new ByteArrayOutputStream();
               // r.getString(cf.name) is the large-object id, and its file holds the content to
               // write.
               FileUtil.copyFileToStream(buf, new BlobWriter(r.getString(cf.name)).getDir());
               PreparedStatement ps = st.getConnection().prepareStatement("update "+tableName+" set "+cf.expression+"=?"+buildWhere(r));
               if(cf.type==Types.BLOB) ps.setBytes(1, buf.toByteArray());
               else ps.setString(1, new String(buf.toByteArray(), StandardCharsets.UTF_8));
               ps.executeUpdate();
               ps.close();
               continue;
            }
            s = new StringBuffer("select ").append(cf.expression).append(" from ").append(tableName).toString();
            s += buildWhere(r);
            if(((DbSession)database).info.driver.startsWith("oracle"))s+=" for update";
            ResultSet rs = st.executeQuery(s);
            if(rs.next()){
               OutputStream out = null;
               if(cf.type==Types.BLOB){
                  Blob blob = rs.getBlob(1);
                  out = blob.setBinaryStream(1L);
               }else{
                  // The CLOB is filled through setAsciiStream, so the file's bytes are copied
                  // without any character decoding.
                  Clob clob = rs.getClob(1);
                  out = clob.setAsciiStream(1L);
               }
               FileUtil.copyFileToStream(out, new BlobWriter(r.getString(cf.name)).getDir());
            }
         }
      }
   }

   /**
    * For example, with ID VARCHAR and DATA BLOB on Oracle this gives "insert into T (ID, DATA)
    * values (" followed by the quoted ID and "empty_blob())". The column list and the value list
    * are built side by side in sb and sb1 so that their positions line up.
    */
   private String buildInsertSql(Row r){
      StringBuffer sb = new StringBuffer("insert into ");
      sb.append(tableName);
      StringBuffer sb1 = new StringBuffer(" (");
      sb.append(" (");
      for(int i=0;i<columns.size();i++){
         ColumnField c = (ColumnField)columns.get(i);
         if(i>0){
            sb.append(", ");
            sb1.append(", ");
         }
         sb.append(c.expression);
         if(c.type==Types.BLOB){
            if(((DbSession)database).info.driver.startsWith("oracle"))
               sb1.append("empty_blob()");
            else if(((DbSession)database).info.driver.startsWith("com.hg"))
               sb1.append("blob()");
            else
               sb1.append("null");
         }else if(c.type==Types.CLOB){
            // The CLOB placeholder follows the same three-way driver choice as BLOB: empty_clob(),
            // clob() or null.
            if(((DbSession)database).info.driver.startsWith("oracle"))
               sb1.append("empty_clob()");
            else if(((DbSession)database).info.driver.startsWith("com.hg"))
               sb1.append("clob()");
            else
               sb1.append("null");
         }else if(c.type==Types.DATE&&(!((DbSession)database).info.driver.startsWith("com.hg")))
            sb1.append(formatTimestamp(r.get(c.name)));
         else
            sb1.append(ExprUtil.quote(r.getString(c.name)));
      }
      sb.append(")");
      sb1.append(")");
      sb.append(" values ").append(sb1);
      return sb.toString();
   }

   /**
    * Wraps toDateOrNow of the value as {ts 'yyyy-MM-dd HH:mm:ss'}, so a value that is not a date
    * falls back to the current time.
    */
   private static String formatTimestamp(Object v){
      StringBuffer sb = new StringBuffer("{ts '");
      sb.append( DateUtil.format2( ValueConverter.toDateOrNow(v), "yyyy-MM-dd HH:mm:ss"));
      sb.append("'}");
      return sb.toString();
   }

   /**
    * Sends one delete for each given row, keyed by buildWhere; each delete removes every table row
    * that matches that where clause.
    */
   protected void removeRows(Session session, RowSet rs) throws HgException{
      StringBuffer sb = new StringBuffer("delete from ").append(this.tableName);
      Statement st = null;
      try{
         st= ((DbSession)database).getConnection(session).createStatement();
         Row r;
         String s;
         for(int i=0;i<rs.size();i++){
            r = rs.get(i);
            s = sb.toString()+buildWhere(r);
            st.executeUpdate(s);
         }
      }catch(SQLException e){
         throw new HgException("SQL执行错误", e);
      }finally{
         try{st.close();}catch(Exception e){}
      }
   }

  /**
   * An all-rows condition becomes a single delete with no where clause. Any other condition,
   * including null, first selects the matching rows and then deletes them one at a time through
   * removeRows.
   */
  protected void deleteMatching(Session s, Condition cond)throws HgException{
      if(cond != null && cond.isAll() ){
         ((DbSession)database).executeSql(s, new StringBuffer("delete from ").append(tableName).toString());
      }else{
         removeRows(s, selectFiltered(s, "", cond));
      }
   }


  /**
   * The set clause is built from the changed row and the where clause from the old row.
   */
  protected void applyUpdate(Session s, Row rOld, Row rChange) throws HgException{
      // The set clause comes from the changed values and the where clause from the old row, so
      // that an update to a key column still finds the row as stored.
      StringBuffer sb = new StringBuffer();
      sb.append("update ").append(tableName);
      sb.append(" set ").append( buildSetClause(rChange) );
      sb.append(this.buildWhere(rOld));
      ((DbSession)database).executeSql(s, sb.toString());
   }

   /**
    * Only columns present in the changed row's map are set, in column-list order, so columns left
    * out keep their database values.
    */
   private String buildSetClause(Row r){
      java.util.Map values = r.toMap();
      StringBuffer sb = new StringBuffer();
      for(int i=0;i<columns.size();i++){
         ColumnField c = (ColumnField)columns.get(i);
         if(!values.containsKey(c.name)) continue;
         if(sb.length()>0) sb.append(", ");
         sb.append(c.expression).append("=");
         if(c.type==Types.DATE && (!((DbSession)database).info.driver.startsWith("com.hg")))
            sb.append(formatTimestamp(r.get(c.name)));
         else sb.append(ExprUtil.quote(r.getString(c.name)));
      }
      return sb.toString();
   }

   /**
    * Reports the DbSession's directOnly flag for this table.
    */
   protected boolean isDirectOnly(){
      return ((DbSession)database).directOnly;
   }

  /**
   * Drops the table named tableName and wraps any SQL failure in an HgException.
   */
  public void dropTable(Session s) throws HgException{
      Statement st=null;
      try{
         st = ((DbSession)database).getConnection(s).createStatement();
         st.executeUpdate( new StringBuffer("drop table ").append( this.tableName ).toString() );
         st.close();
      }catch(SQLException e){
         throw new HgException("SQL执行错误", e);
      }finally{
         try{st.close();}catch(Exception e){}
      }
   }
}
