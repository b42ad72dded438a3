package com.hg.sql;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 目录项：目录中的一个名称，指向一个数据库对象（如 模式.表名）。
 */
public class DirectoryItem {
	public String name;
	public String forValue; // 目录项指向的对象

	public DirectoryItem(String name, String forValue) {
		this.name = name;
		this.forValue = forValue;
	}

	/**
	 * 转换为目录文件中的item元素
	 */
	public Element toXmlElement() {
		Element element = DocumentHelper.createElement("item");
		element.addAttribute("name", name);
		element.addAttribute("for", forValue);
		return element;
	}
}
