/*
 * A named SQL statement carrying a data source name and a delay, kept under map keys F_DS_NAME,
 * F_NAME, F_SQL and F_DELAY. Lists of these objects convert to and from a RowSet of those four
 * VARCHAR columns, one object per row.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class SqlTask{
   public String dsName="";
   public String name="";
   public String sql="";
   /**
    * The delay is kept as text and defaults to "0".
    */
   public String delay="0";

   public SqlTask(){

   }

   public SqlTask(HashMap m){
      // An absent key sets its field to null, including delay, which then loses its "0" default.
      dsName=(String)m.get("F_DS_NAME");
      name=(String)m.get("F_NAME");
      sql=(String)m.get("F_SQL");
      delay=(String)m.get("F_DELAY");
   }

   public java.util.HashMap toMap(){
      HashMap m = new HashMap();
      m.put("F_DS_NAME",dsName);
      m.put("F_NAME", name);
      m.put("F_SQL",sql);
      m.put("F_DELAY", delay);
      return m;
   }

   public static ArrayList fromRowSet(RowSet rs) throws HgException{
      ArrayList list = new ArrayList();
      for(int i=0;i<rs.size();i++){
         list.add(new SqlTask(rs.get(i).toMap()));
      }
      return list;
   }

   /**
    * Columns are declared in the same order as the keys toMap writes, and each row is built from
    * that map.
    */
   public static RowSet toRowSet(ArrayList list) throws HgException{
      ArrayList fs = new ArrayList();
      fs.add(new Field("F_DS_NAME", Types.VARCHAR));
      fs.add(new Field("F_NAME", Types.VARCHAR));
      fs.add(new Field("F_SQL", Types.VARCHAR));
      fs.add(new Field("F_DELAY", Types.VARCHAR));
      RowSet rs = new RowSet(fs);
      for(int i=0;i<list.size();i++){
         SqlTask st = (SqlTask)list.get(i);
         rs.add(new Row(st.toMap()));
      }
      return rs;
   }

}
