/*
 * Passes each message it receives as a MessageSink on to Log.info.
 */
package com.hg.util;

/**
 * 输出日志
 *
 */
class LogAdapter implements MessageSink {
   public void accept(String msg) {
      Log.info(msg);
   }
}
