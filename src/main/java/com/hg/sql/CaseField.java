/*
 * A Field with an extra caseMap that starts empty; both constructors just defer to Field.
 */
package com.hg.sql;

import com.hg.data.Field;

import java.util.HashMap;

public class CaseField
    extends Field
{
  public HashMap caseMap = new HashMap();

  public CaseField()
  {
    super();
  }

  public CaseField(String expr, int index)
  {
    super(expr, index);
  }
}
