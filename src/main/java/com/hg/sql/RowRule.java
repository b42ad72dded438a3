/*
 * Parses an arithmetic expression string into a tree of nodes and evaluates it against either one
 * Row or a whole RowSet. prepare splits the text at the rightmost top-level operator, trying
 * additive and concatenation operators before multiplicative ones, and builds two child
 * expressions; otherwise it classifies the text as a literal, a name, a function call or a
 * subquery. Binary nodes whose two children are both literals are then folded into one literal.
 * execute passes data and dataStyle down to the children, evaluates them, and combines their
 * results either as scalars (style 3) or as per-row TypedStorage columns (style 4). resolveType,
 * usesAggregate, getChildren, initChildren and equals call prepare themselves if it has not run
 * yet.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;

/**
An arithmetic expression: a literal, a column or variable name, a function
call, a subquery, or a binary operation (+, -, *, /, ||) on two
sub-expressions.
<p>
When evaluated for a single row the result is a single value; when evaluated
for a row set the result is a TypedStorage holding one value per row.
*/
public class RowRule extends Statement2 {
  public QueryContext session;

  /**
   * Codes held in kind. The first four mark literals whose value is kept in sortValue, and
   * isConstant, execute and resolveType test exactly these four.
   */
  private static final int BOOLEAN_KIND = 0;
  private static final int LONG_KIND = 1;
  private static final int DOUBLE_KIND = 2;
  private static final int STRING_KIND = 3;
  public static final int NAME_KIND = 4;
  private static final int CALL_KIND = 5;
  private static final int BINARY_KIND = 6;
  public static final int SUBQUERY_KIND = 7;

  /**
   * Set by prepare, and reset by foldConstants when a binary node collapses to a literal. It picks
   * the branch that execute, resolveType, initChildren and equals take.
   */
  public int kind;

  /**
  The left branch expression.
  */
  public Statement2 left;
  /**
  The right branch expression.
  */
  public Statement2 right;

  /**
  The mathematical operator to apply to the left and right branches
  on binary expressions.
  */
  private char operator;
  /**
   * A static resolver shared by every instance, consulted only for names that start with '$'. When
   * it is null, a '$' name in row mode leaves value and dataType as they were, and in set mode it
   * yields a column of empty strings.
   */
  public static VariableResolver variables = null;

  /**
  Creates a new expression that belongs to a parent.
  */
  public RowRule(ParseContext parent, String expression) {
    super(parent, expression);
  }


  /**
  Specifies the expression to be evaluated.
  */
  public void setExpression(String expression) throws HgException {
    sql = expression;
    // Re-parses at once, so the node's kind, children and sortValue describe the new text before
    // the next execute.
    prepare();
  }


  /**
  Parses the expression text. The text is split at the rightmost operator
  outside quotes and parentheses, trying + - | before * /; enclosing
  parentheses are removed and the text scanned again.
  */
  public void prepare() throws HgException {
    boolean foundOperator = false;
    // Empty text skips parsing and becomes the BIGINT literal 0 in the final else branch.
    if (sql.length() > 0) {
      // Quote state for the right-to-left scan. A first quote enters a literal (quotes_done); a
      // second sets inside_quotes as a tentative close. A non-quote after that closes the literal,
      // while a third quote makes the pair an escaped '' and the scan stays inside. Operators and
      // parentheses inside a literal are ignored, so in 'a+b' the '+' is not a split point.
      boolean quotes_done = false;
      boolean inside_quotes = false;
      // Scanning backwards, ')' decrements and '(' increments, so the count is 0 only outside
      // every parenthesis pair.
      int paren_ct = 0;
      String left = "";
      String right = "";
  
        String _sql = sql.trim();
        while(true) {
          // Stripping parentheses can leave nothing. For example, "()" becomes "", which is then
          // treated as the empty string literal ''.
          if (_sql.length() == 0) {
            _sql = "''";
          }
          // Scanning from the right makes the split left-associative: "a - b - c" splits at the
          // second '-', into (a - b) and c.
          for (int i = _sql.length() - 1; i > -1; i--) {
            char ch = _sql.charAt(i);
            if (ch != '\'' && inside_quotes) quotes_done = inside_quotes = false;
            if (ch == '\'') {
              if (!quotes_done) quotes_done = true;
              else if (inside_quotes) inside_quotes = false;
              else inside_quotes = true;
            } else if (!quotes_done && ch == '(') paren_ct++;
            else if (!quotes_done && ch == ')') paren_ct--;
            else if (!quotes_done && paren_ct == 0 && (ch == '+' || (ch == '-' && !isUnaryMinus(_sql, i)) || ch == '|')) {
              operator = ch;
              right = _sql.substring(i+1);
              // For "a || b" the backward scan meets the second '|' first. right takes the text
              // after it, and stepping i back one place makes left stop before the first '|'. A
              // single '|' is also taken as concatenation.
              if (ch == '|' && (i - 1) >= 0 && _sql.charAt(i - 1) == '|') {
                i--;
              }
              left = _sql.substring(0,i);
              foundOperator = true;
              break;
            }
          }
          // Multiplication and division are searched only when no additive operator exists at top
          // level, so they bind tighter: "a + b * c" splits at the '+'.
          if (!foundOperator) {
            for (int i = _sql.length() - 1; i > -1; i--) {
              char ch = _sql.charAt(i);
              if (ch != '\'' && inside_quotes) quotes_done = inside_quotes = false;
              if (ch == '\'') {
                if (!quotes_done) quotes_done = true;
                else if (inside_quotes) inside_quotes = false;
                else inside_quotes = true;
              } else if (!quotes_done && ch == '(') paren_ct++;
              else if (!quotes_done && ch == ')') paren_ct--;
              else if (!quotes_done && paren_ct == 0 && (ch == '*' || ch == '/')) {
                operator = ch;
                left = _sql.substring(0,i);
                right = _sql.substring(i+1);
                foundOperator = true;
                break;
              }
            }
          }
          // With no operator found and the whole text wrapped in parentheses, the wrapper is
          // removed and the loop scans again. For example, "(a + b)" is re-scanned as "a + b".
          if (!foundOperator && _sql.charAt(0) == '(' && _sql.charAt(_sql.length()-1) == ')') {
            _sql = _sql.substring(1, _sql.length()-1).trim();
            // A parenthesised SELECT, SELECTX or '#' text stops the unwrapping here, so it is
            // classified as a subquery below.
            if (_sql.startsWith("SELECT ") || _sql.startsWith("SELECTX ") || _sql.startsWith("#")) break;
          } else break;
        }
  
        if (!foundOperator) {
          // Text both starting and ending with a quote is a string literal; ExprUtil.parseQuoted
          // produces its value.
          if (_sql.charAt(0) == '\'' && _sql.charAt(_sql.length() - 1) == '\'') {
            kind = STRING_KIND;
            dataType = Types.VARCHAR;
            sortValue = ExprUtil.parseQuoted(_sql);
          } else {
            // A '.' chooses Double parsing, otherwise Long. A failed parse leaves sortValue null
            // and falls through to the other cases, so "t.col" and "abc" become names while "1.5"
            // and "42" become numbers.
            if (_sql.indexOf('.') >= 0) {
              try {
                sortValue = Double.valueOf(_sql);
                kind = DOUBLE_KIND;
                dataType = Types.DOUBLE;
              } catch (Exception e) { }
            } else {
              try {
                sortValue = Long.valueOf(_sql);
                kind = LONG_KIND;
                dataType = Types.BIGINT;
              } catch (Exception e) { }
            }
            if (sortValue == null) {
              if (_sql.startsWith("SELECT ") || _sql.startsWith("SELECTX ") || _sql.startsWith("#")) {
                kind = SUBQUERY_KIND;
                // The third argument tells the SelectStatement whether the text began with
                // SELECTX.
                this.left = new SelectStatement(scope, _sql, _sql.startsWith("SELECTX "));
                this.left.prepare();
              } else if (_sql.indexOf('(') > 0) {
                kind = CALL_KIND;
                this.left = new FuncExpr(scope, _sql);
                this.left.prepare();
              } else if (_sql.equals("NULL")) {
                kind = STRING_KIND;
                dataType = Types.VARCHAR;
                sortValue = "";
              } else if (_sql.equals("TRUE")) {
                kind = BOOLEAN_KIND;
                dataType = Types.BOOLEAN;
                sortValue = Boolean.TRUE;
              } else if (_sql.equals("FALSE")) {
                kind = BOOLEAN_KIND;
                dataType = Types.BOOLEAN;
                sortValue = Boolean.FALSE;
              } else {
                // Any other text is a name: a column, a ':'-prefixed scope variable or a '$'
                // variable. It is resolved only in execute, and dataType is left unset here.
                kind = NAME_KIND;
                sortValue = _sql;
              }
            }
          }
        } else {
          // Both sides become SqlExpression children over the same scope and are prepared at once,
          // so the whole tree is parsed recursively before folding.
          this.left = new SqlExpression(this.scope, left);
          this.right = new SqlExpression(this.scope, right);
          this.left.prepare();
          this.right.prepare();
          kind = BINARY_KIND;
        }
    } else {
      dataType = Types.BIGINT;
      // 1 is LONG_KIND, so the empty expression behaves as the constant 0.
      kind = 1;
      sortValue = new Long(0);
    }
    // Runs after the children are prepared, so a child already reduced to a literal can be folded
    // into this node.
    foldConstants();
    prepared = true;
  }


  /**
  Replaces a binary operation on two constants by its result.
  */
  private void foldConstants() {
    // Folding happens only when both children are literal kinds; names, calls and subqueries leave
    // the node binary.
    if (kind == BINARY_KIND && ((RowRule)left).isConstant() && ((RowRule)right).isConstant()) {
      Object row1Value = left.sortValue;
      Object row2Value = right.sortValue;
      if (operator == '-') {
        // Two BIGINT operands keep integer arithmetic: "7 - 2" folds to Long 5, while "7 - 2.0"
        // folds to Double 5.0.
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          value = new Long(ValueConverter.toLongOrZero(row1Value) - ValueConverter.toLongOrZero(row2Value));
        } else {
          dataType = Types.DOUBLE;
          value = new Double(ValueConverter.toDoubleOrZero(row1Value) - ValueConverter.toDoubleOrZero(row2Value));
        }
      } else if (operator == '*') {
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          value = new Long(ValueConverter.toLongOrZero(row1Value) * ValueConverter.toLongOrZero(row2Value));
        } else {
          dataType = Types.DOUBLE;
          value = new Double(ValueConverter.toDoubleOrZero(row1Value) * ValueConverter.toDoubleOrZero(row2Value));
        }
      } else if (operator == '/') {
        // Division always yields DOUBLE: "7 / 2" folds to 3.5.
        dataType = Types.DOUBLE;
        // The MAX_VALUE result applies only when this node's style is already 3 and the divisor's
        // long conversion is 0. Otherwise plain double division runs, giving Infinity for 1 / 0
        // and NaN for 0 / 0.
        if (style == 3 && ValueConverter.toLongOrZero(row2Value) == 0) {
          value = new Double(Double.MAX_VALUE);
        } else {
          value = new Double(ValueConverter.toDoubleOrZero(row1Value) / ValueConverter.toDoubleOrZero(row2Value));
        }
      } else if (operator == '+' || operator == '|') {
        // '+' stays integer only for two BIGINTs. '|', or either side being VARCHAR, concatenates
        // the ValueConverter.toText forms. Anything else adds as doubles.
        if (operator == '+' && left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          value = new Long(ValueConverter.toLongOrZero(row1Value) + ValueConverter.toLongOrZero(row2Value));
        } else if (operator == '|' || left.dataType == Types.VARCHAR || right.dataType == Types.VARCHAR) {
          dataType = Types.VARCHAR;
          value = new StringBuffer(String.valueOf(ValueConverter.toText(row1Value))).append(ValueConverter.toText(row2Value)).toString();
        } else {
          dataType = Types.DOUBLE;
          value = new Double(ValueConverter.toDoubleOrZero(row1Value) + ValueConverter.toDoubleOrZero(row2Value));
        }
      }
      // Dropping the children makes the folded node a leaf, so getChildren and initChildren no
      // longer see them.
      left = null;
      right = null;
      // kind follows the new dataType so that execute and isConstant treat the node as a literal.
      if (dataType == Types.BOOLEAN) kind = BOOLEAN_KIND;
      else if (dataType == Types.BIGINT) kind = LONG_KIND;
      else if (dataType == Types.DOUBLE) kind = DOUBLE_KIND;
      else if (dataType == Types.VARCHAR) kind = STRING_KIND;
      // Literals are read from sortValue in execute, so the folded result must be copied there.
      sortValue = value;
    }
  }


  /**
  Evaluates the expression against the pending row (level 1) or row set.
  */
  public void execute(Session session) throws HgException {
    super.execute(session);
    // Children receive the same data and dataStyle before any of them runs, so the whole tree
    // evaluates against one Row or one RowSet.
    if (this.left != null) {
      left.data = data;
      left.dataStyle = dataStyle;
    }
    if (this.right != null) {
      right.data = data;
      right.dataStyle = dataStyle;
    }
    if (kind == BOOLEAN_KIND || kind == LONG_KIND || kind == DOUBLE_KIND || kind == STRING_KIND) {
      if (kind == BOOLEAN_KIND) dataType = Types.BOOLEAN;
      else if (kind == LONG_KIND) dataType = Types.BIGINT;
      else if (kind == DOUBLE_KIND) dataType = Types.DOUBLE;
      else if (kind == STRING_KIND) dataType = Types.VARCHAR;

      // Level 1 means a single Row, whose result is a scalar with style 3. Any other level means
      // a RowSet, whose result is a TypedStorage of one value per row with style 4. A literal is
      // repeated once for each row.
      if (dataStyle != 1) {
        style = 4;
        // Any dataStyle other than 1 requires data to be a RowSet; its size sets how many copies
        // of the literal are stored.
        int sz = ((RowSet)data).size();
        TypedStorage newdata = new TypedStorage(dataType);
        for (int i = 0; i < sz; i++) {
          newdata.addObj(sortValue);
        }
        value = newdata;
      } else {
        style = 3;
        value = sortValue;
      }
    } else if (kind == NAME_KIND) {
      if (dataStyle == 1) {
        style = 3;
        Field f = null;
        // A ':' prefix skips the row and forces a variable lookup, so ":x" reads variable x even
        // when the row has a column x.
        if (this.data != null && ((String)sortValue).charAt(0) != ':') {
          Row _source = (Row)data;
          f = _source.getField((String)sortValue);
          if (f != null) {
            dataType = f.type;
            value = _source.get((String)sortValue);
          }
        }
        if (f == null) {
          // '$' names bypass the scope and go to the static resolver, with the leading '$'
          // removed.
          if (((String)sortValue).charAt(0) == '$') {
            if (variables != null) {
              value = variables.evaluate(session, ((String)sortValue).substring(1));
              dataType = typeOf(value);
            }
          } else {
            if (((String)sortValue).charAt(0) != ':') value = lookupValue((String)sortValue);
            else value = lookupValue(((String)sortValue).substring(1));
            if (value != null) {
              // A TypedStorage found in the scope is reduced to its first element, which is a
              // scalar; an empty storage is kept as it is.
              if (value instanceof TypedStorage && ((TypedStorage)value).size() > 0) {
                value = ((TypedStorage)value).getObj(0);
              }
              dataType = typeOf(value);
            } else {
              dataType = Types.VARCHAR;
              value = "";
            }
          }
        }
      } else {
        style = 4;
        value = null;
        RowSet rs = (RowSet)data;
        Field f = null;
        if (this.data != null)  {
          f = rs.getField((String)sortValue);
          if (f != null) {
            dataType = f.type;
            TypedStorage tempdata = new TypedStorage(dataType);
            // Copies the named column row by row into a new storage typed by the field, so the
            // result lines up with the RowSet's row order.
            for (int i = 0; i < rs.size(); i++) {
              tempdata.addObj(rs.get(i).get((String)sortValue));
            }
            value = tempdata;
          }
        }
        // In set mode a name that is not a field is looked up in the scope (or the VariableResolver
        // for '$' names) and repeated for every
        // row. When that lookup fails too, each row gets an empty string with type 0.
        if (f == null) {
          String nm = (String)sortValue;
          if (nm.charAt(0) == '$') value = (variables != null) ? variables.evaluate(session, nm.substring(1)) : null;
          else value = lookupValue(nm.charAt(0) == ':' ? nm.substring(1) : nm);
          TypedStorage s;
          if (value != null) {
            dataType = typeOf(value);
            s = new TypedStorage(dataType);
            for (int i = 0; i < rs.size(); i++) {
              s.addObj(value);
            }
          } else {
            dataType = 0;
            s = new TypedStorage();
            for (int i = 0; i < rs.size(); i++) {
              s.addObj("");
            }
          }
          value = s;
        }
      }
    } else if (kind == BINARY_KIND) {
      // Both children are evaluated before their styles are inspected.
      left.execute(session);
      right.execute(session);

      Object v1 = null;
      Object v2 = null;

      // If either side is a scalar, the result is a scalar, and a per-row side is first reduced by
      // collapseRows. For example, a left column [5, 5, 5] times a scalar 2 gives 10, but a column
      // [5, 6] collapses to "" first. collapseRows changes the child's value and style in place.
      if (left.style == 3 || right.style == 3) {
        style = 3;
        if (left.style == 4) ((RowRule)left).collapseRows();
        if (right.style == 4) ((RowRule)right).collapseRows();
        v1 =left.value;
        v2 = right.value;
      } else {
        style = 4;
      }

      if (operator == '-') {
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          if (style != 3) {
            // Both storages are read index by index up to the left one's size; both children were
            // given the same RowSet, one entry per row.
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.BIGINT);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Long(ValueConverter.toLongOrZero(s1.getObj(i)) - ValueConverter.toLongOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Long(ValueConverter.toLongOrZero(v1) - ValueConverter.toLongOrZero(v2));
          }
        } else {
          dataType = Types.DOUBLE;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.DOUBLE);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Double(ValueConverter.toDoubleOrZero(s1.getObj(i)) - ValueConverter.toDoubleOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Double(ValueConverter.toDoubleOrZero(v1) - ValueConverter.toDoubleOrZero(v2));
          }
        }
      } else if (operator == '*') {
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.BIGINT);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Long(ValueConverter.toLongOrZero(s1.getObj(i)) * ValueConverter.toLongOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Long(ValueConverter.toLongOrZero(v1) * ValueConverter.toLongOrZero(v2));
          }
        } else {
          dataType = Types.DOUBLE;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.DOUBLE);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Double(ValueConverter.toDoubleOrZero(s1.getObj(i)) * ValueConverter.toDoubleOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Double(ValueConverter.toDoubleOrZero(v1) * ValueConverter.toDoubleOrZero(v2));
          }
        }
      } else if (operator == '/') {
        dataType = Types.DOUBLE;
        // In scalar mode a zero divisor (by double conversion) gives Double.MAX_VALUE. In per-row
        // mode a zero divisor gives 0.0 for that row instead, so 6 / 0 is MAX_VALUE for one row
        // but 0.0 inside a column.
        if (style == 3 && ValueConverter.toDoubleOrZero(v2) == 0) {
          value = new Double(Double.MAX_VALUE);
        } else {
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.DOUBLE);
            for (int i = 0; i < s1.size(); i++) {
              if (ValueConverter.toDoubleOrZero(s2.getObj(i)) == 0d) {
                rw.addObj(new Double(0));
              } else {
                rw.addObj(new Double(ValueConverter.toDoubleOrZero(s1.getObj(i)) / ValueConverter.toDoubleOrZero(s2.getObj(i))));
              }
            }
            value = rw;
          } else {
            value = new Double(ValueConverter.toDoubleOrZero(v1) / ValueConverter.toDoubleOrZero(v2));
          }
        }
      } else if (operator == '+' || operator == '|') {
        if (operator == '+' && left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.BIGINT);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Long(ValueConverter.toLongOrZero(s1.getObj(i)) + ValueConverter.toLongOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Long(ValueConverter.toLongOrZero(v1) + ValueConverter.toLongOrZero(v2));
          }
        } else if (operator == '|' || left.dataType == Types.VARCHAR || right.dataType == Types.VARCHAR) {
          dataType = Types.VARCHAR;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            // The concatenation column is built with the untyped constructor, unlike the typed
            // numeric columns.
            TypedStorage rw = new TypedStorage();
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new StringBuffer(String.valueOf(ValueConverter.toText(s1.getObj(i)))).append(ValueConverter.toText(s2.getObj(i))).toString());
            }
            value = rw;
          } else {
            value = new StringBuffer(String.valueOf(ValueConverter.toText(v1))).append(ValueConverter.toText(v2)).toString();
          }
        } else {
          dataType = Types.DOUBLE;
          if (style != 3) {
            TypedStorage s1 = (TypedStorage)left.value;
            TypedStorage s2 = (TypedStorage)right.value;
            TypedStorage rw = new TypedStorage(Types.DOUBLE);
            for (int i = 0; i < s1.size(); i++) {
              rw.addObj(new Double(ValueConverter.toDoubleOrZero(s1.getObj(i)) + ValueConverter.toDoubleOrZero(s2.getObj(i))));
            }
            value = rw;
          } else {
            value = new Double(ValueConverter.toDoubleOrZero(v1) + ValueConverter.toDoubleOrZero(v2));
          }
        }
      }
    } else if (kind == CALL_KIND) {
      left.execute(session);
      // typeOf maps a RowSet to 9001 and a Row to 9000. A RowSet result becomes its first cell
      // unless this node's own dataType is 9001, in which case the whole set is kept. With no
      // rows the result is an empty string.
      if (left.dataType == 9001) {
        RowSet rs = (RowSet)left.value;
        if (dataType != 9001) {
          if (rs.fieldSize() > 0) {
            dataType = rs.fieldAt(0).type;
            if (rs.size() > 0) value = rs.getCellValue(0, 0);
            else value = "";
          } else {
            // A RowSet with no fields only sets dataType to VARCHAR and leaves value unchanged.
            dataType = Types.VARCHAR;
          }
        } else {
          value = rs;
        }
      } else if (left.dataType == 9000) {
        // A Row result becomes the value of its first field, typed by that field.
        Row row = (Row) left.value;
        if (row.fieldSize() > 0) {
          dataType = row.fieldAt(0).type;
          value = row.get(row.fieldAt(0).name);
        } else {
          dataType = Types.VARCHAR;
        }
      } else {
        // Any other function result is passed through unchanged, including its scalar or per-row
        // style.
        style = left.style;
        dataType = left.dataType;
        value = left.value;
      }
    } else if (kind == SUBQUERY_KIND) {
      if (data != null && dataStyle == 1) {
        // pass the outer row's values on to the subquery
        Row tv = (Row)data;
        for (int i = 0; i < tv.fieldSize(); i++) {
          String fn1 = tv.fullFieldNameAt(i);
          // Each outer field is stored under its full name in the subquery's scope variables, so a
          // correlated subquery can read the current outer row. Later rows overwrite earlier
          // entries.
          left.scope.variables.put(fn1, tv.get(fn1));
        }
      }
      left.execute(session);
      RowSet rs = (RowSet)left.value;
      // Same reduction as a function returning a RowSet: the first cell, or "" when there are no
      // rows, unless this node's dataType is already 9001.
      if (dataType != 9001) {
        if (rs.fieldSize() > 0) {
          dataType = rs.fieldAt(0).type;
          if (rs.size() > 0) value = rs.getCellValue(0, 0);
          else value = "";
        } else {
          dataType = Types.VARCHAR;
        }
      } else {
        value = rs;
      }
    }
  }

  /**
   * Maps a Java value to a java.sql.Types code, with 9000 for Row and 9001 for RowSet; anything
   * else, including null, gives VARCHAR.
   */
  private static int typeOf(Object obj) {
    int t = Types.VARCHAR;
    if (obj instanceof Double) {
      t = Types.DOUBLE;
    } else if (obj instanceof Long) {
      t = Types.BIGINT;
    } else if (obj instanceof Boolean) {
      t = Types.BOOLEAN;
    } else if (obj instanceof Row) {
      t = 9000;
    } else if (obj instanceof RowSet) {
      t = 9001;
    }
    return t;
  }


  /**
   * A '-' directly after another operator is a sign, not a subtraction.
   */
  private static boolean isUnaryMinus(String s, int i) {
    // Walks left past spaces to the previous non-space character. For "2 * -3" it reaches '*', so
    // the minus is a sign.
    int j = i - 1;
    while (j >= 0 && s.charAt(j) == ' ') j--;
    // At the start of the text there is no previous operator, so a leading '-' counts as
    // subtraction; "-2" therefore splits into an empty left side and "2".
    if (j < 0) return false;
    char c = s.charAt(j);
    return c == '*' || c == '/' || c == '+' || c == '-' || c == '|';
  }


  /**
   * Returns the scope variable with this exact name or, failing that, a field of a Row variable
   * for dotted names. For example, "r.id" reads field id of variable r. It returns null when
   * nothing matches.
   */
  private Object lookupValue(String name) {
    Object ret = null;
    // With no scope the result is null, which the callers treat as unresolved.
    if (scope != null) {
      ret = scope.getVar(name);
      // "variable.field": a field of a row variable (such as r in FOR r IN SELECT ... LOOP)
      if (ret == null && name.indexOf('.') > 0) {
        Object var = scope.getVar(name.substring(0, name.indexOf('.')));
        if (var instanceof Row) ret = ((Row)var).get(name.substring(name.indexOf('.') + 1));
      }
    }
    return ret;
  }

  /**
  Reduces the per-row values to a single value: the common value if all
  rows hold the same one, otherwise an empty string.
  */
  public void collapseRows() throws HgException {
    // value must hold a TypedStorage. Examples: [3, 3, 3] gives 3, [3, 4] gives "", and an empty
    // storage gives null.
    Object prev = null;
    TypedStorage r1 = (TypedStorage)value;
    if (r1.size() > 0) prev = r1.getObj(0);
    for (int i = 1; i < r1.size(); i++) {
      // Comparison stops at the first difference, since one mismatch already decides the
      // empty-string result.
      if (!r1.getObj(i).equals(prev)) {
        prev = "";
        break;
      }
    }
    this.value = prev;
    // After collapsing, the node reports scalar style so that a binary parent reads value
    // directly.
    style = 3;
  }


  /**
   * Prepares lazily, then asks function children via containsAggregate and expression children
   * recursively.
   */
  public boolean usesAggregate() throws HgException {
    if (!prepared) prepare();
    boolean isAgg = false;
    if (left != null) {
      if (left instanceof FuncExpr) {
        isAgg = ((FuncExpr)left).containsAggregate();
      } else if (left instanceof RowRule) {
        isAgg = ((RowRule)left).usesAggregate();
      }
    }
    // The right branch is examined only when the left branch holds no aggregate.
    if (!isAgg) {
      if (right != null) {
        if (right instanceof FuncExpr) {
          isAgg = ((FuncExpr)right).containsAggregate();
        } else if (left instanceof RowRule) {
          isAgg = ((RowRule)right).usesAggregate();
        }
      }
    }
    return isAgg;
  }


  /**
   * Returns the left and right children in that order; leaves and folded constants return an empty
   * list.
   */
  public ArrayList getChildren(Session session) throws HgException {
    ArrayList children = new ArrayList();
    if (!prepared) prepare();
    if (left != null) children.add(left);
    if (right != null) children.add(right);
    return children;
  }

  /**
   * True only for the four literal kinds, which includes binary nodes already folded by
   * foldConstants.
   */
  public boolean isConstant() {
    if (kind == BOOLEAN_KIND || kind == LONG_KIND || kind == DOUBLE_KIND || kind == STRING_KIND) return true;
    else return false;
  }
  

  /**
   * Collects the distinct names referenced anywhere in the tree, with any ':' or '$' prefix kept
   * as written. It recurses through binary and call nodes; literals and subqueries add nothing.
   * contains keeps each name from being added twice.
   */
  public void initChildren(ArrayList list) throws HgException {
    if (!prepared) prepare();
    if (kind == NAME_KIND) {
      if (!list.contains(sortValue)) list.add(sortValue);
    } else if (kind == BINARY_KIND) {
      ((RowRule)this.left).initChildren(list);
      ((RowRule)this.right).initChildren(list);
    } else if (kind == CALL_KIND) {
      ((FuncExpr)this.left).initChildren(list);
    }
  }


  /**
   * Prepares both sides first and ignores any parse error, then compares by kind. Literals compare
   * sortValue, binary nodes compare both children, calls compare their FuncExpr, and subqueries
   * compare their SQL text.
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof RowRule) {
      RowRule r2 = (RowRule)obj;
      if (!r2.prepared) {
        try {
          r2.prepare();
        } catch (HgException herr) { }
      }
      if (!prepared) {
        try {
          prepare();
        } catch (HgException herr) { }
      }
      if (r2.kind == this.kind) {
        if (kind == BOOLEAN_KIND || kind == LONG_KIND || kind == DOUBLE_KIND || kind == STRING_KIND) {
          return r2.sortValue.equals(sortValue);
        } else if (kind == NAME_KIND) {
          String field1 = (String) this.sortValue;
          String field2 = (String) r2.sortValue;
          // A qualified and an unqualified name match when one ends with "." plus the other, so
          // "t.price" equals "price".
          if (field1.equals(field2) || field1.endsWith(new StringBuffer(".").append(field2).toString()) ||
              field2.endsWith(new StringBuffer(".").append(field1).toString())) {
            return true;
          } else {
            return false;
          }
        } else if (kind == BINARY_KIND) {
          if (left.equals(r2.left) && right.equals(r2.right)) return true;
          else return false;
        } else if (kind == CALL_KIND) {
          return left.equals(r2.left);
        } else if (kind == SUBQUERY_KIND) {
          return ((SelectStatement)left).sql.equals(((SelectStatement)r2.left).sql);
        }
      }
    }
    return false;
  }


  /**
   * Infers the result type without evaluating. A name missing from existingFields stays VARCHAR. A
   * binary operation uses the children's current dataType, so the children must already be typed.
   */
  public void resolveType(Row existingFields) throws HgException {
    if (!prepared) prepare();
    // VARCHAR is the default, so calls, subqueries and names missing from existingFields all end
    // as VARCHAR.
    dataType = Types.VARCHAR;
    if (kind == BOOLEAN_KIND || kind == LONG_KIND || kind == DOUBLE_KIND || kind == STRING_KIND) {
      if (kind == BOOLEAN_KIND) dataType = Types.BOOLEAN;
      else if (kind == LONG_KIND) dataType = Types.BIGINT;
      else if (kind == DOUBLE_KIND) dataType = Types.DOUBLE;
      else if (kind == STRING_KIND) dataType = Types.VARCHAR;
    } else if (kind == NAME_KIND) {
      Field field = null;
      // existingFields must be non-null; the name is looked up exactly as written, prefix
      // included.
      field = existingFields.getField((String)sortValue);
      if (field != null) dataType = field.type;
    } else if (kind == BINARY_KIND) {
      // Uses the same type rules as foldConstants and execute: two BIGINTs stay BIGINT for '-',
      // '*' and '+'; '/' is always DOUBLE; concatenation, or any VARCHAR operand with '+', gives
      // VARCHAR.
      if (operator == '-') {
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
        } else {
          dataType = Types.DOUBLE;
        }
      } else if (operator == '*') {
        if (left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
        } else {
          dataType = Types.DOUBLE;
        }
      } else if (operator == '/') {
        dataType = Types.DOUBLE;
      } else if (operator == '+' || operator == '|') {
        if (operator == '+' && left.dataType == Types.BIGINT && right.dataType == Types.BIGINT) {
          dataType = Types.BIGINT;
        } else if (operator == '|' || left.dataType == Types.VARCHAR || right.dataType == Types.VARCHAR) {
          dataType = Types.VARCHAR;
        } else {
          dataType = Types.DOUBLE;
        }
      }
    }
  }
}
