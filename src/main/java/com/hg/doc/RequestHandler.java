/*
 * Contract for an object that takes raw data or HTML, serves an HTTP request, and offers attribute
 * lookups with caller-supplied defaults. It can also be loaded, saved, reset, and read back as
 * content, text or a map. All behaviour is left to implementations.
 */
package com.hg.doc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: 请求处理器</p>
 */
public interface RequestHandler {
  public void setData(byte[] data);
  public void handle(HttpServletRequest request, HttpServletResponse response);
  public String getString(String statement);
  public String getStringOr(String attributeName, String defaultValue);
  public int getIntOr(String attributeName, int defaultValue);
  public double getDoubleOr(String attributeName, double defaultValue);
  public HashMap toMap();
  public String getKind();
  public String getLabel();
  public void load(String html) throws Exception;
  public void save() throws Exception;
  public String getContent();
  public void reset();
  public String getText();
}
