/*
 * Serves XBuilder document requests: init fixes the application home path and initializes
 * DocRequestHandler, and every GET or POST goes to a fresh handler.
 */
package com.hg.xdoc;

import com.hg.doc.DocRequestHandler;
import com.hg.util.SysManager;
import com.hg.util.FilePath;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * XBuilder服务程序。
 */
public class XDocServlet extends HttpServlet {
	public void init() throws ServletException {
		super.init();
		if (getServletContext() != null) {
			// The home path is set before DocRequestHandler.initialize; without a servlet context
			// the JVM's working directory is used.
			SysManager.homePath = FilePath.normalize(getServletContext()
					.getRealPath("/"));
		} else {
			SysManager.homePath = FilePath.normalize(System.getProperty("user.dir", ""));
		}
		DocRequestHandler.initialize();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// A new handler per request means no handler instance is shared between concurrent
		// requests.
		new DocRequestHandler().handle(req, resp);
	}
}
