/*
 * Describes one field definition: an attribute, a data source name, an element, a format, a name,
 * a set name, a java.sql.Types code, a sequence and a not-null flag. Each value is kept under an
 * F_-prefixed map key, and lists of these objects convert to and from a RowSet in which all nine
 * columns are VARCHAR. The type code and the flag are stored as text in the map, so a map from
 * toMap, or a RowSet row built from one, can be read back by the map constructor.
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

public class FieldInfo{
   public String attribute = "";
   public String dsName = "";
   public String element = "";
   public String format = "";
   public String name = "";
   public String setName= "";
   /**
    * Holds a java.sql.Types constant such as Types.VARCHAR, which is the default.
    */
   public int type = Types.VARCHAR;
   public String sequence = "";
   public boolean notNull = false;

   public FieldInfo(){

   }

   public FieldInfo(HashMap m){
      // Each of these six keys that is absent sets its field to null, replacing the "" default.
      attribute = (String) m.get("F_ATT");
      dsName = (String)m.get("F_DS_NAME");
      element = (String)m.get("F_ELE");
      format = (String)m.get("F_FORMAT");
      name = (String)m.get("F_NAME");
      setName = (String)m.get("F_SET_NAME");
      // F_TYPE must be present as a decimal string; for example, "12" gives Types.VARCHAR. A
      // missing or non-numeric value makes Integer.parseInt throw NumberFormatException.
      type = Integer.parseInt((String)m.get("F_TYPE"));
      sequence = MapValues.getString(m, "F_SEQUENCE", "");
      notNull = MapValues.getBoolean(m, "F_NOTNULL", false);
   }

   public java.util.HashMap toMap(){
      HashMap m = new HashMap();
      m.put("F_ATT", attribute);
      m.put("F_DS_NAME", dsName);
      m.put("F_ELE",element);
      m.put("F_FORMAT",format);
      m.put("F_NAME",name);
      m.put("F_SET_NAME",setName);
      // The type and flag are written as strings, such as "12" and "false", so they fit the
      // VARCHAR columns of toRowSet and are parsed back by the map constructor.
      m.put("F_TYPE", String.valueOf(type));
      m.put("F_SEQUENCE", sequence);
      m.put("F_NOTNULL", String.valueOf(notNull));
      return m;
   }

   public static ArrayList fromRowSet(RowSet rs)throws HgException{
      ArrayList list = new ArrayList();
      for(int i=0;i<rs.size();i++){
         list.add(new FieldInfo(rs.get(i).toMap()));
      }
      return list;
   }

   /**
    * F_TYPE and F_NOTNULL are declared VARCHAR as well, matching the string form that toMap
    * produces.
    */
   public static RowSet toRowSet(ArrayList list) throws HgException{
      ArrayList aryField = new ArrayList();
      aryField.add(new Field("F_ATT", Types.VARCHAR));
      aryField.add(new Field("F_DS_NAME", Types.VARCHAR));
      aryField.add(new Field("F_ELE", Types.VARCHAR));
      aryField.add(new Field("F_FORMAT", Types.VARCHAR));
      aryField.add(new Field("F_NAME", Types.VARCHAR));
      aryField.add(new Field("F_SET_NAME", Types.VARCHAR));
      aryField.add(new Field("F_TYPE", Types.VARCHAR));
      aryField.add(new Field("F_SEQUENCE", Types.VARCHAR));
      aryField.add(new Field("F_NOTNULL", Types.VARCHAR));
      RowSet rs = new RowSet(aryField);
      for(int i=0;i<list.size();i++){
         FieldInfo f = (FieldInfo)list.get(i);
         rs.add(new Row(f.toMap()));
      }
      return rs;
   }
}
