/*
 * Runs BeanShell scripts in a fresh Interpreter per call, so variables never carry over between
 * calls.
 */
package com.hg.util;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

public class ScriptEvaluator {

	public static Object evalScript(String script) {
		return evalScript(script, null);
	}

	/**
	 * 解析返回脚本语言执行结果
	 * @param script 脚本语言符合java语法功能
	 * @param vars 传入的脚本变量，Map的key为变量名,value变量值
	 * @return 脚本执行的返回值，出错时返回HgException
	 */
	public static Object evalScript(String script, Map vars) {
		Interpreter interpreter = new Interpreter();
		try {
			// 传入参数
			if (vars != null) {
				Iterator iter = vars.keySet().iterator();
				while (iter.hasNext()) {
					Object name = iter.next();
					// Each map key becomes a script variable name through toString.
					interpreter.set(name.toString(), vars.get(name));
				}
			}
			return interpreter.eval(script);
		} catch (EvalError e) {
			// Errors are returned, not thrown, so callers must check whether the result is an
			// HgException.
			return new HgException("BSH脚本支持错误:" + script, e);
		}
	}
}
