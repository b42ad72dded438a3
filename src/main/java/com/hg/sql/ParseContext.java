/*
 * Runs a block of statements with its own variables, linking to the enclosing block through scope.
 * execute runs either the parsed program in expression or each statement in order, copying every
 * child's result into this block. RETURN and EXIT travel as HgException with fixed messages:
 * RETURN ends at the root block, EXIT skips exception handlers. Variable reads and writes search
 * this block first, then each enclosing one.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/**
 * 程序块(BEGIN ... END)及其变量作用域。
 * 执行时依次运行子语句(或已解析的表达式程序), 最后一条语句的结果即为块的结果(value/dataType/style)。
 * 出现错误且有EXCEPTION部分时转而执行handlers。
 */
public class ParseContext extends Statement2 {
	/**
	 * 子语句
	 */
	public ArrayList statements = new ArrayList();

	/**
	 * EXCEPTION部分的语句, 没有时为null
	 */
	public ArrayList handlers;

	/**
	 * 本块的局部变量(及调用时绑定的参数)
	 */
	public HashMap variables = new HashMap();

	/**
	 * 已解析的程序, 不为空时代替statements执行, 本块即为程序的根块(RETURN在此结束)
	 */
	public Statement2 expression;

	/**
	 * 调试时显示的标题
	 */
	public String title = "";

	/**
	 * 最近一条更新语句影响的行数
	 */
	public int rowCount = 0;

	public ParseContext(ParseContext parent) {
		super(parent, "");
	}

	/**
	 * 是否为程序的根块: 没有上级块, 或执行的是一个解析好的程序
	 */
	private boolean isRoot() {
		return scope == null || expression != null;
	}

	public void execute(Session sess) throws HgException {
		if (!prepared)
			prepare();
		waitWhilePaused(sess);
		try {
			if (expression != null) {
				expression.execute(sess);
				takeResult(expression);
			} else {
				for (int i = 0; i < statements.size(); i++) {
					Statement2 st = (Statement2) statements.get(i);
					st.execute(sess);
					takeResult(st);
				}
			}
		} catch (HgException e) {
			// RETURN: 结果已由setResult写入, 在程序的根块结束
			if ("$SYS_SQL_RETURN$".equals(e.getMessage())) {
				if (isRoot())
					return;
				throw e;
			}
			// Without handlers, or on EXIT, the error propagates; otherwise each handler runs in
			// order and the last one's result becomes the block's. An error thrown inside a
			// handler is not caught here.
			if (handlers == null || "$SYS_SQL_EXIT$".equals(e.getMessage()))
				throw e;
			for (int i = 0; i < handlers.size(); i++) {
				Statement2 st = (Statement2) handlers.get(i);
				st.execute(sess);
				takeResult(st);
			}
		}
	}

	private void takeResult(Statement2 st) {
		this.value = st.value;
		this.dataType = st.dataType;
		this.style = st.style;
		// A nested block passes up its own row count; any other child sets it only when its result
		// is BIGINT, e.g. value 3 gives rowCount 3.
		if (st instanceof ParseContext)
			this.rowCount = ((ParseContext) st).rowCount;
		else if (st.dataType == Types.BIGINT)
			this.rowCount = ValueConverter.toIntOrZero(st.value);
	}

	/**
	 * 设置程序的返回值(RETURN), 写入本块及其上级块直到程序的根块
	 */
	public void setResult(Object value, int dataType, int style) {
		// Example: a block nested twice inside a root writes the value into all three contexts and
		// stops at the root, so enclosing programs keep their own results.
		ParseContext ctx = this;
		while (ctx != null) {
			ctx.value = value;
			ctx.dataType = dataType;
			ctx.style = style;
			if (ctx.isRoot())
				break;
			ctx = ctx.scope;
		}
	}

	/**
	 * 取变量值, 本块没有时依次向上级块查找
	 * @param name 变量名
	 * @return 变量值, 未定义时为null
	 */
	public Object getVar(String name) {
		ParseContext ctx = this;
		while (ctx != null) {
			// containsKey rather than a null check lets a variable defined here with a null value
			// hide one of the same name further out.
			if (ctx.variables.containsKey(name))
				return ctx.variables.get(name);
			ctx = ctx.scope;
		}
		return null;
	}

	/**
	 * 给已定义的变量赋值(在定义它的最近一层块中)
	 * @return 变量已定义时为true
	 */
	public boolean setExisting(String name, Object val) {
		ParseContext ctx = this;
		while (ctx != null) {
			if (ctx.variables.containsKey(name)) {
				ctx.variables.put(name, val);
				return true;
			}
			ctx = ctx.scope;
		}
		return false;
	}

	/**
	 * 清除本块的局部变量, 每次进入循环时调用
	 */
	public void initVariables(Session sess) {
		variables.clear();
	}

	public ArrayList getChildren(Session sess) throws HgException {
		ArrayList list = new ArrayList();
		if (expression != null)
			list.add(expression);
		list.addAll(statements);
		if (handlers != null)
			list.addAll(handlers);
		return list;
	}
}
