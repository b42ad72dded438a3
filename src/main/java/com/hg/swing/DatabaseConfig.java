/*
 * Holds one set of database connection settings and loads the full list of them from an XML
 * resource stored with the Resource class.
 */
package com.hg.swing;

import com.hg.util.FilePath;
import com.hg.util.XmlUtil;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * 数据库连接信息
 * </p>
 * 
 * 
 */
public class DatabaseConfig {
	/**
	 * Plain public fields filled straight from the XML; each is null when its child element is
	 * missing from the row.
	 */
	public String name, driver, url, user, password, dbSchema, loadType;

	/**
	 * Shows only the name, e.g. when the object is placed in a list or combo box.
	 */
	public String toString() {
		return name;
	}

	public static DatabaseConfig[] loadAll() {
		DatabaseConfig[] configs = new DatabaseConfig[0];
		try {
			// 读取 xml
			SAXReader xmlReader = XmlUtil.createSAXReader();
			Document doc = xmlReader.read(new FilePath(
					"class://com.hg.swing.Resource/image/jdbc.xml").openStream());

			// Each /data/table/row element becomes one config, read from its NAME, DRIVER, URL,
			// USER, PASSWORD, DBSCHEMA and LOADTYPE children.
			List nodes = doc.selectNodes("/data/table/row");

			configs = new DatabaseConfig[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				Element node = (Element) nodes.get(i);
				DatabaseConfig config = new DatabaseConfig();
				config.name = node.elementText("NAME");
				config.driver = node.elementText("DRIVER");
				config.url = node.elementText("URL");
				config.user = node.elementText("USER");
				config.password = node.elementText("PASSWORD");
				config.dbSchema = node.elementText("DBSCHEMA");
				config.loadType = node.elementText("LOADTYPE");
				configs[i] = config;
			}
		} catch (Exception e) {
			// On any failure the method returns what it has: an empty array if reading failed, or
			// an array with null slots past the row that failed.
			return configs;
		}
		return configs;
	}
}
