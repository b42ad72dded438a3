/*
 * Splits a comma-separated list into SqlExpression items, ignoring commas inside parentheses or
 * single-quoted strings. prepare walks the characters once, tracking the quote state and the
 * bracket depth, and adds to items for empty input no item at all.
 */
package com.hg.sql;

import java.util.ArrayList;

/**
 * 对一个逗号分隔的字段列表进行分析，此时假定列表中的项目只是一个表达式。
 * 这个解析器创建一个由SqlExpression构成的表达式列表。
 * 假定表达式有效，不做语法分析。
 *
 */
public class ColumnListParser extends Statement2 {

	public ArrayList items = new ArrayList();
	
	public ColumnListParser(ParseContext scope, String sql){
		super(scope, sql);
	}
	
	/**
	 * 创建字段列表表达式。
	 */
	public void prepare(){
		String s = sql.trim();
		if (s.length() > 0){
			boolean inStr = false;
			boolean strEnded = false;
			// ()嵌套
			int brk = 0;
			int lastBrk = 0;
			for (int i=0;i<s.length();i++){
	    		char c = s.charAt(i);
	    		// 字符串结束标记
	    		if ((c != '\'') && strEnded){
	    			inStr = false;
	    			strEnded = false;
	    		}
	    		// 字符串开始或结束
	    		if (c == '\''){
	    			if (!inStr)
	    				inStr = true;
	    			else if (!strEnded)
	    				strEnded = true;
	    			else
	    				strEnded = false;
	    		}
	    		// ()开始
	    		else if (!inStr && c == '(')
	    			brk ++;
	    		else if (!inStr && c == ')')
	    			brk --;
	    		else if (!inStr && brk == 0 && c == ',')
	    		{
	    			// Items keep their surrounding spaces, because the substring is not trimmed.
	    			items.add(new SqlExpression(scope, s.substring(lastBrk, i)));
	    			lastBrk = i + 1;
	    	   	}
			}
			// 最后一个逗号之后的表达式
			if (lastBrk < s.length())
				items.add(new SqlExpression(scope, s.substring(lastBrk)));
		}
		prepared = true;
	}
}
