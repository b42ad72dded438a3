/*
 * Runs an IF / ELSE IF / ELSE chain kept as two lists matched by index. execute and getChildren
 * both prepare on first use, and prepare prepares every non-null condition and branch. execute
 * runs only the first branch whose condition is null or true, then copies that branch's value,
 * dataType and rowCount up to this statement. getChildren turns the chain into a flat list: marker
 * statements, then each condition, then each branch's own children.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class IfStatement extends ParseContext {
  /**
   * Paired by index with branches: conditions[i] guards branches[i], and a null entry stands for
   * ELSE, which always matches.
   */
  public ArrayList conditions = new ArrayList();
  public ArrayList branches = new ArrayList();

  public IfStatement(ParseContext parentStatement) {
    super(parentStatement);
  }

  /**
   * @see com.hg.sql.ParseContext#execute(com.hg.sql.Session)
   */
  public void execute(Session bk) throws HgException {
    if (!this.prepared) {
      this.prepare();
    }
    this.waitWhilePaused(bk);
    // The first matching branch runs and its results are copied up. If none matches, value,
    // dataType and rowCount keep their previous values.
    for (int i = 0; i < this.conditions.size(); i++) {
      Condition condition = (Condition) this.conditions.get(i);
      // Order matters: a null condition matches at once, so any entries after it are never tested.
      if (condition == null || condition.isTrue(bk)) {
        ParseContext pc = (ParseContext) this.branches.get(i);
        pc.execute(bk);

        // Subcontext updates parent
        this.value = pc.value;
        this.dataType = pc.dataType;
        this.rowCount = pc.rowCount;
        break;
      }
    }
  }

  public void prepare() throws HgException {
    Statement2 pc;
    for (int i = 0; i < this.conditions.size(); i++) {
      // Entries are cast to Statement2 here and to Condition in execute and getChildren, so each
      // one must satisfy both casts.
      pc = (Statement2) this.conditions.get(i);
      if (pc != null) {
        pc.prepare();
      }
    }
    for (int i = 0; i < this.branches.size(); i++) {
      pc = (Statement2) this.branches.get(i);
      if (pc != null) {
        pc.prepare();
      }
    }
    this.prepared = true;
  }

  /*
   * @see com.hg.sql.ParseContext#getChildren(com.hg.sql.Session)
   */
  public ArrayList getChildren(Session bk) throws HgException {
    ArrayList children = new ArrayList();
    if (!this.prepared) {
      this.prepare();
    }
    for (int i = 0; i < this.conditions.size(); i++) {
      Condition condition = (Condition) this.conditions.get(i);
      if (condition != null) {
        // Index 0 gets the IF marker and later conditions get ELSE IF, each followed by THEN; a
        // null condition at any index emits only ELSE.
        if (i == 0) {
          children.add(new Statement2(null, "<<IF>>"));
        } else {
          children.add(new Statement2(null, "<<ELSE IF>>"));
        }
        children.add(condition);
        children.add(new Statement2(null, "<<THEN>>"));
      } else {
        children.add(new Statement2(null, "<<ELSE>>"));
      }
      ParseContext branch = (ParseContext) this.branches.get(i);
      children.addAll(branch.getChildren(bk));
    }
    return (children);
  }

  /**
   * @see com.hg.sql.Statement2#getSql()
   */
  public String getSql() {
    return "IF";
  }
}
