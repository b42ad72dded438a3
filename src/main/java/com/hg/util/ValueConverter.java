/*
 * Converts loosely typed values into a requested type, mostly falling back to a default instead of
 * throwing. The values are numbers, strings, dates or booleans taken from maps or text. The
 * toX(Object, dflt) methods check the runtime class first and parse the string form last; the
 * OrZero, OrFalse and OrNow variants fix the default. parseByType and convertToType pick the
 * target by a java.sql.Types code, and defaultForType supplies the value for null input.
 */
package com.hg.util;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.IntList;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * 键值转换
 */
public class ValueConverter {

   /**
    * Null gives dflt. Integer, Long, Double and Date count as true when they are non-zero.
    */
   static public boolean toBoolean(Object o,boolean dflt){
      if(o!=null){
         if(o instanceof Boolean) return ((Boolean)o).booleanValue();
         else if(o instanceof Integer) return ((Integer)o).intValue()!=0;
         else if(o instanceof Long) return ((Long)o).longValue()!=0L;
         else if(o instanceof Double) return ((Double)o).doubleValue()!=0.0;
         else if(o instanceof Date) return ((Date)o).getTime()!=0L;
         else{
            // Any other object, strings included, goes by its upper-cased text. Only "FALSE", "F",
            // "NO", "OFF", "0" and the empty string are false, so "yes", "2" and even "0.0" are
            // true.
            String str=o.toString().toUpperCase();
            return !(
            	str.equals("FALSE") ||
            	str.equals("F") ||
            	str.equals("NO") || 
					str.equals("OFF") || 
            	str.equals("0") || 
            	str.equals("")
				);
         }
      }
      else return dflt;
   }
   
   static public boolean toBooleanOrFalse(Object o){
   	return toBoolean(o,false);
   }

   /**
    * A Double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. A Date gives its epoch
    * milliseconds.
    */
   static public long toLong(Object o,long dflt){
      if(o!=null){
         if(o instanceof Long) return ((Long)o).longValue();
         else if(o instanceof Integer) return ((Integer)o).intValue();
         else if(o instanceof Double) return ((Double)o).longValue();
         else if(o instanceof Boolean) return ((Boolean)o).booleanValue()?1:0;
         else if(o instanceof Date) return ((Date)o).getTime();
         else{
            try{
               // Text must be a plain integer: "1.5" and "1e3" fail here and return dflt, unlike
               // in toInt, which retries them as doubles.
               return Long.parseLong(o.toString());
            }
            catch(Exception e){
               return dflt;
            }
         }
      }
      else return dflt;
   }

   static public long toLongOrZero(Object o){
   	return toLong(o,0L);
   }

   /**
    * Long values and Date milliseconds are narrowed to int and keep only their low 32 bits.
    */
   static public int toInt(Object o,int dflt){
      if(o!=null){
         if(o instanceof Integer) return ((Integer)o).intValue();
         else if(o instanceof Short) return ((Short)o).intValue();
         else if(o instanceof Long) return ((Long)o).intValue();
         else if(o instanceof Double) return ((Double)o).intValue();
         else if(o instanceof Boolean) return ((Boolean)o).booleanValue()?1:0;
         else if(o instanceof Date) return (int)((Date)o).getTime();
         else{
            try{
               return Integer.parseInt(o.toString());
            }
            catch(Exception e){
               try{
                  // Text that is not an integer is retried as a double and truncated, so "3.9"
                  // gives 3 and "1e3" gives 1000.
                  return (new Double(Double.parseDouble(o.toString()))).intValue();
               }
               catch(Exception e2){
                  return dflt;
               }
            }
         }
      }
      else return dflt;
   }
   
   static public int toIntOrZero(Object o){
   	return toInt(o,0);
   }

   static public double toDouble(Object o,double dflt){
      if(o!=null){
         if(o instanceof Double) return ((Double)o).doubleValue();
         else if(o instanceof Float) return ((Float)o).doubleValue();
         else if(o instanceof Integer) return ((Integer)o).intValue();
         else if(o instanceof Long) return ((Long)o).doubleValue();
         else if(o instanceof Boolean) return ((Boolean)o).booleanValue()?1.0:0.0;
         else if(o instanceof Date) return ((Date)o).getTime();
         else{
            try{
               // Double.parseDouble trims surrounding whitespace and accepts exponents, so " 1e3 "
               // gives 1000.0.
               return Double.parseDouble(o.toString());
            }
            catch(Exception e){
               return dflt;
            }
         }
      }
      else return dflt;
   }
   
   static public double toDoubleOrZero(Object o){
   	return toDouble(o,0.0);
   }

   /**
    * Integer, Long and Double are taken as epoch milliseconds. A String is tried first as a
    * date-time and then as a date through DateUtil. Any other type, such as Boolean, gives dflt.
    */
   static public Date toDate(Object o,Date dflt){
      if(o!=null){
      	if(o instanceof Date) return (Date)o;
      	else if(o instanceof Integer) return new Date(((Integer)o).intValue());
         else if(o instanceof Long) return new Date(((Long)o).longValue());
         else if(o instanceof Double) return new Date(((Double)o).longValue());
         else if(o instanceof String){
             try {
                 return DateUtil.parseDateTime((String)o);
             }
             catch(Exception e) {
                 try {
                     return DateUtil.parseDate((String)o);
                 }
                 catch(Exception e2) {
                     return dflt;
                 }
             }
    
         }
         else{
            return dflt;
         }
      }
      else return dflt;
   }

   static public String toText(Object o){
   	return toText(o,"");
   }
   
   static public String toText(Object o,String dflt){
   	if(o!=null){
   		if(o instanceof Date) return DateUtil.formatDateTime((Date)o);
         else return o.toString();
      }
      else return dflt;
   }
   
   static public Date toDateOrNow(Object o){
   	// The current time is built on every call, and it is used only when o is null or cannot be
   	// converted.
   	return toDate(o,new Date());
   }

   /**
    * <p>Convert a String value into an Object value using the specified data
    * type.  Return the original <code>value</code> string or the specified
    * default.</p>
    *
    * @param value String value to be converted
    * @param type Data type of the value (a <code>java.sql.Types</code> value)
    * @param dflt Value to be returned if String cannot be converted successfully
    * @return 转换为特定类型的对象
    */
   static public Object parseByType(String value,int type,Object dflt) {

      // Codes not listed below, SMALLINT and FLOAT included, return the text unchanged.
      Object returnValue=null;

      if (type==Types.VARCHAR) {
         returnValue = value;
      }
      else if (type==Types.BOOLEAN) {
         boolean key=true;
         // Here only "FALSE", "F", "NO" and "0", in any case, are false, so "OFF" and the empty
         // string give true, though toBoolean reads them as false. value must be non-null.
         if(value.equalsIgnoreCase("FALSE") || value.equalsIgnoreCase("F") || value.equalsIgnoreCase("NO") || value.equalsIgnoreCase("0") ){
         	key=false;
         }
         returnValue=Boolean.valueOf(key);
      }
      else if (type==Types.INTEGER) {
         try{
            returnValue = Integer.valueOf(value);
         }
         catch (Exception e) {
            // Integer.valueOf accepts only whole numbers, so "1.5" ends here with dflt, or with
            // Integer 0 when dflt is null.
            returnValue = (dflt==null)?new Integer(0):dflt;
         }
      }
      else if (type==Types.BIGINT) {
         try{
            returnValue = Long.valueOf(value);
         }
         catch (Exception e) {
            try{
               // BIGINT retries the text as a double, so "1e3" gives 1000 and "2.7" gives 2.
               returnValue = new Long(Double.valueOf(value).longValue());
            }
            catch (Exception e2) {
               returnValue = (dflt==null)?new Long(0):dflt;
            }
         }
      }
      else if (type==Types.DOUBLE) {
         try{
            returnValue = Double.valueOf(value);
         }
         catch (Exception e) {
            returnValue = (dflt==null)?new Double(0):dflt;
         }
      }
      else if (type==Types.DATE) {
         try{
            returnValue = DateUtil.parseDateTime(value);
         }
         catch (Exception e) {
            try{
               returnValue = DateUtil.parseDate(value);
            }
            catch (Exception e2) {
               // With no default given, an unparsable date becomes the current time.
               returnValue = (dflt==null)?(new Date()):dflt;
            }
         }
      }
      else { // default to just leaving the text string
         returnValue = value;
      }

      return returnValue;
   }

   static public Object parseByType(String value,int type) {
      return parseByType(value,type,null);
   }

   static public Object convertToType(Object obj,int type) {

   	Object o;
   	// Null input takes defaultForType. Otherwise an object that already has the target class is
   	// returned as is, and any other object goes through the lenient toX methods, so a failure
   	// becomes zero, false or now instead of an exception.
   	if(obj!=null){
	      // SMALLINT narrows the int to a short, keeping its low 16 bits, so 70000 becomes 4464.
	      // Codes not listed fall back to toString.
	      if(type==Types.VARCHAR) o=obj.toString();
	      else if(type==Types.BOOLEAN) o=(obj instanceof Boolean)?obj:toBooleanOrFalse(obj);
	      else if(type==Types.INTEGER) o=(obj instanceof Integer)?obj:(new Integer(toIntOrZero(obj)));
	      else if(type==Types.BIGINT) o=(obj instanceof Long)?obj:(new Long(toLongOrZero(obj)));
	      else if(type==Types.SMALLINT) o=(obj instanceof Short)?obj:(new Short((short)toIntOrZero(obj)));
	      else if(type==Types.FLOAT) o=(obj instanceof Float)?obj:(new Float((float)toDoubleOrZero(obj)));
	      else if(type==Types.DOUBLE) o=(obj instanceof Double)?obj:(new Double(toDoubleOrZero(obj)));
	      else if(type==Types.DATE) o=(obj instanceof Date)?obj:toDateOrNow(obj);
	      else if(type==9002) o=(obj instanceof IntList)?obj:(new IntList()); // other values become an empty list
	      else if(type==Types.JAVA_OBJECT) o=obj;  
	      else o=obj.toString();
      }
      else o=defaultForType(type);

   	return o;
	}
   
   
   /**
    * Get default value for the specified database type.
    *
    * @param type Database data type
    * @return A default value
    */
   static public Object defaultForType(int type) {

      Object o;

      // DATE defaults to the current time, so each call gives a new value. Any code not listed,
      // VARCHAR included, gives the empty string.
      if (type==Types.BOOLEAN) o=new Boolean(false);
      else if (type==Types.SMALLINT) o=new Short((short)0);
      else if (type==Types.INTEGER) o=new Integer(0);
      else if (type==Types.BIGINT) o=new Long(0L);
      else if (type==Types.FLOAT) o=new Float(0F);
      else if (type==Types.DATE) o=new Date();
      else if (type==Types.DOUBLE) o=new Double(0D);
		else if (type==Types.JAVA_OBJECT) o=new Object();
		else if (type==9002) o=new IntList();
      else o = "";

      return o;
   }
   
   
   /**
    * 将一个对象传换为单值RowSet
    */
   static public RowSet toRowSet(Object value) throws HgException{
   	// A RowSet is returned as the same object. Any other value becomes one row holding one field
   	// named "F1".
   	if(value instanceof RowSet) return (RowSet)value;
   	else{
   		ArrayList fields=new ArrayList();	
   		// The field's type comes from DbTypes.getObjType applied to the value.
   		Field nf=new Field("F1",DbTypes.getObjType(value));
   		fields.add(nf);
			RowSet rs=new RowSet(fields);
			rs.add().set("F1",value);
			return rs;
		}   	
   }
   
   
}
