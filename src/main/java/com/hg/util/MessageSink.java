/*
 * Declares a callback that receives one text message per call.
 */
package com.hg.util;

public interface MessageSink {
	public void accept(String message);
}
