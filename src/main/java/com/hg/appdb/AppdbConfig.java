/*
 * Reads the data source list from an XML file named by the db.conf setting, with appdb.xml as the
 * default, taking each APPDB entry's NAME and URL attributes and turning the rows into
 * DataSourceInfo objects.
 */
package com.hg.appdb;

import com.hg.sql.ConfigReader;
import com.hg.util.HgConfig;
import com.hg.util.HgException;

import java.util.ArrayList;

public class AppdbConfig extends ConfigReader {
	public AppdbConfig() {
		XmlTable xml = new XmlTable("APPDB", null);
		xml.fileName = HgConfig.getConf("db.conf", "appdb.xml");
		xml.columns.add(new XmlAttrField("NAME"));
		xml.columns.add(new XmlAttrField("URL"));
		this.config = xml;
	}

	@Override
	public ArrayList readConf() throws HgException {
		return DataSourceInfo.fromRowSet(this.config.query(null, "", null));
	}

}
