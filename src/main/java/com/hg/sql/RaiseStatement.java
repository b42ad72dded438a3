/*
 * Runs a RAISE statement: it prepares if needed, calls waitWhilePaused, evaluates the optional
 * body and then always throws an HgException. The message is the body's value as text, or empty
 * when there is no body.
 */
package com.hg.sql;

import com.hg.util.HgException;

public class RaiseStatement extends BlockStatement {

  public RaiseStatement(ParseContext pc, String sql) {
    super(pc, sql);
  }

  public void execute(Session bk) throws HgException {
    if (!this.prepared) {
      this.prepare();
    }
    this.waitWhilePaused(bk);
    String errorMessage = "";
    if (this.body != null) {
      this.body.execute(bk);
      errorMessage = this.body.value.toString();
    }
    throw new HgException(errorMessage);
  }

  public void prepare() throws HgException {
    // Prepare substmts
    if (this.body != null) {
      this.body.prepare();
    }
    this.prepared = true;
  }

  public String getSql() {
    if (this.body == null) {
      return "RAISE";
    }
    return new StringBuffer("RAISE ").append(this.body.getSql()).toString();
  }
}
