/*
 * Names four integer type codes, 1 to 4, and the $$ROWCOUNT variable name.
 */
package com.hg.sql;

public class SortConstants {
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  public static final int TYPE_4 = 4;
  public static final String ROWCOUNT_VAR = "$$ROWCOUNT";
}
