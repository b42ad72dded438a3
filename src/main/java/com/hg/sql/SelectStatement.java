/*
 * Parses a SELECT text once into clause objects, then runs them against a session to produce a
 * RowSet or, when requested, its XML. prepare chooses among three kinds: a raw expression
 * introduced by '#'; a set operation, split at the rightmost top-level UNION, MINUS or INTERSECT
 * into two child statements; or a plain select. A plain select is cut into select list, FROM,
 * WHERE, GROUP BY, HAVING, ORDER BY and LIMIT. Each scan tracks quote and parenthesis state, so
 * keywords inside strings or subqueries are ignored. execute and initChildren call prepare first
 * if it has not run, and execute leaves its result in value.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.util.ArrayList;

public class SelectStatement extends Statement2
{
    /**
     * Set by the constructor and also by a SELECTX prefix; when true, execute converts the final
     * RowSet to XML.
     */
    public boolean xml = false;

    /**
     * Operands of a set operation, each a SelectStatement prepared together with this one; null
     * for the other kinds.
     */
    private Statement2 left, right;

    /**
     * DISTINCT is the only quantifier that changes execution; ALL and no keyword both leave
     * QUANTIFIER_ALL.
     */
    private static final int QUANTIFIER_ALL = 1;
    private static final int QUANTIFIER_DISTINCT = 2;
    private int quantifier = QUANTIFIER_ALL;

    /**
     * Chosen by prepare; the RAW kind keeps its expression text in sortValue.
     */
    private static final int KIND_SELECT = 0;
    private static final int KIND_SET_OPERATION = 1;
    private static final int KIND_RAW = 2;
    private int kind = KIND_SELECT;

    public String setOperator;// UNION, UNIONALL, MINUS, INTERSECT

    /**
     * Clause objects for KIND_SELECT. columns and where are built whenever prepare parses a
     * select; where holds the FROM source and later also the WHERE condition. The others stay null
     * when their clause is absent.
     */
    private SelectList columns;
    private Query where;
    private GroupingSet groupBy;
    private Condition having;
    private OrderByClause orderBy;
    private LimitClause limit;

    public SelectStatement(ParseContext scope, String sql)
    {
        this(scope, sql, false);
    }

    public SelectStatement(ParseContext scope, String sql, boolean xml)
    {
        super(scope, sql);
        this.xml = xml;
    }

    /**
     * <pre>
     * 合法的SELECT语句必符合如下语法：
     * 1. 如果是SELECT形式：包括select语句、columns子句和extras子句三部分，其中extras子句可以缺省。select语句应该包括：SELECT字符，可选DISTINCT或ALL、columns子句和from子句，from子句也可以缺省；where子句
     * 可以缺省；groupby子句可以缺省；having子句可以缺省；orderby子句可以缺省；limit子句可以缺省。
     * 2. 如果是SELECT/UNION/MINUS/INTERSECT/SELECT\....形式，这时要递归调用SelectStatement重新划分。最后一个SELECT也可以带有groupby子句
     * 等所有后缀。
     */
    public void prepare() throws HgException
    {
        if (sql.length() > 0)
        {
            // 把select语句分成三部分：select语句，columns子句和extras子句，三个部分都去掉首尾空格。
            String s = sql.trim(), sql2 = null;
            // Scanner state shared by every loop below. state is 1 inside a quoted string, and r
            // is the parenthesis depth. qb is 1 after a quote seen inside a string, while the next
            // character decides whether that quote closes the string or starts a doubled ''
            // escape.
            int state = 0, r = 0, p, qb = 0;
            boolean found = false;
            char c;
            s = s.trim();

            // 首先检查是否带括号
            while (s.startsWith("(") && s.endsWith(")") && isWrapped(s))
            {
                s = s.substring(1, s.length() - 1);
            }

            // A '#' prefix makes the rest an expression that execute evaluates and turns into a
            // RowSet.
            if (s.startsWith("#"))
            {
                kind = KIND_RAW;
                this.sortValue = s.substring("#".length());
            }
            else
            {
                // Scans backwards from the end so the rightmost top-level operator splits the
                // text: "A UNION B MINUS C" becomes left "A UNION B" and right "C", so chains
                // group from the left. Going backwards, ')' lowers r and '(' raises it, so r is 0
                // exactly at top level.
                p = s.length() - 1;
                while (p > -1)
                {
                    c = s.charAt(p);
                    // A quote inside a string sets qb. A second quote right after it is an escaped
                    // pair and clears qb. Any other character after it means the string had ended,
                    // so state returns to 0. Thus 'IT''S' stays one string.
                    if (c != '\'' && qb == 1)
                    {
                        state = 0;
                        qb = 0;
                    }

                    if (c == '\'')
                    {
                        if (state == 0)
                        {
                            state = 1;// 进入单引号
                        }
                        else if (qb == 1)
                        {
                            qb = 0;
                        }
                        else
                        {
                            qb = 1;
                        }
                    }
                    else if (state == 0 && c == '(')
                    {
                        r++;
                    }
                    else if (state == 0 && c == ')')
                    {
                        r--;
                    }

                    // p is the first character of the right operand, and the keyword with its
                    // blanks sits just before it. In "SELECT A FROM T UNION SELECT B FROM U", p is
                    // 22 and s.substring(15, 22) is " UNION ". The p - 11 > -1 test applies to all
                    // three keywords.
                    if (state == 0 && r == 0 && p - 11 > -1
                        && (s.substring(p - 7, p).equals(" UNION ") || s.substring(p - 7, p)
                            .equals(" MINUS ") || s.substring(p - 11, p).equals(" INTERSECT ")))
                    {
                        kind = KIND_SET_OPERATION;

                        if (s.substring(p - 11, p).equals(" INTERSECT "))
                        {
                            left = new SelectStatement(scope, s.substring(0, p - 11));
                            setOperator = "INTERSECT";
                        }
                        else
                        {
                            left = new SelectStatement(scope, s.substring(0, p - 7));
                            setOperator = s.substring(p - 7, p).trim();
                        }
                        // For "UNION ALL" the right text begins with "ALL ", so substring(3) drops
                        // ALL and the child trims the remaining blank. The operator becomes
                        // UNIONALL, which execute handles with appendRows.
                        if (setOperator.equals("UNION") && s.substring(p).trim().startsWith("ALL "))
                        {
                            setOperator = "UNIONALL";
                            right = new SelectStatement(scope, s.substring(p).trim().substring(3));
                        }
                        else
                        {
                            right = new SelectStatement(scope, s.substring(p));
                        }
                        // Both children are prepared now, so a syntax error in either operand
                        // surfaces from this prepare.
                        left.prepare();
                        right.prepare();
                        found = true;
                        break;
                    }
                    else
                    {
                        p--;
                    }
                }
                r = 0;

                if (!found)
                {
                    // Only text starting with "SELECT " or "SELECTX " is accepted; everything
                    // after the first blank, trimmed, goes on to the quantifier and select list.
                    if (s.substring(0, 7).equals("SELECT ") || s.substring(0, 8).equals("SELECTX "))
                    {
                        kind = KIND_SELECT;
                        xml = s.substring(0, 8).equals("SELECTX ");
                        sql2 = s.substring(s.indexOf(" ") + 1).trim();

                        // "SELECT DISTINCT A" leaves sql2 as "A" with QUANTIFIER_DISTINCT; an
                        // explicit ALL is skipped the same way.
                        if (sql2.startsWith("DISTINCT "))
                        {
                            quantifier = QUANTIFIER_DISTINCT;
                            sql2 = sql2.substring(9);
                        }
                        else if (sql2.startsWith("ALL "))
                        {
                            quantifier = QUANTIFIER_ALL;
                            sql2 = sql2.substring(4);
                        }

                        if (sql2.length() <= 0)
                        {
                            throw new HgException("选择项表达式为空");
                        }
                    }
                    else
                    {
                        throw new HgException(new StringBuffer("select语句错误").append(s)
                            .toString());
                    }

                    // 检测columns部分
                    p = 0;
                    while (p < sql2.length())
                    {
                        c = sql2.charAt(p);
                        if (c != '\'' && qb == 1)
                        {
                            state = 0;
                            qb = 0;
                        }

                        if (c == '\'')
                        {
                            if (state == 0)
                            {
                                state = 1;// 进入单引号
                            }
                            else if (qb == 1)
                            {
                                qb = 0;
                            }
                            else
                            {
                                qb = 1;
                            }
                        }
                        else if (state == 0 && c == '(')
                        {
                            r++;
                        }
                        else if (state == 0 && c == ')')
                        {
                            r--;
                        }

                        if (state == 0 && r == 0)
                        {
                            // Stops once fewer than seven characters remain, since " FROM " plus
                            // at least one source character can no longer fit.
                            if (sql2.length() <= p + 6)
                            {
                                break;
                            }
                            if (sql2.substring(p, p + 6).equals(" FROM "))
                            {
                                // For "SELECT DISTINCT A, B FROM T WHERE A > 1 ORDER BY B LIMIT
                                // 10" the list is "A, B" and sql2 becomes "T WHERE A > 1 ORDER BY
                                // B LIMIT 10".
                                columns = new SelectList(scope, sql2.substring(0, p).trim());
                                columns.prepare();
                                sql2 = sql2.substring(p + 6).trim();
                                found = true;
                                break;
                            }
                        }
                        p++;
                    }
                    if (!found)
                    {
                        // Without a top-level FROM, the whole remainder becomes the select list
                        // and the Query source is SERIAL(0), so a select with no FROM still goes
                        // through Query.
                        columns = new SelectList(scope, sql2.trim());
                        columns.prepare();
                        sql2 = "SERIAL(0)";// 搁置的假FROM子句，主要是迎合可能存在的extras子句。
                    }

                    // 再从拿出后续部分
                    p = 0;
                    found = false;
                    while (p < sql2.length())
                    {
                        c = sql2.charAt(p);
                        if (c != '\'' && qb == 1)
                        {
                            state = 0;
                            qb = 0;
                        }

                        if (c == '\'')
                        {
                            if (state == 0)
                            {
                                state = 1;// 进入单引号
                            }
                            else if (qb == 1)
                            {
                                qb = 0;
                            }
                            else
                            {
                                qb = 1;
                            }
                        }
                        else if (state == 0 && c == '(')
                        {
                            r++;
                        }
                        else if (state == 0 && c == ')')
                        {
                            r--;
                        }

                        if (state == 0 && r == 0)
                        {
                            // The length checks keep substring in bounds: seven characters for the
                            // five-letter keywords with their blanks, eight for HAVING.
                            if (sql2.length() > p + 7
                                && (sql2.substring(p, p + 7).equals(" WHERE ")
                                    || sql2.substring(p, p + 7).equals(" GROUP ")
                                    || sql2.substring(p, p + 7).equals(" ORDER ") || sql2
                                    .substring(p, p + 7).equals(" LIMIT ")) || sql2.length() > p + 8
                                && sql2.substring(p, p + 8).equals(" HAVING "))
                            {
                                where = new Query(scope, sql2.substring(0, p).trim());
                                where.prepare();
                                sql2 = sql2.substring(p).trim();
                                found = true;
                                break;
                            }
                        }
                        else
                        {
                            sql2.length();
                        }// 注意，一定要检测r是否等于0，c==')'的时候，r会小于0
                        p++;
                    }
                    if (!found)// 没有extras子句
                    {
                        where = new Query(scope, sql2);
                        where.prepare();
                        sql2 = "";
                    }

                    // WHERE runs to the first top-level GROUP, ORDER or LIMIT and is attached to
                    // the existing Query through setWhere rather than a new object. In the
                    // example, the condition is "A > 1" and sql2 becomes "ORDER BY B LIMIT 10".
                    if (sql2.length() > 6 && sql2.substring(0, 6).equals("WHERE "))
                    {
                        sql2 = sql2.substring(6);
                        p = 0;
                        found = false;
                        // The keyword test here is an else branch, so it only runs on characters
                        // other than quotes and parentheses; a keyword's leading blank always
                        // qualifies.
                        while (p < sql2.length())
                        {
                            c = sql2.charAt(p);
                            if (c != '\'' && qb == 1)
                            {
                                state = 0;
                                qb = 0;
                            }

                            if (c == '\'')
                            {
                                if (state == 0)
                                {
                                    state = 1;// 进入单引号
                                }
                                else if (qb == 1)
                                {
                                    qb = 0;
                                }
                                else
                                {
                                    qb = 1;
                                }
                            }
                            else if (state == 0 && c == '(')
                            {
                                r++;
                            }
                            else if (state == 0 && c == ')')
                            {
                                r--;
                            }
                            else if (state == 0 && r == 0
                                && (sql2.length() > p + 7 && (sql2.substring(p, p + 7).equals(" GROUP ")
                                    || sql2.substring(p, p + 7).equals(" ORDER ") || sql2.substring(
                                    p, p + 7).equals(" LIMIT "))))
                            {
                                where.setWhere(sql2.substring(0, p).trim());
                                sql2 = sql2.substring(p).trim();
                                found = true;
                                break;
                            }
                            p++;
                        }
                        if (!found)// 没有extras子句
                        {
                            where.setWhere(sql2);
                            sql2 = "";
                        }
                    }

                    // GROUP takes an optional BY; the grouping text runs to the first top-level
                    // HAVING, ORDER or LIMIT and becomes a GroupingSet.
                    if (sql2.length() > 6 && sql2.substring(0, 6).equals("GROUP "))
                    {
                        sql2 = sql2.substring(6).trim();
                        if (sql2.startsWith("BY "))
                        {
                            sql2 = sql2.substring(3);
                        }
                        p = 0;
                        found = false;
                        while (p < sql2.length())
                        {
                            c = sql2.charAt(p);
                            if (c != '\'' && qb == 1)
                            {
                                state = 0;
                                qb = 0;
                            }

                            if (c == '\'')
                            {
                                if (state == 0)
                                {
                                    state = 1;// 进入单引号
                                }
                                else if (qb == 1)
                                {
                                    qb = 0;
                                }
                                else
                                {
                                    qb = 1;
                                }
                            }
                            else if (state == 0 && c == '(')
                            {
                                r++;
                            }
                            else if (state == 0 && c == ')')
                            {
                                r--;
                            }
                            else if (state == 0
                                && r == 0
                                && (sql2.length() > p + 8 && sql2.substring(p, p + 8).equals(" HAVING ")
                                    || sql2.length() > p + 7 && (sql2.substring(p, p + 7).equals(" ORDER ") || sql2.substring(
                                    p, p + 7).equals(" LIMIT "))))
                            {
                                groupBy = new GroupingSet(scope, sql2.substring(0, p).trim());
                                groupBy.prepare();
                                sql2 = sql2.substring(p).trim();
                                found = true;
                                break;
                            }
                            p++;
                        }
                        if (!found)// 没有extras子句
                        {
                            groupBy = new GroupingSet(scope, sql2);
                            groupBy.prepare();
                            sql2 = "";
                        }
                    }

                    // HAVING runs to the first top-level ORDER or LIMIT and becomes a Condition,
                    // which execute passes to FieldCopier.copyRows.
                    if (sql2.length() > 7 && sql2.startsWith("HAVING "))
                    {
                        sql2 = sql2.substring(7).trim();
                        p = 0;
                        found = false;
                        while (p < sql2.length())
                        {
                            c = sql2.charAt(p);
                            if (c != '\'' && qb == 1)
                            {
                                state = 0;
                                qb = 0;
                            }

                            if (c == '\'')
                            {
                                if (state == 0)
                                {
                                    state = 1;// 进入单引号
                                }
                                else if (qb == 1)
                                {
                                    qb = 0;
                                }
                                else
                                {
                                    qb = 1;
                                }
                            }
                            else if (state == 0 && c == '(')
                            {
                                r++;
                            }
                            else if (state == 0 && c == ')')
                            {
                                r--;
                            }
                            else if (state == 0
                                && r == 0
                                && (sql2.length() > p + 7 && (sql2.substring(p, p + 7).equals(" ORDER ") || sql2
                                    .substring(p, p + 7).equals(" LIMIT "))))
                            {
                                having = new Condition(scope, sql2.substring(0, p).trim());
                                having.prepare();
                                sql2 = sql2.substring(p).trim();
                                found = true;
                                break;
                            }
                            p++;
                        }
                        if (!found)// 没有extras子句
                        {
                            having = new Condition(scope, sql2);
                            having.prepare();
                            sql2 = "";
                        }
                    }

                    if (sql2.length() > 6)
                    {
                        // ORDER takes an optional BY, and a following top-level LIMIT splits it.
                        // "B LIMIT 10" gives ordering "B" and limit "10", since p + 6 skips "
                        // LIMIT" and the trim removes the blank.
                        if (sql2.substring(0, 6).equals("ORDER "))
                        {
                            sql2 = sql2.substring(6);
                            if (sql2.startsWith("BY "))
                            {
                                sql2 = sql2.substring(3);
                            }
                            p = 0;
                            found = false;
                            while (p < sql2.length())
                            {
                                c = sql2.charAt(p);
                                if (c != '\'' && qb == 1)
                                {
                                    state = 0;
                                    qb = 0;
                                }

                                if (c == '\'')
                                {
                                    if (state == 0)
                                    {
                                        state = 1;// 进入单引号
                                    }
                                    else if (qb == 1)
                                    {
                                        qb = 0;
                                    }
                                    else
                                    {
                                        qb = 1;
                                    }
                                }
                                else if (state == 0 && c == '(')
                                {
                                    r++;
                                }
                                else if (state == 0 && c == ')')
                                {
                                    r--;
                                }
                                else if (state == 0 && r == 0 && sql2.length() > p + 7
                                    && sql2.substring(p, p + 7).equals(" LIMIT "))
                                {
                                    orderBy = new OrderByClause(scope, sql2.substring(0, p).trim());
                                    orderBy.prepare();
                                    limit = new LimitClause(scope, sql2.substring(p + 6).trim());
                                    limit.prepare();
                                    found = true;
                                    break;
                                }
                                p++;
                            }
                            if (!found)// 没有extras子句
                            {
                                orderBy = new OrderByClause(scope, sql2);
                                orderBy.prepare();
                            }
                        }
                        else if (sql2.substring(0, 6).equals("LIMIT "))
                        {
                            // LIMIT with no ORDER BY: everything after the keyword is the limit
                            // text.
                            limit = new LimitClause(scope, sql2.substring(6).trim());
                            limit.prepare();
                        }
                    }// end orderby
                }
            }
        }
        prepared = true;
    }

    public void execute(Session session) throws HgException
    {
        // Lazy prepare lets a statement that was built but never prepared run directly.
        if (!prepared)
        {
            prepare();
        }

        // Sets dataType to 9001, the RowSet type code.
        dataType = 9001;
        // Set operation: both children run, then their RowSets are combined according to
        // setOperator.
        if (kind == KIND_SET_OPERATION)
        {
            // Both branches run at the same level and share the caller's pending value.
            left.data = data;
            left.dataStyle = dataStyle;
            right.data = data;
            right.dataStyle = dataStyle;
            left.execute(session);
            right.execute(session);
            if (setOperator.equals("UNION"))
            {
                // UNION and UNION ALL change the left row set in place and reuse it as the value.
                FieldCopier.union((RowSet)left.value, (RowSet)right.value);
                value = left.value;
            }
            else if (setOperator.equals("UNIONALL"))
            {
                FieldCopier.appendRows((RowSet)left.value, (RowSet)right.value);
                value = left.value;
            }
            else if (setOperator.equals("MINUS"))
            {
                // MINUS and INTERSECT take the set FieldCopier returns instead of reusing the left
                // one.
                value = FieldCopier.minus((RowSet)left.value,
                    (RowSet)right.value);
            }
            else if (setOperator.equals("INTERSECT"))
            {
                value = FieldCopier.intersect((RowSet)left.value,
                    (RowSet)right.value);
            }

            // A value with a single column named XML is converted to XML.
            if (value != null && ((RowSet)value).fieldSize() == 1
                && ((RowSet)value).fieldAt(0).name.equals("XML"))
            {
                value = XmlUtil.toXml((RowSet)value);
            }
            // Children drop their references to their results once these are combined.
            left.value = null;
            right.value = null;
        }
        else if (kind == KIND_SELECT)
        {
            where.dataStyle = dataStyle;

            // Plain select: initChildren collects the column names every clause needs, then the
            // Query binds them and runs. Its RowSet is the input for grouping and projection.
            ArrayList cols = new ArrayList();
            initChildren(cols);
            where.bindColumns(session, cols);
            where.execute(session);

            RowSet rs = (RowSet)where.value;
            RowSet rows = null;

            // With no GROUP BY and columns.hasColumnRef() false, the source rows are sorted first
            // and then copied through the select list, so ORDER BY sees source rows.
            if (groupBy == null && !columns.hasColumnRef())
            {
                if (orderBy != null)
                {
                    FieldCopier.sortRows(session, rs, orderBy, false);
                }
                rows = FieldCopier.copyRows(session, rs, columns);
            }
            else
            {
                if (groupBy != null && !groupBy.prepared)
                {
                    groupBy.prepare();
                }
                // Several grouping sets: each String[] grouping yields its own RowSet with HAVING
                // applied, and later ones are appended to the first. The combined rows are sorted
                // once at the end, because copyRows gets no ordering here.
                if (groupBy != null && groupBy.groupings != null)
                {
                    RowSet temp = null;
                    for (int i = 0; i < groupBy.groupings.length; i++)
                    {
                        RowSet t2 = FieldCopier.copyRows(session, rs, (String[])groupBy.groupings[i], columns,
                            having, null, scope);
                        if (i == 0)
                        {
                            temp = t2;
                        }
                        else
                        {
                            temp.addAll(t2);
                        }
                    }
                    rows = temp;
                    if (orderBy != null)
                    {
                        if (!orderBy.prepared)
                        {
                            orderBy.prepare();
                        }
                        FieldCopier.sortRows(session, rows, orderBy, false);
                    }
                }
                else if (groupBy == null)
                {
                    // No GROUP BY, but columns.hasColumnRef() is true: copyRows handles HAVING and
                    // ORDER BY with no grouping columns.
                    rows = FieldCopier.copyRows(session, rs, null, columns,
                        having, orderBy, scope);
                }
                else
                {
                    // A GROUP BY without groupings uses its column list, again leaving HAVING and
                    // ORDER BY to copyRows.
                    rows = FieldCopier.copyRows(session, rs, groupBy.columns, columns,
                        having, orderBy, scope);
                }
            }

            // DISTINCT is applied after grouping and ordering but before LIMIT, so the limit
            // counts the rows left by FieldCopier.finish.
            if (quantifier == QUANTIFIER_DISTINCT)
            {
                FieldCopier.finish(rows);
            }

            if (limit != null)
            {
                rows = limit.limitRows(session, rows);
            }

            // The Query's result is cleared once the projected rows are stored.
            value = rows;
            where.value = null;
        }
        else
        {
            // Raw kind: the text after '#' is evaluated in this session and converted with
            // ValueConverter.toRowSet.
            value = ValueConverter.toRowSet(session.evaluate(scope, (String)sortValue));
        }

        // Final XML conversion, for SELECTX text or the xml constructor flag.
        if (xml && value != null)
        {
            value = XmlUtil.toXml((RowSet)value);
        }
    }

    /**
     * Tells whether the parenthesis opened by the first character closes only at the last one.
     * Quotes toggle a flag so parentheses inside strings are skipped; a doubled '' toggles twice
     * and leaves the flag unchanged. "((A))" gives true; "(A) + (B)" gives false because depth
     * returns to 0 at index 2.
     */
    private static boolean isWrapped(String s)
    {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == '\'')
            {
                quoted = !quoted;
            }
            else if (!quoted && ch == '(')
            {
                depth++;
            }
            else if (!quoted && ch == ')')
            {
                depth--;
                if (depth == 0 && i < s.length() - 1)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds to cols the column names this statement reads, preparing first if needed; only
     * KIND_SELECT adds anything, while set operations and raw expressions leave cols unchanged.
     */
    public void initChildren(ArrayList cols) throws HgException
    {
        if (!prepared)
        {
            prepare();
        }
        if (kind == KIND_SELECT)
        {
            if (columns != null)
            {
                columns.initChildren(cols);
            }
            if (!cols.contains("*")) // 带*通配符的select语句，就不取where子句等的字段值了。
            {
                where.initChildren(cols);
                if (groupBy != null)
                {
                    groupBy.initChildren(cols);
                }
                if (having != null)
                {
                    having.initChildren(cols);
                }
                if (orderBy != null)
                {
                    orderBy.initChildren(cols);
                }
            }
        }
    }
}
