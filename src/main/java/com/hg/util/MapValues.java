/*
 * Reads typed settings from a raw Map by key. A default is used when the key is missing or maps to
 * null, and the result is then converted with ValueConverter.
 */
package com.hg.util;

import java.util.Date;
import java.util.Map;

/**
 * 键值映射
 *
 */
public class MapValues {

   /**
    * An absent key and a key stored with a null value are treated alike: both give dflt.
    */
   static public Object getObject(Map values,String name,Object dflt){
      Object o=values.get(name);
      if(o!=null) return o;
      else return dflt;
   }

   static public String getString(Map values,String name,String dflt){
   	return ValueConverter.toText(getObject(values,name,dflt));
   }
   
   static public String getString(Map values,String name){
   	return ValueConverter.toText(getObject(values,name,""));
   }
   
   static public int getInt(Map values,String name,int dflt){
   	// The default is boxed so that it goes through the same conversion as a stored value. A stored
   	// value that cannot be converted, such as "abc", gives 0 rather than dflt.
   	return ValueConverter.toIntOrZero(getObject(values,name,new Integer(dflt)));
   }
   
   static public double getDouble(Map values,String name,double dflt){
   	return ValueConverter.toDoubleOrZero(getObject(values,name,new Double(dflt)));
   }

   static public boolean getBoolean(Map values,String name,boolean dflt){
   	return ValueConverter.toBooleanOrFalse(getObject(values,name,Boolean.valueOf(dflt)));
   }
   
   static public Date getDate(Map values,String name,Date dflt){
   	// A stored value that cannot be read as a date gives the current time, not dflt.
   	return ValueConverter.toDateOrNow(getObject(values,name,dflt));
   }

   static public long getLong(Map values,String name,long dflt){
   	return ValueConverter.toLongOrZero(getObject(values,name,new Long(dflt)));
   }
   
}
