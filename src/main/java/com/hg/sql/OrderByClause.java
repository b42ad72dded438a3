/*
 * Splits ORDER BY text into sort keys at top-level commas, ignoring commas inside single-quoted
 * strings or parentheses. Each key is stored as a SortKey with an ascending flag. prepare must run
 * before terms is read; initChildren calls it when needed and then passes the reserved list to
 * each key's expression.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class OrderByClause extends Statement2 {
  public ArrayList terms = new ArrayList();

  public OrderByClause(ParseContext scope, String sql) {
    super(scope, sql);
  }

  /**
   * @see com.hg.sql.Statement2#prepare()
   */
  public void prepare() throws HgException {
    boolean inString = false;
    boolean endString = false;
    int parenCount = 0;
    String line = null;
    // Parens count & quoting must be handled correctly
    int lastStart = 0;
    line = this.sql.trim();
    // Empty text yields a single ascending key with the text "0".
    if (line.length() > 0) {
      for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        // A quote followed by a non-quote closes the string, while two quotes in a row are an
        // escaped quote, so 'it''s' stays one string.
        if (c != '\'' && endString) {
          inString = false;
          endString = false;
        }

        if (c == '\'') {
          if (!inString) {
            inString = true;
          } else {
            if (endString) {
              endString = false;
            } else {
              endString = true;
            }
          }
        } else if (!inString && c == '(') {
          parenCount++;
        } else if (!inString && c == ')') {
          parenCount--;
        } else {
          if (!inString && parenCount == 0 && c == ',') {
            this.addTerm(line.substring(lastStart, i).trim());
            lastStart = i + 1;
          }
        }
      }
      // The last term has no trailing comma, so it is added here; after a trailing comma nothing
      // more is added.
      if (lastStart < line.length()) {
        addTerm(line.substring(lastStart));
      }
    } else {
      addTerm("0");
    }
    this.prepared = true;
  }

  private void addTerm(String text) {
    boolean ascFlag = true;
    // A trailing DESC or ASC in any letter case is stripped from the text, so "price desc" gives
    // key price with ascFlag false.
    if (text.toLowerCase().endsWith(" desc")) {
      ascFlag = false;
      text = text.substring(0, text.length() - 5).trim();
    }
    if (text.toLowerCase().endsWith(" asc")) {
      ascFlag = true;
      text = text.substring(0, text.length() - 4).trim();
    }

    this.terms.add(new SortKey(this.scope, text, ascFlag));
  }

  /**
   * @see com.hg.sql.Statement2#initChildren(java.util.ArrayList)
   */
  public void initChildren(ArrayList reserved) throws HgException {
    if (!prepared) {
      prepare();
    }
    for (int i = 0; i < this.terms.size(); i++) {
      SortKey key = (SortKey) terms.get(i);
      key.expression.initChildren(reserved);
    }
  }
}
