/*
 * Paint extension that runs its script with g bound to the Graphics and ele bound to itself. An
 * empty script draws nothing, and an HgException result is rethrown as IllegalStateException with
 * its message.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.ScriptEvaluator;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics;
import java.util.HashMap;

/**
 * 脚本扩展元素：扩展元素定义(extele.xml)中的script为绘制脚本(BeanShell)，
 * 绘制时以变量g(绘图上下文)和ele(本元素，可取宽、高、颜色和属性)执行。
 */
public class EleScript extends ExtEle {

	private String script;

	public EleScript(String script) {
		this.script = script == null ? "" : script;
	}

	public void paint(Graphics g) {
		if (script.length() == 0) {
			return;
		}
		HashMap vars = new HashMap();
		vars.put("g", g);
		vars.put("ele", this);
		Object r = ScriptEvaluator.evalScript(script, vars);
		if (r instanceof HgException) {
			throw new IllegalStateException(((HgException) r).getMessage());
		}
	}
}
