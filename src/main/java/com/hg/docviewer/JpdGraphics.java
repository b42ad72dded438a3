package com.hg.docviewer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把一个或多个文档写入同一个 .jpd (zip) 包, 文档依次编号 0, 1, ...;
 * 可附带查看器, 成为可直接运行的 jar.
 */
public class JpdGraphics {
	private ZipOutputStream zos;
	private ArrayList documents = new ArrayList();
	private int viewerType = JpdViewer.TYPE_DOC;
	private boolean withViewer = false;

	public JpdGraphics(OutputStream out) {
		zos = new ZipOutputStream(out);
	}

	public Jpd addJpd(int pageWidth, int pageHeight) {
		Jpd jpd = new Jpd(zos, String.valueOf(documents.size()), pageWidth, pageHeight);
		documents.add(jpd);
		return jpd;
	}

	/**
	 * 查看方式: 0 文档, 1 幻灯片, 2 图片.
	 */
	public void setViewerType(int type) {
		viewerType = type;
	}

	public void setWithViewer(boolean b) {
		withViewer = b;
	}

	/**
	 * 写完各文档的信息条目和查看器设置 (com/hg/jpd/viewer.cfg), 结束 zip; 不关闭外部输出流.
	 */
	public void close() throws IOException {
		for (int i = 0; i < documents.size(); i++) {
			((Jpd) documents.get(i)).close();
		}
		zos.putNextEntry(new ZipEntry("com/hg/jpd/viewer.cfg"));
		DataOutputStream out = new DataOutputStream(zos);
		out.writeInt(viewerType);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeBoolean(viewerType != JpdViewer.TYPE_IMG);
		out.writeBoolean(viewerType != JpdViewer.TYPE_IMG);
		out.flush();
		if (withViewer) {
			JpdDocument.addJarEntries(zos);
		}
		zos.finish();
		zos.flush();
	}
}
