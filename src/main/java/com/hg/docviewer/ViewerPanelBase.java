/*
 * Holds the viewer-independent logic of a document panel: title and toolbar state, plus the
 * handling of action links from the document. handleLink checks the document and passes the link
 * string to dispatchLink. dispatchLink reads a "command[ charset]$target" form, a mailto: address
 * or an http: URL, and from it loads XML into the document, writes the document's XML out, or
 * sends its fields as a GET or POST request. Any exception raised on the way is reported through
 * the viewer.
 */
package com.hg.docviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class ViewerPanelBase {
	protected JpdViewer viewer;
	protected ArrayList entries;
	private JFrame frame;
	protected JpdDocument document;
    protected JMenuItem toolBarItem = new JCheckBoxMenuItem(Resource.getString("ToolBar"));
    protected JMenuItem navigationItem = new JCheckBoxMenuItem(Resource.getString("Navigation"));

	protected JToolBar toolBar;
	
	public ViewerPanelBase(JpdViewer viewerIn, ArrayList entriesIn) {
		super();
		this.viewer=viewerIn;
        this.entries=entriesIn;
	}
	
	public JComponent createPanel() {
		return new JPanel();
	}
	
	public void setFrame(JFrame frame) {
		this.frame = frame;
		frame.setTitle(document.title);
	}
	
	public String getTitle() {
		return document.title;
	}

	public void onPageChange(int oldPage, int pageIndex, int next) {
		//do nothing.
	}

	public Point2D getDefaultPosition() {
		return new Point2D.Double(1, 1);
	}

	public void setDocument(JpdDocument object) {
		
		this.document = object;
		
		JComponent c = createPanel();
		c.requestFocus();
		
		if(frame != null) {
			frame.setTitle(document.title);
		}
	}
	
	public JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
		}
		return toolBar;
	}

    public boolean isNavigationVisible() {
        return navigationItem.isSelected();
    }

    public boolean isToolBarVisible() {
        return toolBarItem.isSelected();
    }
	    
    public void setToolBarVisible(boolean enable) {
        toolBarItem.setSelected(enable);
    }

    public void setNavigationVisible(boolean enable) {
        navigationItem.setSelected(enable);
    }
	
    /**
     * On cancel, the current directory is stored in viewer.filePath so the next dialog opens
     * there, and null is returned, which makes callers abort the action.
     */
    private String chooseFile(boolean enableSave) {
		
        JFileChooser f = new JFileChooser();
        f.setSelectedFile(new File(viewer.filePath));
        int answer;
        if (enableSave) {
            answer = f.showSaveDialog(viewer);
        }
        else {
            answer = f.showOpenDialog(viewer);
        }
        if (answer == JFileChooser.APPROVE_OPTION) {
            viewer.filePath = f.getSelectedFile().getPath();
            return viewer.filePath;
        }
        viewer.filePath = f.getCurrentDirectory().getPath();
        return null;
    }
    
    private String askUrl() {
        String file;
        file = JOptionPane.showInputDialog(viewer, "URL");
        return file;
    }
	
    public void handleLink(String path) {
    	
		// Links are acted on only when the document validates; any failure during dispatch goes to
		// the viewer's error display.
		if (document.validate()) {
			try {
				dispatchLink(path);
			}
			catch (Exception e) {
				this.viewer.showError(e);
			}
		}
	}

	private void dispatchLink(String path) throws Exception {
		
		String file;
		String charset = null;

		// An empty link means saving the document's XML to a file the user picks.
		if(path.length()==0) {
			path = "xmlfile$";
		}
		
		// A '$' at position 0 does not count as the command form. For "xmlfile UTF-16$out.xml" the
		// command is xmlfile, the charset is UTF-16 and the target is out.xml; an empty target
		// makes the user pick a file or enter a URL.
		if(path.indexOf("$")>0) {
			String[] parts = path.substring(0, path.indexOf("$")).split(" ");
			if(parts.length>1) {
				charset = parts[1];
			}
			file = path.substring(path.indexOf("$")+1);
			
			if(parts[0].equals("openfile")) {
				if(file.length() == 0) {
					file = chooseFile(false);
					if(file == null) {
						return;
					}
				}
				loadFile(file);
			}
			else if(parts[0].equals("openurl")) {
				if(file.length() == 0) {
					file = askUrl();
					if(file == null) {
						return;
					}
				}				
				loadFile(file);
			}
			else if(parts[0].equals("xmlfile")) {
				if(file.length() == 0) {
					file = chooseFile(true);
					if(file == null) {
						return;
					}
				}
				saveFile(file, charset);
			}
			else if(parts[0].equals("xmlurl")) {
				if(file.length() == 0) {
					file = askUrl();
					if(file == null) {
						return;
					}
				}				
				saveFile(file, charset);
			}
			else if(parts[0].equals("get")) {
				sendRequest(file, charset, true);
			}
			else if(parts[0].equals("post")) {
				sendRequest(file, charset, false);
			}
		}
		else if(path.startsWith("mailto:")) {
			// A bare "mailto:" has length 7 and makes the user enter the address first.
			if(path.length() == 7) {
				String address;
				address = JOptionPane.showInputDialog(viewer, Resource.getString("Mail"));
				if(address == null) {
					return;
				}
				path = new StringBuffer("mailto:").append(address).toString();
			}
			StringBuffer mailto = new StringBuffer(path);
			// The document title becomes the subject unless the link already has one, and the
			// document's XML is always attached as the body.
			if(path.indexOf("subject=")<0) {
				mailto.append("?subject=").append(JpdDocument.urlEncode(document.title, charset));
			}
			mailto.append("&body=").append(JpdDocument.urlEncode(document.toXml(charset), charset));
			
			viewer.go(mailto.toString());
		}
		else if(path.startsWith("http:")) {
			sendRequest(path, charset, true);
		}
	}
	
	private void sendRequest(String url, String encoding, boolean urlEncoded) throws Exception {
		
		// A target of length 5 is a bare "http:", so the user is asked for the full URL.
		if(url.length()==5) {
			url = JOptionPane.showInputDialog(viewer, "URL");
			if(url == null) {
				return;
			}
		}
		if(encoding == null) {
			encoding = System.getProperty("file.encoding","utf-8");
		}
		
		if(urlEncoded) {
			StringBuffer get = new StringBuffer(url);
			if(url.indexOf("?")<0) {
				get.append("?");
			}
			else if(!url.endsWith("?") && !url.endsWith("&")) {
				get.append("&");
			}
			get.append(document.toQueryString(encoding));
			
 			viewer.go(get.toString());
		}
		else {
			// HTTP POST with a parameter in an URL-encoded form 
			HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
			
			// Output must be enabled before connecting so the query string can be written as the
			// request body, encoded in the chosen charset.
			http.setDoOutput(true);
			
			http.connect();

			OutputStream body = http.getOutputStream();
			body.write(document.toQueryString(encoding).getBytes(encoding));
			body.close();
			// Reading the response code completes the request before the connection is closed.
			http.getResponseCode();
			
			http.disconnect();
		}
	}
	
	private void loadFile(String file) throws Exception {
		InputStream is = null;
		// A target whose parent is an existing directory is read as a local file; anything else is
		// opened as a URL.
		File parent = new File(file).getAbsoluteFile().getParentFile();
		if (parent != null && parent.isDirectory()) {
			is = new FileInputStream(file);
		}
		else {
			URL url = new URL(file);
			URLConnection c = url.openConnection();
			is = c.getInputStream();
		}

		document.loadXml(is);
	}

	private void saveFile(String file, String charset) throws Exception {
		if (charset == null) {
			charset = "UTF-8";
		}
		OutputStream os = null;
		URLConnection c = null;
		// Like loadFile, a target whose parent is an existing directory is written as a local
		// file; otherwise the XML is written to a URL connection with output enabled.
		File parent = new File(file).getAbsoluteFile().getParentFile();
		if (parent != null && parent.isDirectory()) {
			os = new FileOutputStream(file);
		}
		else {
			URL url = new URL(file);
			c = url.openConnection();
			c.setDoOutput(true);
			os = c.getOutputStream();
		}

		document.writeXml(charset, os);
		os.close();
		// Reading the response code completes the request on an http connection.
		if (c instanceof HttpURLConnection) {
			((HttpURLConnection)c).getResponseCode();
		}
	}
	
	/**
	 * Draws the scaled, offset shape twice: half-transparent white shifted one pixel right and
	 * down, then half-transparent black one pixel back, so the outline stands out on light and
	 * dark backgrounds.
	 */
	public static void drawOutlined(Graphics2D g, Shape s, Point absPos, double scaleX, double scaleY) {

		g.setColor(new Color(0xff,0xff,0xff,128));
		// The stroke width follows the horizontal scale; at scaleX 2 it is 10 pixels.
		g.setStroke(new BasicStroke((float)(5*scaleX), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		AffineTransform scaleTransform = new AffineTransform();
		scaleTransform.scale(scaleX, scaleY);
		Shape sr = scaleTransform.createTransformedShape(s);
		
		AffineTransform transform = new AffineTransform();
		transform.translate(absPos.x +1, absPos.y +1);
		
		sr = transform.createTransformedShape(sr);
		
		g.draw(sr);
		
		AffineTransform transformOutline = new AffineTransform();
		transformOutline.translate(-1,-1);
		
		g.setColor(new Color(0x00,0x00,0x00,128));
		
		sr = transformOutline.createTransformedShape(sr);
		
		g.draw(sr);
		
		// Only the stroke is reset afterwards; the graphics keeps the last black colour.
		g.setStroke(new BasicStroke());
	}	
}
