/*
 * Defines the string names that tag database object kinds, table and view columns, procedure
 * parameters and key constraint kinds. For each OBJ_ constant the value is the name without its
 * OBJ_ prefix, e.g. OBJ_TABLE_COLUMN is "TABLE_COLUMN".
 */
package com.hg.sql;

public class ObjectTypes {
  // Object types
  public static final String OBJ_DATABASE = "DATABASE";
  public static final String OBJ_SCHEMA = "SCHEMA";
  public static final String OBJ_USER = "USER";
  public static final String OBJ_ROLE = "ROLE";
  public static final String OBJ_TABLE = "TABLE";
  public static final String OBJ_VIEW = "VIEW";
  public static final String OBJ_SEQUENCE = "SEQUENCE";
  public static final String OBJ_PROCEDURE = "PROCEDURE";
  public static final String OBJ_TRIGGER = "TRIGGER";
  public static final String OBJ_INDEX = "INDEX";
  public static final String OBJ_SESSION = "SESSION";
  public static final String OBJ_SYNONYM = "SYNONYM";
  public static final String OBJ_SYSTEM = "SYSTEM";
  public static final String OBJ_DIRECTORY = "DIRECTORY";
  public static final String OBJ_DICTIONARY = "DICTIONARY";
  public static final String OBJ_ENTITY = "ENTITY";
  public static final String OBJ_TABLE_COLUMN = "TABLE_COLUMN";
  public static final String OBJ_VIEW_COLUMN = "VIEW_COLUMN";
  public static final String OBJ_PROC_PARAM = "PROC_PARAM";
  /**
   * Key constraint kinds keep the KEY_ prefix in their values, unlike the object types above.
   */
  public static final String KEY_CHECK = "KEY_CHECK";
  public static final String KEY_UNIQUE = "KEY_UNIQUE";
  public static final String KEY_PRIMARY = "KEY_PRIMARY";
  public static final String KEY_FOREIGN = "KEY_FOREIGN";
  public static final String OBJ_SERVER = "SERVER";
}
