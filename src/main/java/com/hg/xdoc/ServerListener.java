package com.hg.xdoc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务监听接口，由设置doc.serverListener给出实现类名，每个请求创建一个实例
 */
public interface ServerListener {
	/**
	 * 请求处理前执行
	 */
	public void before(HttpServletRequest req, HttpServletResponse resp) throws Exception;

	/**
	 * 请求处理出错时执行
	 */
	public void onException(Exception e);

	/**
	 * 请求处理后执行
	 */
	public void after();
}
