/*
 * Keeps one eagerly created, process-wide list of MessageSink listeners and hands each broadcast
 * message to them in insertion order.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.List;

public class Registry {
	private static Registry instance = new Registry();
	private List listeners = new ArrayList();

	private Registry() {

	}

	public static Registry getInstance() {
		return instance;
	}

	/**
	 * Duplicates are kept, so a sink added twice gets each message twice.
	 */
	public void addListener(MessageSink listener) {
		listeners.add(listener);
	}

	public void notifyListeners(String message) {
		for (int i = 0; i < listeners.size(); i++) {
			((MessageSink) listeners.get(i)).accept(message);
		}
	}

	public static void broadcast(String message) {
		Registry.getInstance().notifyListeners(message);
	}
}
