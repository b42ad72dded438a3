/*
 * Hosts one or more paged documents in a Swing component and switches between a document view and
 * a slide view, with an optional toolbar and navigation tree. The constructor binds keyboard
 * shortcuts, loads every numbered document folder found on the classpath, builds the layout,
 * applies the binary viewer.cfg settings and shows the first document. The documents list is
 * shared with the views and the navigator; opening an archive refills it, and setDocument narrows
 * it to the one shown document. Any change of view type, toolbar or navigator visibility goes
 * through rebuildLayout, while printing, saving, links and form values are passed on to the
 * current JpdDocument.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class JpdViewer extends JComponent implements WindowListener, HyperlinkListener {
    /**
     * The same list object is handed to NavigationPanel, DocumentPanel and ViewerPanel when they
     * are created, so clearing or refilling it here changes the list those constructors received.
     */
    private java.util.ArrayList documents;
    /**
     * After setType this is only TYPE_DOC or TYPE_SLIDE, because TYPE_IMG is turned into
     * TYPE_SLIDE with both slide options cleared.
     */
    private int viewType = TYPE_DOC;
    private NavigationPanel navigator;
    protected JpdDocument document;
    private DocumentPanel docView;
    private ViewerPanel slideView;
    /**
     * slideAutoFit is passed to setAnimateEnabled and slideCentered to setAspectRatioKept by
     * applySlideOptions; both come from viewer.cfg or are cleared by TYPE_IMG.
     */
    private boolean slideAutoFit = true, slideCentered = true;
    protected JApplet applet;
    public static final int TYPE_DOC = 0, TYPE_SLIDE = 1, TYPE_IMG = 2;
    protected String filePath = "";
    protected JFrame frame;
    
    /**
     * Rebuilds all children from the current view's flags: the toolbar goes north, and the view
     * panel goes in the centre, either alone or to the right of the navigator in a split pane
     * whose divider starts at 230 pixels.
     */
    protected void rebuildLayout(){
    	removeAll();
    	if (getView().isToolBarVisible()) add(getView().getToolBar(), BorderLayout.NORTH);
    	if (getView().isNavigationVisible()){
    		JSplitPane splitPane = new JSplitPane();
    		splitPane.setLeftComponent(getNavigator());
    		splitPane.setRightComponent(getView().createPanel());
    		splitPane.setDividerLocation(230);
    		splitPane.setOneTouchExpandable(true);
    		add(splitPane, BorderLayout.CENTER);
    	}else
    		add(getView().createPanel(), BorderLayout.CENTER);
    	// Hiding and showing the component again makes Swing lay out and repaint the children that
    	// were just replaced.
    	this.setVisible(false);
    	this.setVisible(true);
    	if (viewType == TYPE_SLIDE) getView().createPanel().requestFocus();
    	else docView.pageView.requestFocus();
    }
    
    /**
     * Creates the navigator on first use and passes it the current document only when it holds a
     * different one, so repeated calls don't reset its selection.
     */
    private NavigationPanel getNavigator() {
    	if (navigator == null){
    		navigator = new NavigationPanel(documents, this);
    		if (document != null)
    			navigator.setDocument(document);
    	}
        if (document != null && !document.equals(navigator.getDocument()))
        	navigator.setDocument(document);
    	return navigator;
    }
    
    /**
     * Creates the panel for the current type on first use; any type other than TYPE_SLIDE gets the
     * document panel, and the slide panel receives the stored slide options once, when it is
     * created.
     */
    protected ViewerPanelBase getView() {
    	if (viewType == TYPE_SLIDE) {
            if (slideView == null) {
            	slideView = new ViewerPanel(this, documents);
            	applySlideOptions();
            }
            return slideView;
        }else {
        	if (docView == null)
        		docView = new DocumentPanel(this,documents);
            return docView;
        }
    }
    
    protected String getViewName(){
    	return getView().getTitle();
    }
    
    /**
     * Narrows the shared list to the single given document before updating the view; the navigator
     * is updated here only while it is shown, and getNavigator resyncs it later.
     */
    protected void setDocument(JpdDocument doc){
    	document = doc;
    	documents.clear();
    	documents.add(document);
    	this.getView().setDocument(document);
    	if (this.getView().isNavigationVisible()) this.getNavigator().setDocument(document);
    }
    
    public JpdViewer() {
    	this(null);
    }
    
    public JpdViewer(JApplet applet){
    	// command ids, bound one by one to the shortcut keys below
    	int [] commands = new int[]{15,12,13,
    			14,24,22
    			,16,3};
    	// Shortcuts pair with commands by index (F1 to F4, F11, Ctrl+O, Ctrl+S, Ctrl+P); the loop
    	// runs over commands.length, so both arrays must stay the same length.
    	KeyStroke shortcuts[] = new KeyStroke[]{KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_F2, 0)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_F3, 0)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_F4, 0)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_F11, 0)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_O, KeyEvent.CTRL_MASK)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_S, KeyEvent.CTRL_MASK)
    			,KeyStroke.getKeyStroke (KeyEvent.VK_P, KeyEvent.CTRL_MASK)};
    
    	ActionMap am=this.getActionMap();
    	// WHEN_IN_FOCUSED_WINDOW lets the keys work while any component in the window has focus,
    	// not only this one.
    	InputMap im = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);
    	for (int i=0;i<commands.length;i++){
	       	// The Integer command id is the key that links the input map entry to its
	       	// CommandListener in the action map.
	       	am.put(new Integer(commands[i]), new CommandListener(this,commands[i]));
	       	im.put(shortcuts[i], new Integer(commands[i]));
    	}    	
    	this.applet = applet;
    	documents = new ArrayList();
    	int docIndex = 0;
    	// load every bundled document that has an <index>/info resource
    	while(true){
            // Scanning stops at the first missing index, so folders must be numbered without gaps
            // from 0; with folders 0, 1 and 3 only 0 and 1 are loaded.
            if (Resource.class.getResource("/com/hg/jpd/" + docIndex + "/info") != null){
            	documents.add(new JpdDocument("/com/hg/jpd/" + docIndex));
            	docIndex++;
            }else{
            	break;
            }
    	}
    	// A fallback document keeps the list non-empty so that document is never null after
    	// setDocument.
    	if (documents.size() == 0) documents.add(new JpdDocument("0"));
        setLayout(new BorderLayout());
        // The layout is built with the default settings first; loadConfig then rebuilds it only
        // for settings that differ.
        rebuildLayout();    	
        loadConfig(Resource.class.getResourceAsStream("/com/hg/jpd/viewer.cfg"));
        setDocument((JpdDocument)documents.get(0));
    }
    
    /**
     * Reads a fixed binary layout: an int view type, then four single-byte booleans for toolbar,
     * navigator, auto-fit and centering. Any exception, including the one from a null stream when
     * no viewer.cfg exists, is swallowed, so fields read before a short stream ends stay applied;
     * a stream holding only the int changes only the view type.
     */
    private void loadConfig(InputStream ins){
    	try{
    		DataInputStream dis = new DataInputStream(ins);
        	this.setType(dis.readInt());
        	this.setBarVisible(dis.readBoolean());
        	this.setNavVisible(dis.readBoolean());
        	slideAutoFit = dis.readBoolean();
        	slideCentered = dis.readBoolean();
        	// The two flags read above replace the ones setType cleared for TYPE_IMG; for the
        	// document type they are only stored and reach the slide panel when getView creates
        	// it.
        	if (viewType == TYPE_SLIDE){
        		applySlideOptions();
        	}
    	}catch(Exception e){
    	}
    }
    	
    /**
     * Relies on slideView already existing; it is called right after getView creates it, or from
     * loadConfig after setType has built the slide view.
     */
    private void applySlideOptions(){
    	slideView.setAnimateEnabled(slideAutoFit);
    	slideView.setAspectRatioKept(slideCentered);
    }
	
    /**
     * Rebuilds only when the flag actually changes, which avoids needless relayouts while the
     * config is being applied.
     */
    public void setBarVisible(boolean isVisible){
    	if (this.getView().isToolBarVisible() != isVisible){
    		this.getView().setToolBarVisible(isVisible);
    		rebuildLayout();
    	}
    }
    
    public void setNavVisible(boolean isVisible){
    	if (this.getView().isNavigationVisible() != isVisible){
    		this.getView().setNavigationVisible(isVisible);
    		rebuildLayout();
    	}
    }
    
	/**
	 * Does nothing when the type is unchanged. The check runs before TYPE_IMG is mapped, so with
	 * viewType TYPE_SLIDE a call with TYPE_IMG still clears both slide flags and rebuilds the
	 * layout while staying in slide mode.
	 */
	public void setType(int type) {
		if (viewType != type) {
			if (type == TYPE_IMG){
				type = TYPE_SLIDE;
				slideAutoFit = false;
				slideCentered = false;
			}
			viewType = type;
			// The panel for the new type receives the current document before it is placed in the
			// layout.
			if (document != null) getView().setDocument(document);
	    	rebuildLayout();
		}
	}

	/**
	 * Toggles between slide and document view; a TYPE_DOC viewer becomes TYPE_SLIDE, and a slide
	 * viewer becomes TYPE_DOC.
	 */
	public void changeType(){
		setType(viewType == TYPE_SLIDE?TYPE_DOC:TYPE_SLIDE);
	}
	
	public void setFrame(JFrame frm){
		frame = frm;
		getView().setFrame(frm);
	}
	
	/**
	 * Printing stops before any dialog if the document's items fail validation or no default print
	 * service exists. The page size is in points at 72 per inch, so a 612 by 792 page is matched
	 * by findMedia to the nearest standard media of 8.5 by 11 inches.
	 */
	public void print(){
		if (!validateItems()) return ;
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		DocFlavor flavor= DocFlavor.SERVICE_FORMATTED.PRINTABLE;

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(flavor, aset);

		PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
		if (defaultService == null) return;
		aset.add(new JobName(document.title, Locale.getDefault()));

		MediaSizeName mediaSize = MediaSize.findMedia(((float)document.pageWidth)/72f, ((float)document.pageHeight)/72f, MediaSize.INCH);
		if(mediaSize != null) {
		    aset.add(mediaSize);
		}
		if (document.pageWidth > document.pageHeight) { // Landscape
		    aset.add(OrientationRequested.LANDSCAPE);
		    // For landscape the printable area is given as height by width: a 792 by 612 page
		    // yields an 8.5 by 11 inch area with landscape orientation.
		    aset.add(new MediaPrintableArea(0f, 0f, ((float)document.pageHeight) / 72f,((float)document.pageWidth) / 72f, MediaPrintableArea.INCH));
		}else{
		    aset.add(OrientationRequested.PORTRAIT);
		    aset.add(new MediaPrintableArea(0f, 0f, ((float)document.pageWidth) / 72f,((float)document.pageHeight) / 72f, MediaPrintableArea.INCH));
		}
		    
		PrintService service = ServiceUI.printDialog(null, 200, 200,
				 printServices, defaultService,
				 flavor, aset);

		if (service != null) {
		    try {
		        DocPrintJob job = service.createPrintJob();
		        DocAttributeSet das = new HashDocAttributeSet();
		        // With the PRINTABLE flavor the document object itself is the print data, so the
		        // job calls back into JpdDocument to render each page.
		        Doc doc = new SimpleDoc(document, flavor, das);
	
		        job.print(doc, aset);
	
		    } catch (Exception pe) {
		    	this.showError(pe);
		    }
		}
	}
	
	/**
	 * Starts in the last used path; xml is offered only when the current document carries form
	 * data.
	 */
	public void open() {
    	JFileChooser fc = new JFileChooser(filePath);
    	fc.setDialogTitle(Resource.getString("Open"));
    	String exts = "jar,jpd";
    	if (document.hasData) exts += ",xml";
    	fc.setFileFilter(new AppPaths(exts.split(",")));
    	if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)	{
    		this.open(fc.getSelectedFile().getPath());
    	}
	}
	
	/**
	 * A path ending in .xml, in any letter case, only loads form values into the current document
	 * and leaves the document list as it is. Any other path is read as a local file if it exists,
	 * otherwise as a URL, and is loaded as a zip archive. Errors are shown only while the viewer
	 * is visible, so a hidden viewer fails without a dialog.
	 */
	public void open(String filePath) {
		this.filePath = filePath;
		if (filePath.toLowerCase().endsWith(".xml")){
    		try{
    			document.loadXml(new FileInputStream(filePath));
    		} catch (FileNotFoundException e) {
    			if (this.isVisible()) this.showError(e);
    		}			
    		return;
		}
		// The list is cleared before loading, so a failed load leaves it empty and the fallback
		// document below fills it.
		documents.clear();
		try{
			File file = new File(filePath);
			InputStream ins = null;
			if (file.exists())
				ins = new FileInputStream(file);
			else {
				URL u = new URL(filePath);
				ins = u.openStream();
			} 
			loadArchive(ins);
		} catch (Exception e) {
			if (this.isVisible()) this.showError(e);
		}			
		if (documents.size() == 0) documents.add(new JpdDocument("0"));
        setDocument((JpdDocument)documents.get(0));
	}
	
	private JFrame fullScreenFrame;
	
    /**
     * Only in an applet, toggles this component between the applet's content pane and a maximized
     * frame; adding a component to a new container removes it from its old one.
     */
    public void fullScreen() {
    	if (applet != null){
    		if (fullScreenFrame == null) {
    			fullScreenFrame = new JFrame();
    			// Closing the frame does not dispose it; windowClosing calls fullScreen instead,
    			// which moves the component back into the applet.
    			fullScreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    			fullScreenFrame.addWindowListener(this);
    		}
			if (fullScreenFrame.isVisible()){
    			fullScreenFrame.setVisible(false);
    			applet.getContentPane().add (this);
    		}else{
    			this.setFrame(fullScreenFrame);
    			fullScreenFrame.getContentPane().add (this);
                // Bounds are set before maximizing so the frame has an 800 by 600 size if it is
                // later restored.
                fullScreenFrame.setBounds(0, 0, 800, 600);
                fullScreenFrame.setVisible(true);
                fullScreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    		}
    	}
	}
 
    
	/**
	 * Reads the whole zip into memory, keyed by entry path minus the com/hg/jpd/ prefix and
	 * skipping .class and .gif files. It then groups entries by numbered folder into one map per
	 * document with the folder prefix stripped, so com/hg/jpd/1/info becomes key 1/info and then
	 * info. Throws if folder 0 has no info entry, and finally applies a root viewer.cfg if one
	 * exists.
	 */
	protected void loadArchive(InputStream is) throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(
				new BufferedInputStream(is));
		ZipEntry entry;
		java.util.HashMap datas = new java.util.HashMap();
		while ((entry = zipInputStream.getNextEntry()) != null) {
			if (entry.getName().startsWith("com/hg/jpd/")
					&& !entry.getName().endsWith(".class") 
					&& !entry.getName().endsWith(".gif")) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Each entry's bytes must be copied now, because ZipInputStream only gives the
				// current entry until the next getNextEntry call.
				StreamUtil.copy(zipInputStream, buffer);
				datas.put(entry.getName().substring("com/hg/jpd/".length()),
						new ByteArrayInputStream(buffer.toByteArray()));
			}
		}
		zipInputStream.close();
		int docIndex = 0;
		while(datas.containsKey(docIndex + "/" + "info")){
			Iterator iter =  datas.keySet().iterator() ;
			HashMap docData = new HashMap();
			while(iter.hasNext()){
				String key = (String)iter.next();
				// The trailing slash in the prefix keeps document 1 from taking entries of
				// document 10.
				if (key.startsWith(""+docIndex+"/")){
					docData.put(key.substring(String.valueOf(docIndex).length()+1), datas.get(key));
				}
			}
			documents.add(new JpdDocument(docData));
			docIndex++;
		}
		// Report an error when it is not a jpd package (it holds no document)
		if (docIndex == 0) {
			// The message uses the filePath field, which open sets before calling this method.
			throw new IOException(Resource.getString("FormatNotSupport", new String[] { filePath }));
		}
		
		this.loadConfig((InputStream)datas.get("viewer.cfg"));
	}
	
	public int getPageWidth(){
		return document.pageWidth;
	}

	public int getPageHeight(){
		return document.pageHeight;
	}

	/**
	 * Any existing navigator re-lays out its page view so thumbnails follow the new size;
	 * setPageCount does the same.
	 */
	public void setPageSize(int width , int height){
		document.pageWidth = width;
		document.pageHeight = height;
		if (this.navigator != null) this.navigator.pageView.relayout();
	}
	
	public int getPageCount(){
		return document.pageCount;
	}

	public void setPageCount(int pageCount){
		document.pageCount = pageCount;
		if (this.navigator != null) this.navigator.pageView.relayout();
	}
	
	/**
	 * Reuses the document's canvas for the page or creates it, and sets the viewer back-reference
	 * on every call.
	 */
	public Canvas canvas(int index){
		Canvas canvas = document.getCanvas(index);
		if (canvas == null)
			canvas = document.createCanvas(index);
		canvas.viewer = this;
		return canvas;
	}

	/**
	 * After validation, takes the extension from the chosen name's last dot, or appends .jar when
	 * there is none. A name with its only dot first, such as .png, becomes .png.jar and is
	 * exported as jar.
	 */
	public void save(){
		if (!validateItems()) return ;
		JFileChooser fc = new JFileChooser(filePath);
    	fc.setDialogTitle(Resource.getString("Save"));
    	String exts = "jar,jpd,txt,htm,png,jpg,gif";
    	if (document.hasData) exts += ",xml";
    	fc.setFileFilter(new AppPaths(exts.split(",")));
    	if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)	{
    		String file = fc.getSelectedFile().getPath();
    		filePath = file;
    		String ext = "jar";
    		String name = fc.getSelectedFile().getName();
    		if (name.indexOf(".") > 0){
    			ext = name.substring(name.lastIndexOf(".") + 1);
    		}else{
    			file += "." + ext;
    		}
    		// Formats other than jar, jpd, txt, htm and html get .zip appended for multi-page
    		// documents; report.png with 3 pages is written to report.png.zip while ext stays png.
    		if (!(ext.equals("jar") || ext.equals("jpd") 
    				|| ext.equals("txt") || ext.equals("htm") || ext.equals("html"))){
    			if(document.pageCount > 1){
    				file += ".zip";
    			}
    		}
    		try{
    			Point2D pos = getView().getDefaultPosition();
    			document.export(new FileOutputStream(file),ext, pos.getX(), pos.getY());
    		} catch (Exception e) {
    			this.showError(e);
    		}			
    	}
	}
	
	public void navTo(int page, int x, int y){
		this.getView().onPageChange(page, x, y);
	}
	
	/**
	 * Selects a node by its title path in the navigator, creating the navigator if needed.
	 */
	public void navTo(String[] title){
		getNavigator().selectPath(title);
	}
	
    public void windowOpened(WindowEvent e) {
    }

    /**
     * This listener is only registered on the full-screen frame, whose close therefore returns the
     * component to the applet.
     */
    public void windowClosing(WindowEvent e) {
      fullScreen();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
	
	/**
	 * The pane's links are sent through hyperlinkUpdate to go, so they open like document links.
	 */
	public void about(){
		StringBuffer html = new StringBuffer();
		html.append("<html>");
		html.append("<b>").append(Resource.getString("JPD Explorer")).append(" 3.8.2</b><br>");
		html.append("<a href=\"http://www.docreader.example\">http://www.docreader.example</a><br>");
		html.append("<a href=\"mailto:support@docreader.example\">support@docreader.example</a></html>");
		JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.addHyperlinkListener(this);
        editorPane.setEditable(false);
        editorPane.setText(html.toString());
        JOptionPane.showMessageDialog(this, editorPane, Resource.getString("About"), JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * A submit: prefix sends the rest of the string to the view instead of opening it. javascript:
	 * and js: links are wrapped in try/catch, so js:alert(1) becomes
	 * javascript:try{alert(1)}catch(err){}. In an applet the browser opens the URL; outside one,
	 * script links are dropped.
	 */
	public void go(String url){
		if (url.startsWith("submit:")){
			this.getView().handleLink(url.substring(7));
			return;
		}
		if (url.startsWith("javascript:"))
			url = "javascript:try{" + url.substring(11) + "}catch(err){}";
		else if (url.startsWith("js:"))
			url = "javascript:try{" + url.substring(3) + "}catch(err){}";
		if (applet != null){
			try {
				applet.getAppletContext().showDocument(new URL(url));
			} catch (Throwable exception) {
				this.showError(exception);
			}
			return;
		}
		if (url.startsWith("javascript:")) return;
		try {
			URI uri = new URI(url);
			// java.awt.Desktop is looked up by reflection so the code still loads on runtimes that
			// lack the class.
			Class desktop = Class.forName("java.awt.Desktop"); 
			Object obj = desktop.getDeclaredMethod("getDesktop").invoke(null);
			Class[] clss = new Class[]{uri.getClass()};
			java.lang.reflect.Method method = obj.getClass().getMethod("browse", clss);
			method.invoke(obj, uri);
		} catch (Throwable exception) {
			try{
				// When the desktop call fails, the URL is handed to the rundll32 command; if that
				// also fails, the first exception is the one shown.
				Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
			}catch (Exception e){
				this.showError(exception);
			}		
		}		
	}
	
	/**
	 * Only clicks act; entering or leaving a link is ignored.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			this.go(e.getURL().toString());
		}
	}
	
    /**
     * Draws the page at its own size, so the scale is 1.
     */
    public int print(Graphics graphics, int index, int x, int y) {
    	return print(graphics, index, x, y, document.pageWidth, document.pageHeight);
    }
    
    /**
     * The new Graphics is translated to (x, y) and clipped to w by h, then scaled so the whole
     * page fits; a 600 by 800 page drawn into 300 by 400 is scaled by 0.5. A PrinterException
     * yields NO_SUCH_PAGE.
     */
    public int print(Graphics graphics, int index, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D)graphics.create(x, y, w, h);
        try {
   		   	g2.scale(((double)w)/((double)document.pageWidth),((double)h)/((double)document.pageHeight));
        	
            return document.print(g2, null, index);
        }
        catch(PrinterException pe) {
        }

        return Printable.NO_SUCH_PAGE;
    }
    
	/**
	 * This and the item methods below pass form values and checks straight to the current
	 * document.
	 */
	public String getItemValue(String item){
		return document.getValue(item);
	}

	public void setItemValue(String item, String value){
		document.setValue(item, value);
	}

	public Map getItemValues() {
		return document.getValues();
	}
	
	public void setItemValues(Map values) {
		document.setValues(values);
	}
	
	public void clearItemsValue(){
		document.resetValues();
	}

	public boolean validateItems(){
		return document.validate();
	}

	public void setItemsEnable(boolean isEnable){
		document.setAllChecked(isEnable);
	}

	public void setItemEnable(String item, boolean isEnable){
		document.setBoolean(item, isEnable);
	}

	public String getXmlData() throws Exception {
		return document.toXml("UTF-8");
	}

	/**
	 * The string is encoded as UTF-8, or with the platform default if that encoding is missing,
	 * before the document parses it.
	 */
	public void setXmlData(String data) {
		byte[] bytes;
		try {
			bytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = data.getBytes();
		}
		document.loadXml(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * Unlike open, errors here are shown even while the viewer is hidden.
	 */
	public void readXmlData(String url){
		try {
			document.loadXml(new URL(url).openStream());
		} catch (Exception e) {
			this.showError(e);
		}
	}
	
	protected void showError(Throwable e){
		JOptionPane.showMessageDialog(this, e.getMessage(), UIManager.getString("OptionPane.messageDialogTitle"),
				JOptionPane.ERROR_MESSAGE);
	}
}
