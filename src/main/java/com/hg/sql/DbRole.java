/*
 * Holds a role's name with a column list and an option map, both starting empty.
 */
package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

public class DbRole {
  public String name;
  public ArrayList columns = new ArrayList();
  public HashMap options = new HashMap();

  public DbRole(String name) {
    super();
    this.name = name;
  }
}
