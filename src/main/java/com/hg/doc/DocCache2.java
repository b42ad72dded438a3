package com.hg.doc;

public class DocCache2 {
	private static java.util.HashMap cache = new java.util.HashMap();

	/**
	 * A cached entry is used only if it is a DocConn. Otherwise a new DocConn wraps a pooled
	 * connection and is not cached. The result is null if there is no connection.
	 */
	public static DocConn loadDoc(String name) throws com.hg.util.HgException {
		if (cache.containsKey(name)) {
			if (cache.get(name) instanceof DocConn) {
				return (DocConn) cache.get(name);
			}
		}
		com.hg.util.PooledConnection conn = com.hg.util.ConnectionPoolManager
				.getInstance().getConnection(name);
		if (conn != null) {
			return new com.hg.doc.DocConn(conn);
		} else {
			return null;
		}
	}

	public static java.util.HashMap getCache() {
		return cache;
	}
}
