/*
 * Base resolver whose resolve returns null for any name given.
 */
package com.hg.sql;

import com.hg.util.HgException;

public class ViewResolver {

  public ViewResolver() {
    super();
  }

  public Schema resolve(String name) throws HgException {
    return null;
  }
}
