/*
 * Base class for SQL functions. eval evaluates the argument expressions against the session, binds
 * their values to the declared parameter names, and calls calculate, which subclasses override and
 * which sets resDataType. For a scalar call, calculate runs once and result holds its value.
 * Otherwise calculate runs once per row of data, and result is a TypedStorage holding one value
 * per row. minParam and maxParam hold the limits on the argument count and are -1 when unset.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.sql.ParseContext;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.data.TypedStorage;

import java.util.ArrayList;
import java.util.HashMap;

public class Function {

    public ParseContext blkExp;
    /** 函数名字 */
    public String name;
    public ArrayList params = new ArrayList();
    /**
     * Holds the output of eval: either a single value or, in the per-row case, a TypedStorage.
     */
    public Object result;
    public ArrayList defParams = new ArrayList();//参数声明成员
    public int dataStyle = 1;
    public Object data;
    public int resDataStyle = 3;
    public int resDataType;//返回值数据类型
    public int minParam = -1;//最小参数个数
    public int maxParam = -1;//最大参数个数
    /**
     * Index of the data row being calculated in the per-row case, set before each call to
     * calculate.
     */
    protected int rowIndex;
    public Session conn;

    public Function() {
    }

    public Function(ArrayList params) {
        this.params = params;
    }

    public void eval(Session conn) throws HgException {
        this.conn = conn;
        // Data style 2 makes the result per-row, unless an argument turns out to be scalar below.
        if (dataStyle == 2) {
            resDataStyle = 4;
        }
        //计算每个参数表达式，参数表达式对应有每个对应参数的类型声明
        for (int i = 0; i < params.size(); i++) {
            SqlExpression parm = (SqlExpression) params.get(i);
            parm.data = data;
            parm.dataStyle = dataStyle;
            if (i < defParams.size()) {
                // An argument declared with type 9001 is prepared and run on its own as a data
                // source.
                if (((FuncParam) defParams.get(i)).type == 9001) {
                    //是数据类型就把其当成来源独立解析运行
                    parm.prepare();
                    parm.dataType = 9001;
                    // For kind 7, the value of the left child stands in for the whole expression.
                    if (parm.kind == 7) {
                        //这类表达式改由其左子表达式计算并取其结果
                        parm.left.execute(conn);
                        parm.value = parm.left.value;
                    } else {
                        parm.execute(conn);
                    }
                } else {
                    parm.execute(conn);
                }
            } else {
                parm.execute(conn);
            }
            // If any argument has the scalar style, the whole call becomes scalar.
            if (parm.style == 3) {
                resDataStyle = 3;
            }
        }
        //行集函数，再把参数表达式折叠一下
        if (dataStyle == 2 && resDataStyle == 3) {
            for (int i = 0; i < params.size(); i++) {
                SqlExpression parm = (SqlExpression) params.get(i);
                if (parm.style == 4) {
                    parm.collapseRows();
                }
            }
        }
        //把参数声明名与计算结果映射存入
        HashMap cellValues = new HashMap();
        //返回立即值结果
        if (resDataStyle == 3) {
            for (int i = 0; i < params.size(); i++) {
                SqlExpression parm = (SqlExpression) params.get(i);
                if (i < defParams.size()) {
                    cellValues.put(((FuncParam) defParams.get(i)).name, parm.value);
                } else {
                    // Arguments beyond the declared list are named F plus their zero-based
                    // position. For example, with two declared parameters the third argument is
                    // F2.
                    cellValues.put(new StringBuffer().append("F").append(i).toString(), parm.value);

                }
            }
            result = calculate(cellValues);
        } else {
            //返回数据集结果，计算行数为数据行数
            int l = ((RowSet) data).size();
            if (l > 0) {
                TypedStorage resultObj = null;
                for (int i = 0; i < l; i++) {
                    cellValues.clear();
                    for (int j = 0; j < params.size(); j++) {
                        // In the per-row case, each argument value is a TypedStorage read at row
                        // i.
                        TypedStorage vs = (TypedStorage) ((SqlExpression) params.get(j)).value;
                        if (j < defParams.size()) {
                            cellValues.put(((FuncParam) defParams.get(j)).name, vs.getObj(i));
                        } else {
                            cellValues.put(new StringBuffer().append("F").append(j).toString(), vs.getObj(i));
                        }
                    }
                    rowIndex = i;
                    Object o = calculate(cellValues);
                    // The storage is created after the first call to calculate because subclasses
                    // set resDataType inside it.
                    if (i == 0) {
                        resultObj = new TypedStorage(resDataType);
                    }
                    resultObj.addObj(i, o);
                }
                result = resultObj;
            } else {
                // When there are no data rows, result is an empty TypedStorage and calculate is
                // never called.
                result = new TypedStorage();
            }
        }
    }

    //实际的计算过程,由派生类写
    protected Object calculate(HashMap cellValues) throws HgException {
        return null;
    }
}
