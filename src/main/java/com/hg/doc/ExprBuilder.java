package com.hg.doc;

/**
 * 生成文档表达式文本: 元素的字段 name.field, 属性 A.name.attr, 数据集 S.name (见 ExpressionResolver).
 * wrap 为 true 时加上 {% %}, 可直接作为文字内容. context 是调用处的设计器或文档.
 */
public class ExprBuilder {

	public static String fieldExpr(Object context, String id, String field) {
		return fieldExpr(context, id, field, true);
	}

	public static String fieldExpr(Object context, String id, String field, boolean wrap) {
		// XML数据的字段是当前行结点下的相对路径(./name, ./@id, ./ 为结点本身), 按行的 $XPATH 用 xv 取值
		if (field.startsWith(".")) {
			// For example, id "r" and field "./name/" give {%xv($r||'./name')%}. Only a trailing
			// slash is removed.
			return wrap("xv($" + id + "||'" + field.replaceAll("/$", "") + "')", wrap);
		}
		// For example, id "r" and field "name" give {%r.name%}.
		return wrap(id + "." + field, wrap);
	}

	public static String propertyExpr(Object context, String id, String attr, boolean wrap) {
		return wrap("A." + id + "." + attr, wrap);
	}

	/** 循环计数等元素变量, 与属性同样读取 */
	public static String indexExpr(Object context, String id, String var, boolean wrap) {
		return propertyExpr(context, id, var, wrap);
	}

	public static String rowSetExpr(Object context, String id, boolean refresh, boolean wrap) {
		// A refresh request appends ".true", as in S.r.true.
		return wrap("S." + id + (refresh ? ".true" : ""), wrap);
	}

	private static String wrap(String expr, boolean wrap) {
		return wrap ? "{%" + expr + "%}" : expr;
	}
}
