/*
 * Holds one configuration's JDBC connections, opening new ones up to a cap and closing surplus
 * ones on demand. Every method that touches the list locks it first. The isFree() flag marks each
 * connection: borrow reuses one whose flag is false and sets it true, and trimIdle closes only
 * those whose flag is false.
 */
package com.hg.util;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionPool extends PoolConfig {
	public PoolConfig config;
	public List connections = Collections.synchronizedList(new ArrayList());

	public ConnectionPool(PoolConfig config) {
		this.config = config;
	}

	public String getName() {
		return this.config.name;
	}

	/**
	 * A close failure is logged and the loop goes on, so the list is still cleared.
	 */
	public void closeAll() {
		synchronized (connections) {
			for (int i = 0; i < this.connections.size(); i++) {
				PooledConnection p = (PooledConnection) this.connections.get(i);
				try {
					p.getRawConnection().close();
				} catch (SQLException e) {
					Log.error(e.getMessage());
				}
			}
			this.connections.clear();
		}
	}

	public PooledConnection borrow() throws HgException {
		synchronized (connections) {
			for (int i = 0; i < this.connections.size(); i++) {
				PooledConnection p = (PooledConnection) this.connections.get(i);
				if (!p.isFree()) {
					p.setFree(true);
					return p;
				}
			}
			// A positive height caps the total, e.g. height 5 with 5 open throws; zero or less
			// means no cap.
			if ((this.config.height > 0) && (this.connections.size() + 1 > this.config.height)) {
				throw new HgException("连接池" + this.config.name + "超出最大连接" + this.config.height);
			}
			try {
				// Loads the driver class named by label before asking DriverManager; any failure
				// comes back as HgException.
				Class.forName(this.config.label);
				PooledConnection p = new PooledConnection(DriverManager.getConnection(this.config.value, this.config.description,
						this.config.extra));
				this.connections.add(p);
				return p;
			} catch (Exception e) {
				throw new HgException(e);
			}
		}
	}

	public void trimIdle() {
		synchronized (connections) {
			if (this.connections.size() > this.config.width) {
				// 总连接数需要缩减的数量
				int total = this.connections.size() - this.config.width;
				for (int i = 0; i < this.connections.size(); i++) {
					PooledConnection p = (PooledConnection) this.connections.get(i);
					if (p.isFree())
						continue;

					// 关闭空闲连接
					try {
						p.getRawConnection().close();
					} catch (Exception e) {
						Log.error(e.getMessage());
					}
					// Stepping i back keeps the element that shifts into this slot from being
					// skipped.
					this.connections.remove(i--);
					if (--total == 0) {
						break;
					}
				}
			}
		}
	}

	protected void finalize() throws Throwable {
		closeAll();
	}

}
