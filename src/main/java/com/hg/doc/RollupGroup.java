/*
 * Expands a grouped report section. Source rows from refreshRowSet are rolled up into one row per
 * group at each level, and each rolled-up row decides which child templates to emit. Child
 * DocElements are looked up by id: "gh" is a leading header, "gh<level>" a header per row,
 * "gf<level>" a footer when a group at that level closes, "gf" a grand footer, and "d" a detail
 * template repeated for the source rows of each deepest group. Every emitted element is stacked
 * vertically at left 0 inside one new DocElement. currentRow and rowIndex supply field values and
 * the "i" variable, so they must be set before each child resolve call.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.ExprUtil;
import com.hg.sql.FieldCopier;
import com.hg.sql.GroupingSet;
import com.hg.sql.OrderByClause;
import com.hg.sql.SelectList;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 分组文档元素
 * 按分组重复子成员的文档元素
 */
public class RollupGroup extends DocData {
    /**
     * Only the first statement of this text is used by resolve, as a comma-separated list of group
     * columns.
     */
    public String groupItems;       // 分组表达式
    public String statItems;        // 统计表达式
    /**
     * The row that getFieldValue reads from. resolve switches it between rollup rows and detail
     * rows before each child is resolved.
     */
    private Row currentRow;         // 当前行

    /**
     * 构造函数
     * @param doc 文档对象
     * @param s 成员属性表
     */
    public RollupGroup(XDoc doc, HashMap s) {
        super(doc, s);
    }

    /**
     * 构造函数
     * @param doc 文档对象
     */
    public RollupGroup(XDoc doc) {
        super(doc);
    }

    /**
     * 初始化对象
     */
    protected void initDefaults() {
        super.initDefaults();
        typeName = "group";
        groupItems = "";
        statItems = "";
    }

    /**
     * 获取成员映射表
     * @return 成员映射表
     */
    private HashMap childMap() {
        // Only DocElement children are mapped, keyed by id, and a later child with the same id
        // replaces an earlier one.
        HashMap map = new HashMap();
        for (int i = 0; i < children.size(); i++) {
            ElementLayout c = (ElementLayout)children.get(i);
            if (c instanceof DocElement) {
                map.put(c.id, c);
            }
        }
        return map;
    }

    /**
     * 获取单元格对象，不存在时创建
     * @param map 成员映射表
     * @param key 关键字
     * @param g 分组对象
     * @param d 默认文本表达式
     * @return 单元格对象
     */
    public static DocElement getOrCreateCell(HashMap map, String key, RollupGroup g, String d) {
        // Returns the existing child for key. Otherwise it builds a 40x20 cell whose text is d,
        // or, when d is null, an expression naming this group's id. The cell is centred both as a
        // cell and in its first paragraph, which setText must have created.
        DocElement cell = (DocElement)map.get(key);
        if (cell == null) {
            cell = new DocElement(g.document);
            cell.putAttribute("width", String.valueOf(40));
            cell.putAttribute("height", String.valueOf(20));
            if (d != null) {
                DocElement.setText(cell, d);
            } else {
                DocElement.setText(cell, new StringBuffer("{%v('").append(g.id).append("')%}").toString());
            }
            cell.align = "center";
            TextParagraph para = (TextParagraph)cell.children.get(0);
            para.align = "center";
        }
        return cell;
    }

    /**
     * 展开为文档元素
     * @param ses 数据会话对象
     * @return 文档元素
     * @throws HgException 异常
     */
    public ElementLayout resolve(Session ses) throws HgException {
        // cachedRows, which the detail filter and the "n" variable read, is cleared at the end of
        // this method.
        RowSet rowSet = refreshRowSet(ses);

        // 展开分组表达式和统计表达式
        String groupCols = "";
        if (groupItems.length() > 0) {
            groupCols = ExprUtil.splitStatements(groupItems)[0];
        }
        // Without stat expressions, each group is counted with COUNT().
        String statItems1 = "COUNT()";
        if (statItems.length() > 0) {
            statItems1 = ExprUtil.splitStatements(statItems)[0];
        }

        // 按分组表达式进行统计
        RowSet stat = rollupRows(ses, rowSet, groupCols, statItems1);
        // fs holds the group column names in order, so column i of a rollup row belongs to group
        // level i+1.
        String[] fs = ExprUtil.split(groupCols, ',');

        // 按统计结果生成模板文档元素
        HashMap map = childMap();
        DocElement temp = new DocElement(TextUtil.getResDoc(ses), getAttributes());
        // n1[k] keeps the index in stat of the row where the open level k+1 group began, and v1[k]
        // keeps its value. Footers are resolved against that row so they show that group's totals,
        // and an empty v1 entry means no group is open at that level.
        int[] n1 = new int[fs.length];
        String[] v1 = new String[fs.length];
        for (int i = 0; i < n1.length; i++) {
            n1[i] = 0;
            v1[i] = "";
        }
        int top = 0;
        // The plain "gh" header is emitted once, before any data row.
        DocElement gh = (DocElement)map.get("gh");
        if (gh != null) {
            DocElement c = (DocElement)gh.resolve(ses);
            c.left = 0;
            c.top = top;
            top += c.height;
            temp.children.add(c);
        }

        // 按每个统计行生成内容
        String lastDim = "";
        int dim = 0;
        for (int n = 0; n < stat.size(); n++) {
            currentRow = stat.get(n);
            // dim counts the group columns before the trailing empty ones. With columns
            // region,city, the row East,Boston gives 2, East,"" gives 1 and "","" gives 0.
            // rollupRows blanks the columns outside each grouping, which makes this count equal to
            // the row's rollup level.
            dim = fs.length;
            for (int i = fs.length - 1; i >= 0; i--) {
                if (((String)currentRow.get(i)).length() != 0) {
                    break;
                }
                dim = i;
            }

            // 分组变化时输出分组尾
            if (dim > 0) {
                // A new value at level dim closes the open group at that level and every deeper
                // group. Footers gf<fs.length> down to gf<dim> are each resolved with currentRow
                // set briefly to the row where that group began, then currentRow is restored to
                // row n.
                String dimValue = (String)currentRow.get(dim - 1);
                if (v1[dim - 1].length() > 0 && !dimValue.equals(v1[dim - 1])) {
                    for (int i = fs.length; i >= dim; i--) {
                        DocElement o = (DocElement)map.get(new StringBuffer("gf").append(i).toString());
                        if (o != null) {
                            currentRow = stat.get(n1[i - 1]);
                            DocElement c = (DocElement)o.resolve(ses);
                            currentRow = stat.get(n);
                            c.left = 0;
                            c.top = top;
                            top += c.height;
                            temp.children.add(c);
                        }
                        v1[i - 1] = "";
                    }
                }
                n1[dim - 1] = n;
                v1[dim - 1] = dimValue;
            }
            // 分组头
            DocElement o = (DocElement)map.get(new StringBuffer("gh").append(dim).toString());
            // This is the header for the row's level, for example "gh1" for a first-level row and
            // "gh0" for the row with all columns blank.
            if (o != null) {
                DocElement c = (DocElement)o.resolve(ses);
                c.left = 0;
                c.top = top;
                top += c.height;
                temp.children.add(c);
            }

            // 详细数据行
            if (dim == fs.length) {
                // Detail rows appear only under rows of the deepest level.
                DocElement d = (DocElement)map.get("d");
                if (d != null) {
                    RowSet detail;
                    // The filter joins every group column of the row, like region=... AND city=...
                    // with quoted values. An empty filter uses all cached rows.
                    if (buildWhere(currentRow, fs.length - 1).length() > 0) {
                        detail = FieldCopier.filter(ses, cachedRows, "", new Condition(null,
                            buildWhere(currentRow, fs.length - 1)));
                    } else {
                        detail = cachedRows;
                    }
                    for (int i = 0; i < detail.size(); i++) {
                        currentRow = detail.get(i);
                        // rowIndex restarts for each group, so "i" numbers the details from 1
                        // within each group.
                        rowIndex = i;
                        DocElement c = (DocElement)d.resolve(ses);
                        c.left = 0;
                        c.top = top;
                        top += c.height;
                        temp.children.add(c);
                    }
                }
            }
        }

        // After the last row, every footer template is emitted once more. Each gf<i>, from
        // gf<fs.length> down to gf1, is resolved against the start row of its last group, and "gf"
        // against stat row 0.
        for (int i = fs.length; i >= 0; i--) {
            DocElement o = (DocElement)map.get(new StringBuffer("gf").append(i > 0 ? String.valueOf(i) : "").toString());
            if (o != null) {
                currentRow = stat.get(i > 0 ? n1[i - 1] : 0);
                DocElement c = (DocElement)o.resolve(ses);
                c.left = 0;
                c.top = top;
                top += c.height;
                temp.children.add(c);
            }
        }
        // Once cleared, "n" reports "0" until rows are loaded again.
        cachedRows = null;
        return temp;
    }

    /**
     * 生成筛选表达式
     * @param row 行数据
     * @param upTo 分组字段截断位置
     * @return 筛选表达式
     * @throws HgException 异常
     */
    private String buildWhere(Row row, int upTo) throws HgException {
        // Builds an AND of field=quoted value for columns 0 to upTo, taking the names from the
        // row's own fields. An upTo below 0 gives an empty string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i <= upTo; i++) {
            if (i > 0) { buf.append(" AND "); }
            buf.append(row.fieldAt(i).name).append("=").append(ExprUtil.quote(
                (String)row.get(i)));
        }
        return buf.toString();
    }

    /**
     * 载入属性
     * @param attrs 属性表
     */
    public void setAttributes(HashMap attrs) {
        super.setAttributes(attrs);
        groupItems = MapValues.getString(attrs, "groupItems", groupItems);
        statItems = MapValues.getString(attrs, "statItems", statItems);
    }

    /**
     * 获取属性表
     * @return 属性表
     */
    public HashMap getAttributes() {
        HashMap attrs = super.getAttributes();
        attrs.put("groupItems", groupItems);
        attrs.put("statItems", statItems);
        // extraAttributes are added last, so they override entries with the same name.
        attrs.putAll(extraAttributes);
        return attrs;
    }

    /**
     * 获取字段值
     * @param fieldName 字段名
     * @return 字段值
     */
    public Object getFieldValue(String fieldName) {
        // Empty string when no row is current, such as before resolve runs.
        String val = "";
        if (currentRow != null) {
            val = currentRow.getString(fieldName);
        }
        return val;
    }

    /**
     * 获取特殊变量值
     * @param name 名称
     * @return 变量值
     */
    protected Object getSpecialValue(String name) {
        // "n" is the number of cached source rows and "i" is the 1-based index of the current
        // detail row.
        if (name.equals("n")) {
            if (cachedRows != null) {
                return String.valueOf(cachedRows.size());
            } else {
                return "0";
            }
        } else if (name.equals("i")) {
            return new Long(rowIndex + 1);
        } else {
            return super.getSpecialValue(name);
        }
    }

    /**
     * 对象克隆
     * @return 成员对象
     */
    public Object clone() {
        return new RollupGroup(document, getAttributes());
    }

    /**
     * 分组统计记录集
     * @param ses 数据会话对象
     * @param rowSet 待统计数据
     * @param groups 分组表达式
     * @param stats 统计表达式
     * @return 分组统计结果
     * @throws HgException 异常
     */
    public static RowSet rollupRows(Session ses, RowSet rowSet, String groups,
            String stats) throws HgException {
        // Wrapping the columns in ROLLUP makes each prefix of the group column list a grouping.
        // Each grouping is aggregated with the select list "groups,stats", so every result row has
        // the group columns first and the stats after them.
        GroupingSet groupSet = new GroupingSet(null, new StringBuffer("ROLLUP(").append(groups).append(")").toString());
        groupSet.prepare();
        RowSet result = null;

        SelectList listD = new SelectList(null, new StringBuffer(String.valueOf(groups)).append(",").append(stats).toString());
        for (int i = 0; i < groupSet.groupings.length; i++) {
            String[] g = (String[])groupSet.groupings[i];
            RowSet rs1 = FieldCopier.copyRows(ses, rowSet, g, listD, null, null, null);
            // 不在本分组中的分组列置空：只有一个值的列否则会保留该值，resolve按空值判断分组级别
            for (int r = 0; r < rs1.size(); r++) {
                // The column count comes from groupings[0], which is taken as the full column
                // list. Positions beyond a shorter grouping, or holding an empty name, are
                // blanked.
                for (int c = 0; c < ((String[])groupSet.groupings[0]).length; c++) {
                    if (c >= g.length || g[c].length() == 0) {
                        rs1.setCellValue(r, c, "");
                    }
                }
            }
            // The results of all groupings are appended to the first one. result stays null if
            // there are no groupings.
            if (i == 0) {
                result = rs1;
            } else {
                result.addAll(rs1);
            }
        }
        // Sorting by the group columns puts rows with the same group values together, which the
        // level-change checks in resolve depend on. With no group columns, the grouping order is
        // kept.
        if (groups.length() > 0) {
            OrderByClause sorter = new OrderByClause(null, groups);
            sorter.prepare();
            FieldCopier.sortRows(ses, result, sorter, false);
        }
        return result;
    }
}
