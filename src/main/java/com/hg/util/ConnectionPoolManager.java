/*
 * Keeps every named ConnectionPool in one synchronized map, inside a lazily created singleton
 * whose constructor loads pool settings and then starts itself as a background thread. Pools come
 * either from an XML "conn" table or from an XML stream, each row becoming a PoolConfig, and both
 * loaders close and drop all existing pools first. Callers fetch connections by pool name, while
 * run wakes every 60 seconds to call trimIdle on each pool.
 */
package com.hg.util;

import com.hg.appdb.XmlAttrField;
import com.hg.appdb.XmlTable;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.doc.DocCache2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 数据库连接池管理
 * 可通过自定义属性doc.conn指定连接池配置
 */
public class ConnectionPoolManager extends Thread {

	private static ConnectionPoolManager instance;
	public Map pools = Collections.synchronizedMap(new HashMap());

	public static ConnectionPoolManager getInstance() {
		// If construction throws, the error is logged and null is returned; instance stays null,
		// so the next call tries again.
		if (instance == null) {
			try {
				instance = new ConnectionPoolManager(HgConfig.getConf("sys.dbPool", "dbPool.xml"));
			} catch (HgException e) {
				Log.error(HgException.getStackTraceMsg(e));
			}
		}
		return instance;
	}

	private ConnectionPoolManager(String connfile) throws HgException {
		if (connfile != null) {
			loadPoolsFromDb(connfile);
		}
		// Pools are loaded before the thread starts, so the first trim pass already sees them.
		start();
	}

	public void closeAll() throws HgException {
		synchronized (pools) {
			for (Object p : pools.keySet()) {
				ConnectionPool pl = (ConnectionPool) pools.get(p);
				pl.closeAll();
			}
			pools.clear();
		}
	}

	public void addPool(PoolConfig config) {
		ConnectionPool pool = new ConnectionPool(config);
		pools.put(config.name, pool);
	}

	public void removePool(String name) {
		ConnectionPool p = (ConnectionPool) pools.get(name);
		if (p != null) {
			// Removing before closing means no later lookup returns a pool that is being closed.
			pools.remove(name);
			p.closeAll();
		}
	}

	public PooledConnection getConnection(String name) throws HgException {
		if (pools.containsKey(name)) {
			ConnectionPool p = (ConnectionPool) pools.get(name);
			return p.borrow();
		} else {
			// An unknown name yields null rather than an exception; a known pool at its cap throws
			// from borrow instead.
			return null;
		}
	}

	public void run() {
		while (true) {
			try {
				for (Object p : pools.keySet()) {
					ConnectionPool pool = (ConnectionPool) pools.get(p);
					pool.trimIdle();
				}
				try {
					sleep(60000);
				} catch (Exception e) {
					Log.error(HgException.getStackTraceMsg(e));
				}
			} catch (Exception e) {
				Log.error(HgException.getStackTraceMsg(e));
			}
		}
	}

	// 初始化文档库连接池（!重要）
	public static void init() {
		try {
			ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
			if (cpm == null) {
				return;
			}
			// Reloads using the doc.conn setting, replacing whatever getInstance loaded from
			// sys.dbPool.
			String confName = HgConfig.getConf("doc.conn", "dbPool.xml");
			cpm.loadPoolsFromDb(confName);
		} catch (HgException ex) {
			Log.error("初始化数据库连接池错误:"+ex.getStackTraceMsg());
		}
	}

	public void loadPoolsFromDb(String confName) throws HgException {
		closeAll();
		List fields = new ArrayList();
		fields.add(new XmlAttrField("NAME"));
		fields.add(new XmlAttrField("DRIVER"));
		fields.add(new XmlAttrField("URL"));
		fields.add(new XmlAttrField("USER"));
		fields.add(new XmlAttrField("PASSWORD"));
		fields.add(new XmlAttrField("MAXCONN"));
		fields.add(new XmlAttrField("MINCONN"));
		// Reads the conn rows from confName through seven attribute columns; MINCONN and MAXCONN
		// are read with getInt.
		XmlTable dao = new XmlTable("conn", null, confName, (ArrayList) fields);
		RowSet rs = dao.query(null, "", null);
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			PoolConfig p = new PoolConfig(r.getString("NAME"), r.getString("DRIVER"), r.getString("URL"), r
					.getString("USER"), r.getString("PASSWORD"), r.getInt("MINCONN"), r.getInt("MAXCONN"));
			addPool(p);
		}
	}

	public void loadPoolsFromXml(InputStream poolFile) throws HgException {
		closeAll();
		try {
			// 默认文档库缓存清理一次
			DocCache2.getCache().clear();
			SAXReader r = new SAXReader();
			Document doc = r.read(poolFile);
			List rows = doc.selectNodes("/data/table/row");
			Element e;
			for (int i = 0; i < rows.size(); i++) {
				e = (Element) rows.get(i);
				PoolConfig pc = new PoolConfig(e.elementText("NAME"), e.elementText("DRIVER"), e.elementText("URL"), e
						.elementText("USER"), e.elementText("PASSWORD"), ValueConverter.toIntOrZero(e
						.elementText("MINCONN")), ValueConverter.toIntOrZero(e.elementText("MAXCONN")));
				addPool(pc);
			}
		} catch (Exception ex) {
			// Errors are logged, not thrown, so pools added before the failure stay registered.
			Log.error("初始化连接池错误:" + HgException.getStackMsg(ex));
		}
	}
}
