/*
 * Renders an XDoc into a paged Jpd document shown by this viewer, and lets the user open and save
 * documents. printToPdf sizes the Jpd from the document's paper, copies four metadata values,
 * draws each page through a DocPrinter, then closes the Jpd and hands it to this viewer. open
 * picks a file limited to the loader's supported formats, loads it and passes it to printToPdf.
 * The document field and the inherited filePath are shared: printToPdf replaces the document, and
 * save writes the one most recently passed in.
 */
package com.hg.doc;

import com.hg.docviewer.Jpd;
import com.hg.docviewer.JpdViewer;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ExtensionFileFilter;
import com.hg.util.HgException;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

/**
 * 文档查看器
 */
public class DocViewer extends JpdViewer
{
	// 文档数据对象
	private XDoc document=new XDoc();
	
	// 构造函数
	public DocViewer(JApplet applet)
	{
		super(applet);
	}
	
	// 输出PDF文档
	public void printToPdf(XDoc doc)
	{
		// The field is replaced before rendering, so a later save writes this document even if
		// drawing its pages fails.
		document=doc;
		PageSize p=document.getPaper();
		Jpd jpd=new Jpd(p.width,p.height);
		jpd.setTitle(document.getMeta("title","XDOC"));
		jpd.setAuthor(document.getMeta("author",""));
		jpd.setOrganization(document.getMeta("corporation",""));
		jpd.setDescription(document.getMeta("description",""));
		DocPrinter printer=new DocPrinter(document);
		try
		{
			// Each page draws on its own Graphics2D from addPage, disposed after printing; any
			// failure is rethrown unchecked, so setViewer is never reached for this Jpd.
			for (int i=0;i<printer.getPageCount();i++)
			{
				Graphics2D g=jpd.addPage();
				printer.print(g,null,i);
				g.dispose();
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		try
		{
			// An IOException from close is ignored, and the Jpd is still handed to the viewer.
			jpd.close();
		}
		catch (IOException ex)
		{
		}
		jpd.setViewer(this);
	}
	
	// 操作 - 打开文件
	public void open()
	{
		JFileChooser chooser=new JFileChooser(filePath);
		chooser.setDialogTitle("打开");
		chooser.setFileFilter(new ExtensionFileFilter(DocLoader2.getSupportedFormats()));
		if (chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
		{
			// The path is recorded before loading, so the next chooser starts there even if
			// loading fails.
			filePath=chooser.getSelectedFile().getPath();
			try
			{
				XDoc doc=DocLoader2.openDocument(filePath);
				printToPdf(doc);
			}
			catch (Exception ex)
			{
				ErrorHandler.showError(this,ex);
			}
		}
	}
	
	// 操作 - 保存文件
	public void save()
	{
		JFileChooser chooser=AppPaths.createFileChooser();
		chooser.setSelectedFile(new File(filePath));
		chooser.setDialogTitle("保存");
		if (chooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
		{
			filePath=chooser.getSelectedFile().getPath();
			// A name with no dot, chosen under an ExtensionFileFilter2, gets that filter's
			// toString appended, e.g. "report" becomes "report" followed by that text.
			if (chooser.getSelectedFile().getName().indexOf(".")<0 && chooser.getFileFilter() 
				instanceof com.hg.swing.ExtensionFileFilter2)
				filePath+=chooser.getFileFilter().toString();
			try
			{
				// Only HgException is caught here and reported in a dialog.
				DocLoader2.saveDocument(document,filePath);
			}
			catch (HgException ex)
			{
				ErrorHandler.showError(this,ex);
			}
		}
	}

	// 操作 - 关于
	public void about()
	{
		StringBuffer buf=new StringBuffer();
		buf.append("<html>");
		buf.append("XDOC查看器<br>");
		buf.append("版本号：6.9.7<br>");
		buf.append("网  址：<a href=\"http://www.docs.example\">");
		buf.append("http://www.docs.example</a><br>");
		buf.append("邮  箱：<a href=\"mailto:support@docs.example\">");
		buf.append("support@docs.example</a><br>");
		buf.append("EXAMPLE STUDIO 版权所有（2005~2010）");
		buf.append("</html>");
		ErrorHandler.showMessage(this,buf.toString());
	}
}
