/*
 * Runs the database server as one shared instance: main gets it through getInstance, calls init to
 * set the default port and the manager, lets the parsed command-line options override the port or
 * turn on security, and then starts it on the chosen port.
 */
package com.hg.appdb;

import com.hg.sql.Server;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ValueConverter;

import java.util.Map;
import java.util.Set;

public class AppDbServer extends Server {

	private static AppDbServer instance;

	private AppDbServer() throws HgException { }

	/**
	 * 初始化服务端口和管理器
	 * @throws HgException
	 */
	public void init() throws HgException {
		// init must run before getPort in main, because the port read there is the default that
		// the options can replace.
		port = 1980;
		dbContext = AppDbManager.getInstance();
	}

	/**
	 * 服务启动例程
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Server agent = getInstance();
			agent.init();

			Map options = Base64Codec.parseOptions(args);
			int port = agent.getPort();

			for (String key : (Set<String>)options.keySet()) {
				if(key.equals("port")) {
					// The current port is passed as the fallback value for the conversion.
					port = ValueConverter.toInt(options.get(key), port);
				} else if(key.equals("security")) {
					// Only the presence of the security key matters; its value is never read.
					agent.setSecurity(true);
				}
			}
			agent.start(port);
		} catch (HgException e) {
			Log.error(e.getStackTraceMsg());
		}
	}

	public static AppDbServer getInstance() throws HgException {
		// Created on the first call and returned unchanged on every later call.
		if(instance == null) {
			instance = new AppDbServer();
		}
		return instance;
	}

}
