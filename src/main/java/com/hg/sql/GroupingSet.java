/*
 * Parses a grouping column list into columns and, when the text contains ROLLUP( or CUBE(, also
 * into groupings, a list of String[] grouping sets. prepare splits the list on commas outside
 * quotes and parentheses, expands each ROLLUP or CUBE item into its sets and wraps each plain
 * column as a one-column set. It then forms the cross product of the items from left to right.
 * Without ROLLUP or CUBE, groupings stays null. initChildren calls prepare if needed; an empty
 * list makes prepare throw.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;

/**
 * 解析分组列，支持ROLLUP和CUBE的展开
 */
public class GroupingSet extends Statement2
{
  public Object[] groupings;
  public String[] columns;

  public GroupingSet(ParseContext context, String expr)
  {
    super(context, expr);
  }

  public void prepare()
      throws HgException
  {
    String expr = sql.trim();

    if (expr.length() > 0)
    {
      /*
       * 按不在引号和括号中的逗号拆分分组列
       */
      ArrayList ar = new ArrayList();
      // instr is true inside a quoted literal. instrpar records a quote met inside one, and the
      // next character settles it: another quote makes a doubled '' and stays inside, while
      // anything else closes the literal. bnum counts unclosed parentheses outside literals.
      boolean instr = false, instrpar = false;
      int bnum = 0;
      int i0 = 0;

      for (int i = 0; i < expr.length(); i++)
      {
        char ch = expr.charAt(i);
        if (ch != '\'' && instrpar)
        {
          instr = false;
          instrpar = false;
        }

        if (ch == '\'')
        {
          if (instr == false)
          {
            instr = true;
          }
          else
          {
            if (instrpar)
            {
              instrpar = false;
            }
            else
            {
              instrpar = true;
            }
          }
        }
        else if (!instr && ch == '(')
        {
          bnum++;
        }
        else if (!instr && ch == ')')
        {
          bnum--;
        }
        else if (!instr && bnum == 0 && ch == ',')
        {
          // Only a comma outside literals at depth 0 ends an item, so 'a, ROLLUP(b,c)' yields a
          // and ROLLUP(b,c).
          ar.add(expr.substring(i0, i).trim());
          i0 = i + 1;
        }
      }

      // The last item is added only if text follows the last comma, so a trailing comma adds no
      // empty item.
      if (i0 < expr.length())
      {
        ar.add(expr.substring(i0).trim());
      }

      columns = toStringArray(ar.toArray());

      // Detection runs on the untrimmed text, is case-sensitive, and needs the parenthesis right
      // after the keyword.
      if ((sql.indexOf("ROLLUP(") >= 0) || (sql.indexOf("CUBE(") >= 0))
      {
        Object[] arr = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
          String g = columns[i].trim();

          if (g.startsWith("ROLLUP("))
          {
            // Drops the 7-character ROLLUP( prefix and the closing parenthesis; the CUBE( prefix
            // below is 5 characters.
            String grps = g.substring(7, g.length() - 1);
            String[] gs = ExprUtil.split(grps, ',');
            arr[i] = expandRollup(gs);
          }
          else if (g.startsWith("CUBE("))
          {
            String grps = g.substring(5, g.length() - 1);
            String[] gs = ExprUtil.split(grps, ',');
            arr[i] = expandCube(gs);
          }
          else
          {
            arr[i] = new Object[]
                {
                new String[] {columns[i]}};
          }
        }

        // Starts from the first item's sets and crosses each later item's sets with them by
        // concatenation. For example, 'a, ROLLUP(b,c)' gives [a] × {[b,c],[b],['']} = [a,b,c],
        // [a,b], [a,''].
        groupings = (Object[]) arr[0];
        for (int i = 1; i < arr.length; i++)
        {
          ArrayList al = new ArrayList();
          Object[] objs = (Object[]) arr[i];
          for (int m = 0; m < groupings.length; m++)
          {
            for (int n = 0; n < objs.length; n++)
            {
              String[] str = new String[((String[]) groupings[m]).length +
                  ( (String[]) objs[n]).length];
              System.arraycopy(groupings[m], 0, str, 0,
                               ( (String[]) groupings[m]).length);
              System.arraycopy(objs[n], 0, str, ( (String[]) groupings[m]).length,
                               ( (String[]) objs[n]).length);
              al.add(str);
            }
          }
          groupings = al.toArray();
        }
      }

      prepared = true;
    }
    else
    {
      throw new HgException(ResourceUtil.getString("group.1"));
    }
  }

  /**
   * 展开rollup被分组的组
   */
  public static Object[] expandRollup(String[] cols)
  {
    // Returns the prefixes of cols from longest to shortest, then a set holding only an empty
    // string in place of the empty grouping. For example, [b,c] gives [b,c], [b], [''].
    int len = cols.length;
    ArrayList ar = new ArrayList();
    ArrayList g = new ArrayList();

    for (int i = 0; i < len; i++)
    {
      g.clear();
      for (int j = i; j < len; j++)
      {
        g.add(cols[j - i]);
      }
      ar.add(toStringArray(g.toArray()));
    }

    ar.add(new String[]
           {
           ""});

    return ar.toArray();
  }

  /**
   * 展开cube被分组的组
   */
  public static Object[] expandCube(String[] cols)
  {
    // For three columns [a,b,c] the loops yield [a,b,c], [a,b], [a,c], [b,c], [a], [b], [c], then
    // ['']. For [a,b] they yield [a,b], [a], [b], [''].
    int len = cols.length - 1;
    ArrayList ar = new ArrayList();
    ArrayList g = new ArrayList();
    int i, j, k, l;

    for (i = 0; i <= len; i++)
    {
      for (j = 0; j <= i; j++)
      {
        for (k = j, l = 0; l <= i && k <= i; k++, l++)
        {
          g.clear();
          g.add(cols[j]);
          for (int m = k + 1; m < len - i + k + 1; m++)
          {
            g.add(cols[m]);
          }
          ar.add(toStringArray(g.toArray()));
          if (i == len)
          {
            break;
          }
        }
      }
    }

    ar.add(new String[]
           {
           ""});

    return ar.toArray();
  }

  private static String[] toStringArray(Object[] objs)
  {
    String[] ss = new String[objs.length];

    for (int i = 0; i < objs.length; i++)
    {
      ss[i] = (String) objs[i];
    }

    return ss;
  }

  public void initChildren(ArrayList childList)
      throws HgException
  {
    // Calling prepare first guarantees that columns is set. Each ROLLUP or CUBE argument and each
    // plain column is then parsed as its own SqlExpression, which adds its children to childList.
    if (!prepared)
    {
      prepare();
    }

    for (int i = 0; i < columns.length; i++)
    {
      String col = columns[i].trim();

      if (col.startsWith("ROLLUP("))
      {
        String grps = col.substring(7, col.length() - 1);
        String[] gs = ExprUtil.split(grps, ',');
        for (int j = 0; j < gs.length; j++)
        {
          SqlExpression expr = new SqlExpression(null, gs[j]);
          expr.initChildren(childList);
        }
      }
      else if (col.startsWith("CUBE("))
      {
        String grps = col.substring(5, col.length() - 1);
        String[] gs = ExprUtil.split(grps, ',');
        for (int j = 0; j < gs.length; j++)
        {
          SqlExpression expr = new SqlExpression(null, gs[j]);
          expr.initChildren(childList);
        }
      }
      else
      {
        SqlExpression expr = new SqlExpression(null, columns[i]);
        expr.initChildren(childList);
      }
    }
  }

}
