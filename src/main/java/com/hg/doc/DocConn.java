/*
 * Wraps one JDBC connection for a document, either opened lazily from a PoolConfig or supplied
 * already open. For a PoolConfig, label is an optional driver class, value the URL, description
 * the user and extra the password. query runs SQL on a new Statement, converts the result with
 * DbSession.toRowSet, trims it to TextUtil.rowLimit and closes the statement in every case. close
 * releases the connection and clears it.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;
import com.hg.util.PoolConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 文档的命名数据连接。连接定义取自文档(PoolConfig: name名称, label驱动, value地址, description用户, extra口令)。
 * 首次使用时打开，文档运行结束时(XDoc.closeConn)关闭。
 */
public class DocConn {

	private PoolConfig config;
	private Connection connection;

	public DocConn(PoolConfig config) {
		this.config = config;
	}

	/** 包装已打开的连接(如连接池中的连接) */
	public DocConn(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() throws HgException {
		if (connection == null) {
			try {
				if (config.label != null && config.label.length() > 0) {
					// Loading the class registers drivers that need it with DriverManager; an
					// empty label relies on drivers already registered.
					Class.forName(config.label);
				}
				connection = DriverManager.getConnection(config.value, config.description, config.extra);
			} catch (Exception e) {
				throw new HgException("数据连接" + config.name + "打开失败", e);
			}
		}
		return connection;
	}

	public RowSet query(String sql) throws HgException {
		Statement st = null;
		try {
			st = getConnection().createStatement();
			ResultSet rs = st.executeQuery(sql);
			RowSet rows = DbSession.toRowSet(rs);
			// 按TextUtil.rowLimit限制最大条数(设计器取字段，_func=query的_rows)
			while (TextUtil.rowLimit > 0 && rows.size() > TextUtil.rowLimit) {
				rows.remove(rows.size() - 1);
			}
			return rows;
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
	}
}
