/*
 * Applet entry point that applies a look and feel, creates a JpdViewer and drives it from applet
 * parameters. It opens url and then dataUrl, picks the view type and finally runs an onload
 * script.
 */
package com.hg.docviewer;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.UIManager;

public class JpdApplet extends JApplet{
	public JpdViewer viewer;
	
	public void init(){
		String s = getParameter("lookAndFeel");
		if (s != null && s.length() > 0){
			// "system" and "cross" are aliases; any other value is treated as a class name, and a
			// failure to set it is ignored.
			if (s.equalsIgnoreCase("system")){
				s = UIManager.getSystemLookAndFeelClassName();
			}else if (s.equalsIgnoreCase("cross")){
				s = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			try{
				UIManager.setLookAndFeel(s);
			}catch(Exception ex){}
		}
		viewer = new JpdViewer(this);
		s = getParameter("url");
		if (s != null && s.length() > 0){
			viewer.open(s);
			// dataUrl is read only when url was given.
			s = getParameter("dataUrl");
			if (s != null && s.length() > 0){
				viewer.readXmlData(s);
			}
		}
		s = getParameter("viewType");
		if (s != null && s.length() > 0){
			// 0 document, 1 slide, 2 image
			if (s.equalsIgnoreCase("doc")){
				viewer.setType(0);
			}else if (s.equalsIgnoreCase("slide")){
				viewer.setType(1);
			}else if (s.equalsIgnoreCase("img")){
				viewer.setType(2);
			}
		}
		getContentPane().add(viewer);
		s = getParameter("onload");
		if (s != null && s.length() > 0){
			try{
				// The script runs inside try/catch in a javascript: URL; a failure to show that
				// URL is reported through showError.
				getAppletContext().showDocument(new URL("javascript:try{"+s+"}catch(err){}"));
			}catch(Throwable ex){
				viewer.showError(ex);
			}
		}
	}
}
