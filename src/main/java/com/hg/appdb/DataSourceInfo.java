/*
 * Holds a data source's name, URL and character set, and converts it to and from a map keyed NAME,
 * URL and CHARSET. It also converts lists of these objects to and from a RowSet with those three
 * VARCHAR columns. fromRowSet builds one object from each row's map, and toRowSet does the
 * reverse.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class DataSourceInfo{
   public String name="";
   public String url="";
   public String charset="";

   public DataSourceInfo(){

   }

   public DataSourceInfo(HashMap m){
      name = (String)m.get("NAME");
      url = (String)m.get("URL");
      // CHARSET falls back to the empty string when absent, but a missing NAME or URL key sets
      // that field to null, replacing its "" default.
      charset = MapValues.getString(m, "CHARSET", "");
   }

   public HashMap toMap(){
      HashMap m = new HashMap();
      m.put("NAME", name);
      m.put("URL", url);
      m.put("CHARSET", charset);
      return m;
   }

   public static ArrayList fromRowSet(RowSet rs) throws HgException{
      ArrayList list = new ArrayList();
      for(int i=0;i<rs.size();i++){
         list.add(new DataSourceInfo(rs.get(i).toMap()));
      }
      return list;
   }

   public static RowSet toRowSet(ArrayList list) throws HgException{
      ArrayList aryFs = new ArrayList();
      aryFs.add(new Field("NAME", Types.VARCHAR));
      aryFs.add(new Field("URL", Types.VARCHAR));
      aryFs.add(new Field("CHARSET", Types.VARCHAR));
      RowSet rs = new RowSet(aryFs);
      for(int i=0;i<list.size();i++){
         DataSourceInfo ds = (DataSourceInfo)list.get(i);
         rs.add(new Row(ds.toMap()));
      }
      return rs;
   }

}
