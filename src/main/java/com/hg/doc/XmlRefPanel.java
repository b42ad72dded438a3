/*
 * Shows a reference XML document held in doc.xdata as a tree, lets the user load, edit, clear and
 * export it, and turns dragged tree nodes into report components. The top half is an address bar
 * whose open button picks a source through a configurable selector or a file chooser. The bottom
 * half holds the tree, an edit toolbar, and a row of toggle buttons kept in step with a combo that
 * chooses the drag type. Edits change the dom4j document directly and then reload the affected
 * tree node's children. A drag encodes each selected node's path as an expression string chosen by
 * the drag type, and createDropComponent turns those strings back into view components by their
 * prefixes. doc must be set through setDocument or createDropComponent before any toolbar action,
 * because nearly every method reads doc.xdata.
 */
package com.hg.doc;

import com.hg.sql.CaseField;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.ExtensionFileFilter2;
import com.hg.swing.GuideDialog;
import com.hg.swing.ListTransferable;
import com.hg.swing.PopupUtil;
import com.hg.swing.Resource;
import com.hg.swing.TextArea;
import com.hg.swing.tree.AttributeItem;
import com.hg.swing.tree.AttributeTreeNode;
import com.hg.swing.tree.DragDropHandler;
import com.hg.swing.tree.ElementItem;
import com.hg.swing.tree.ElementTree;
import com.hg.swing.tree.ElementTreeNode;
import com.hg.swing.tree.ElementTreePanel;
import com.hg.swing.tree.XPathColumn;
import com.hg.util.SysManager;
import com.hg.util.Utility;
import com.hg.xdoc.XDataSelector;

import java.awt.BorderLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Registered as the tree panel's search listener, so actionPerformed writes a text component's
 * text into the selected node; also acts as the tree's drag handler and as the fallback
 * XDataSelector.
 */
public class XmlRefPanel extends JSplitPane implements XDataSelector, DragDropHandler, ActionListener{
	public ElementTreePanel treePanel;
	private ChoiceBox typeCombo;
	private ButtonGroup typeGroup;
	private DocBuilder docEditor;
	private TextArea urlField;
	/**
	 * Resolved lazily on the first selectSource call and then cached, so later changes to the
	 * selector property have no effect on this panel.
	 */
	private XDataSelector dataSelector = null;
	private JToolBar addressBar;
	/**
	 * When true, picking a source asks whether to import it at once; resetTopComponent sets it
	 * back to true.
	 */
	private boolean promptImport = true;
	/**
	 * Starting location for the export chooser; null before the first export, so JFileChooser
	 * opens at its default directory.
	 */
	private String lastExportPath;
	private NodeEditDialog elementDialog;
	public XDoc doc;
	/**
	 * Nodes captured at the last drag gesture; isValidDropTarget and onDrop read them, and they
	 * stay null until this tree starts a drag.
	 */
	private ElementTreeNode[] dragNodes;
	/**
	 * True when Ctrl was held at the start of the drag; onDrop then clones instead of moving.
	 */
	private boolean copyOnDrop;
	/**
	 * Kept so refreshTree can remove the previous double-click handler before adding a new one,
	 * leaving only one installed.
	 */
	private MouseListener treeMouseListener;

	public String getUrl(){
		return urlField.getText();
	}
	
	public void setUrl(String val){
		urlField.setText(val);
	}
	
	public XmlRefPanel(DocBuilder editor){
		super(JSplitPane.VERTICAL_SPLIT);
		docEditor = editor;
		setBorder(null);
		setOneTouchExpandable(true);
		OverflowToolBar toolBar = new OverflowToolBar("XML工具条");
		
		JButton addElementButton = new JButton(Resource.getIcon("xmlele"));
		addElementButton.setToolTipText("添加元素...");
		addElementButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				addElement();
			}});
		toolBar.add(addElementButton);

		JButton addAttributeButton = new JButton(Resource.getIcon("xmlatt"));
		addAttributeButton.setToolTipText("添加属性...");
		addAttributeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				addAttribute();
			}});
		toolBar.add(addAttributeButton);

		JButton editButton = new JButton(Resource.getIcon("edit"));
		editButton.setToolTipText("编辑...");
		editButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				editSelected();
			}});
		toolBar.add(editButton);

		JButton deleteButton = new JButton(Resource.getIcon("delete"));
		deleteButton.setToolTipText("删除");
		deleteButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}});
		toolBar.add(deleteButton);
		
		toolBar.addSeparator();

		JButton importButton = new JButton(Resource.getIcon("down"));
		importButton.setToolTipText("导入参考");
		importButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				XmlImporter.importXml(XmlRefPanel.this);
			}});
		toolBar.add(importButton);
		
		JButton clearButton = new JButton(Resource.getIcon("clear"));
		clearButton.setToolTipText("清除参考");
		clearButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				clearReference();
			}});
		toolBar.add(clearButton);
		
		JButton exportButton = new JButton(Resource.getIcon("save"));
		exportButton.setToolTipText("导出参考");
		exportButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				exportReference();
			}});
		toolBar.add(exportButton);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolBar, BorderLayout.NORTH);
		treePanel = new ElementTreePanel();
		treePanel.addSearchListener(this);
		treePanel.dragHandler = this;
		panel.add(treePanel, BorderLayout.CENTER);
		
		// Each row is a drag-type key and its label; the toggle buttons and the combo items are
		// built in this order and kept in sync by position.
		String[][]types = {
				{"list", "列表"},
				{"guide", "向导"},
				{"rect", "方框"},
				{"txt", "文本"},
				{"stxt", "图形文本"},
				{"name", "名称"},
				{"html", "HTML"},
				{"xdoc", "XDOC"},
				{"count", "计数"},
				{"discount", "唯一计数"},
				{"sum", "求和"},
				{"avg", "平均"},
				{"max", "最大"},
				{"min", "最小"},
				{"strsum", "合并串"},
				{"disstrsum", "合并唯一串"}};
		typeCombo = new ChoiceBox();
		typeCombo.setToolTipText("拖拽类型");
		OverflowToolBar typeBar = new OverflowToolBar(typeCombo.getToolTipText());
		typeBar.add(typeCombo);
		typeGroup = new ButtonGroup();
		// Finds the position of the selected toggle by walking the group in insertion order, which
		// matches the types order, and selects the combo item at that position.
		ActionListener typeListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Enumeration<AbstractButton> enu = typeGroup.getElements();
				int i = 0;
				while(enu.hasMoreElements()){
					JToggleButton btn = (JToggleButton)enu.nextElement();
					if(btn.isSelected()){
						typeCombo.setSelectedIndex(i);
					}
					i++;
				}
			}};
		for(int i = 0; i < types.length; i++){
			JToggleButton button = new JToggleButton(types[i][1]);
			// Only the first button, the list type, starts selected.
			button.setSelected(i == 0);
			button.addActionListener(typeListener);
			typeGroup.add(button);
			typeBar.add(button);
			typeCombo.addItem(new ChoiceItem(types[i][0], types[i][1]));
		}
		typeCombo.setMaximumSize(PopupUtil.getPopupSize(typeCombo));
		// Skips selectedIndex buttons and selects the next one; the ButtonGroup then clears the
		// others.
		typeCombo.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				Enumeration<AbstractButton> enu = typeGroup.getElements();
				for(int i = 0; i < typeCombo.getSelectedIndex(); i++){
					enu.nextElement();
				}
				((JToggleButton)enu.nextElement()).setSelected(true);
			}});

		panel.add(typeBar, BorderLayout.SOUTH);

		// The address bar goes on top and the tree with its toolbars below.
		setTopComponent(getAddressBar());
		setBottomComponent(panel);
	}
	
	/**
	 * Puts back the cached address bar, which is built only once, and re-enables the import
	 * prompt.
	 */
	public void resetTopComponent(){
		setTopComponent(getAddressBar());
		promptImport = true;
	}
	
	public String getSelectedType(){
		return ((ChoiceItem)typeCombo.getSelectedItem()).key;
	}
	
	public void setPromptImport(boolean val){
		promptImport = val;
	}
	
	/**
	 * Built once; urlField is created here, so getUrl, setUrl and setDocument depend on this
	 * having run, which the constructor ensures.
	 */
	public JToolBar getAddressBar(){
		if(addressBar == null){
			addressBar = new JToolBar();
			addressBar.setRollover(true);
			addressBar.setFloatable(false);
			addressBar.setLayout(new BorderLayout());
			addressBar.add(new JLabel("地址:"), BorderLayout.WEST);
			urlField = new TextArea();
			urlField.setLineWrap(true);
			JScrollPane pane = new JScrollPane(urlField);
			addressBar.add(pane, BorderLayout.CENTER);
			JButton button = new JButton(Resource.getIcon("open"));
			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					selectSource();
				}});
			addressBar.add(button, BorderLayout.EAST);
		}
		return addressBar;
	}
	
	/**
	 * The doc.xDataSelector property names a selector class; if instantiating it throws any
	 * exception, this panel's own file-chooser select is used instead.
	 */
	protected void selectSource(){
		if(dataSelector == null){
			if(SysManager.getProperty("doc.xDataSelector", "").length() > 0){
				try{
					dataSelector = (XDataSelector)Class.forName(SysManager.getProperty("doc.xDataSelector", "")).newInstance();
				}catch(Exception ex){
					dataSelector = this;
				}
			}else{
				dataSelector = this;
			}
		}
		// A null result means the user cancelled, and the address is left unchanged.
		String url = dataSelector.select();
		if(url != null){
			urlField.setText(url);
			if(promptImport){
				int resp = JOptionPane.showConfirmDialog(this, "是否导入参考XML?", "导入", JOptionPane.YES_NO_OPTION);
				if(resp == JOptionPane.YES_OPTION){
					XmlImporter.importXml(this);
				}
			}
		}
	}
	
	protected void exportReference(){
		if(!checkDataPresent()){
			return;
		}
		JFileChooser fileDialog = new JFileChooser(lastExportPath);
		fileDialog.setDialogTitle("导出参考XML");
		fileDialog.setFileFilter(new ExtensionFileFilter2("xml", "xml"));
		if(fileDialog.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
			String filePath = fileDialog.getSelectedFile().getPath();
			// The test is case-insensitive: "ref" becomes "ref.xml", while "REF.XML" is kept as
			// typed.
			if(!filePath.toLowerCase().endsWith(".xml")){
				filePath += ".xml";
			}
			lastExportPath = filePath;
			try{
				OutputFormat fmt = OutputFormat.createPrettyPrint();
				// Pretty printing would trim text content, which would change element values, so
				// trimming is turned off.
				fmt.setTrimText(false);
				XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(lastExportPath), fmt);
				xmlWriter.write(doc.xdata);
				xmlWriter.close();
			}catch(Exception ex){
				ErrorHandler.showError(ex);
			}
		}		
	}
	
	protected void clearReference(){
		if(!checkDataPresent()){
			return;
		}
		if(JOptionPane.showConfirmDialog(this, "确实要清除吗?", "清除", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
			return;
		}
		// Dropping the document empties the tree through refreshTree.
		doc.xdata = null;
		refreshTree();
	}
	
	/**
	 * Creates an empty document, then asks for the root element. On cancel xdata goes back to
	 * null, so no rootless document is left behind. Returns the root so addAttribute can attach to
	 * it.
	 */
	private Element createDocument(){
		doc.xdata = DocumentHelper.createDocument();
		getElementDialog().openDialog("元素", false);
		if(getElementDialog().confirmed){
			doc.xdata.addElement(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
			refreshTree();
			// Selects the root row so the next getTargetElement call finds it.
			treePanel.tree.setSelectionRow(0);
			return doc.xdata.getRootElement();
		}else{
			doc.xdata = null;
			return null;
		}
	}		
	
	private NodeEditDialog getElementDialog(){
		if(elementDialog == null){
			elementDialog = new NodeEditDialog();
			elementDialog.setLocationRelativeTo(this);
		}
		return elementDialog;
	}
	
	protected void addElement(){
		if(doc.xdata == null){
			createDocument();
		}else{
			Element parent = getTargetElement();
			if(parent != null){
				boolean first = true;
				// Keeps reopening the dialog while its saved flag is set, so several children can
				// be added in one go; each one is added only if confirmed.
				while(first || getElementDialog().saved){
					first = false;
					getElementDialog().showForNew("元素");
					if(getElementDialog().confirmed){
						parent.addElement(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
					}
				}
			}			
			refreshSelected();
		}		
	}

	/**
	 * If an attribute row is selected, moves up to its owning element, then reloads that element's
	 * children and expands it. Does nothing when there is no selection.
	 */
	private void refreshSelected(){
		if(treePanel.tree.getSelectionPath() != null){
			TreePath selPath = treePanel.tree.getSelectionPath();
			Object node = selPath.getLastPathComponent();
			if(node instanceof AttributeTreeNode){
				selPath = selPath.getParentPath();
				node = selPath.getLastPathComponent();
			}
			// refresh element
			try{
				((ElementTreeNode)node).loadChildren();
				treePanel.tree.expandPath(selPath);
				treePanel.tree.updateUI();
			}catch(Exception ex){
				ErrorHandler.showError(ex);
			}
		}
	}
	
	protected void addAttribute(){
		Element parent;
		// With no document, the root element is created first and the attributes go onto it; if
		// root creation is cancelled, parent is null and nothing more happens.
		if(doc.xdata == null){
			parent = createDocument();
		}else{
			parent = getTargetElement();
		}
		if(parent != null){
			boolean first = true;
			while(first || getElementDialog().saved){
				first = false;
				getElementDialog().showForNew("属性");
				if(getElementDialog().confirmed){
					parent.addAttribute(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
				}
			}		
			refreshSelected();
		}
	}

	private boolean checkDataPresent(){
		if(doc.xdata == null){
			ErrorHandler.showMessage(this, "没有数据");
			return false;
		}else{
			return true;
		}		
	}
	
	protected void deleteSelected(){
		if(!checkDataPresent()){
			return;
		}
		TreePath[] sel = treePanel.tree.getSelectionPaths();
		if((sel == null) || (sel.length < 1)){
			return;
		}
		if(JOptionPane.showConfirmDialog(this, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
			return;
		}
		if(sel == null){
			return;
		}
		try{
			// A selected root (no parent path) discards the whole document and ends the loop;
			// otherwise the node is detached from its dom4j parent and the parent tree node
			// reloaded.
			for(int i = 0; i < sel.length; i++){
				TreePath parPath = sel[i].getParentPath();
				if(parPath == null){
					doc.xdata = null;
					refreshTree();
					return;
				}
				Object node = sel[i].getLastPathComponent();
				Object obj = ((ElementTreeNode)node).getUserObject();
				if(obj instanceof ElementItem){
					((ElementItem)obj).element.getParent().remove(((ElementItem)obj).element);
				}else{
					((AttributeItem)obj).attribute.getParent().remove(((AttributeItem)obj).attribute);
				}
				((ElementTreeNode)parPath.getLastPathComponent()).loadChildren();
			}
		}catch(Exception ex){
			ErrorHandler.showError(this, ex);
		}
		// Repaints the tree even after an error, so rows removed before the failure disappear.
		treePanel.tree.updateUI();		
	}
	
	protected void editSelected(){
		if(!checkDataPresent()){
			return;
		}
		// With no selection this falls back to the root, so double-clicking or pressing edit with
		// nothing selected edits the root element.
		Object obj = getSelectedUserObject();
		if(obj instanceof ElementItem){
			getElementDialog().editNode(((ElementItem)obj).element);
		}else{
			getElementDialog().editNode(((AttributeItem)obj).attribute);
		}
		if(getElementDialog().confirmed){
			refreshSelected();
		}		
	}

	/**
	 * Returns the user object of the selected row, or of the tree root when nothing is selected.
	 */
	private Object getSelectedUserObject(){
		Object obj;
		TreePath path = treePanel.tree.getSelectionPath();
		if(path == null){
			obj = ((ElementTreeNode)treePanel.tree.getModel().getRoot()).getUserObject();
		}else{
			obj = ((ElementTreeNode)path.getLastPathComponent()).getUserObject();			
		}
		return obj;		
	}		

	private Element getTargetElement(){
		Object obj = getSelectedUserObject();
		if(obj instanceof ElementItem){
			return ((ElementItem)obj).element;
		}else{
			TreePath path = treePanel.tree.getSelectionPath();
			// For an attribute row, the component second from the end is its owning element: for
			// the path [root, item, @id] the count is 3, so index 1 gives item.
			return ((ElementItem)((ElementTreeNode)path.getPathComponent(path.getPathCount() - 2)).getUserObject()).element;
		}
	}
	
	public boolean isTextType(){
		return getSelectedType().equals("txt");
	}
	
	/**
	 * Decodes the strings built by onDragGesture by their prefixes and also stores doc for later
	 * use.
	 */
	public DocView createDropComponent(XDoc doc, String value, DropTargetDropEvent e){
		this.doc = doc;
		// From the list type: a table item whose query text is the dropped expression, with empty
		// connection and row-set names and cell text {%xv()%}.
		if(value.startsWith("from ")){
			DocData docData = new DocData(doc);
			docData.connName = "";
			docData.rowSetName = "";
			docData.sqlText = value;
			TableDocItem comp = new TableDocItem(docEditor, docData);
			comp.setText("{%xv()%}");
			return comp;
		}else if(value.startsWith("stxt:")){
			DocView comp = new TextDocItem(docEditor, doc);
			// Removes the 5-character "stxt:" prefix; the text shape keeps the whole xv
			// expression.
			String s = value.substring(5);
			((TextShape)comp.model).text = s;
			// Removes the leading {%xv(' (6 characters) and the trailing ')%} (4 characters):
			// "{%xv('/r/a')%}" gives "/r/a".
			s = s.substring(6, s.length() - 4);
			List<Node>list;
			// Quotes were doubled when the drag string was built, so they are made single again
			// before the XPath query runs.
			if(s.indexOf("''") >= 0){
				list = doc.xdata.selectNodes(Utility.replace(s, "''", "'"));
			}else{
				list = doc.xdata.selectNodes(s);
			}
			if(list.size() > 0){
				Node node = list.get(0);
				// An anchor element also gets its href bound to the @href of the same path.
				if((node instanceof Element) && ((Element)node).getName().equals("a")){
					comp.model.putAttribute("href", "{%xv('" + s + "/@href')%}");
				}
			}
			return comp;
		}else if(value.startsWith("guide:")){
			// Completes the drop and clears the drag kind before the guide dialog is shown;
			// value.substring(6) removes the "guide:" prefix.
			e.getDropTargetContext().dropComplete(true);
			DragState.dragKind = "";
			GuideDialog dialog = new GuideDialog(null);
			dialog.setSource("xs('" + value.substring(6) + "')", XPathColumn.buildColumns(doc.xdata.selectSingleNode(value.substring(6))));
			dialog.view.setVisible(false);
			dialog.setVisible(true);
			if(dialog.confirmed){
				String url = dialog.getResult();
				docEditor.getGuideView().showForComponent(this.doc, url, e.getLocation());
			}
			// Returns null, so no component is added here; on confirm the guide view is shown at
			// the drop location instead.
			return null;
		}else{
			// Plain values, such as the name type or aggregate expressions that do not start with
			// {%xv, become a simple view showing that text.
			DocView comp = new DocView(docEditor, doc);
			comp.setText(value);
			if(value.startsWith("{%xv")){
				// Matches the html and xdoc form ",'',true)%}": an HtmlPanel keeps the raw
				// expression as its text, with language set to the current drag type.
				if(value.endsWith("true)%}")){
					comp = new HtmlPanel(docEditor, doc);
					((TextShape)comp.model).language = getSelectedType();
					comp.setText("");
					((TextShape)comp.model).text = value;
				}else{
					// The txt and rect types reach this point; the same 6/4-character strip
					// recovers the path, then an anchor gets a bound href and an img is replaced
					// by an image component bound to @src.
					String s = value.substring(6, value.length() - 4);
					List<Node>list;
					if(s.indexOf("''") >= 0){
						list = doc.xdata.selectNodes(Utility.replace(s, "''", "'"));
					}else{
						list = doc.xdata.selectNodes(s);
					}
					if(list.size() > 0){
						Node node = list.get(0);
						if(node instanceof Element){
							if(((Element)node).getName().equals("a")){
								comp.model.putAttribute("href", "{%xv('" + s + "/@href')%}");
							}else if(((Element)node).getName().equals("img")){
								comp = new ImageComponent(docEditor, doc);
								comp.model.putAttribute("url", "{%xv('" + s + "/@src')%}");
							}
						}
					}
				}
			}
			return comp;
		}
	}
	
	/**
	 * Switches to another document, shows its source address and rebuilds the tree.
	 */
	public void setDocument(XDoc doc){
		this.doc = doc;
		urlField.setText(doc.xdataUrl);
		refreshTree();
	}
	
	protected void refreshTree(){
		if(doc.xdata != null){
			treePanel.setDocument(doc.xdata.getRootElement());
			treePanel.tree.removeMouseListener(treeMouseListener);
			treeMouseListener = new MouseListener(){
				public void mouseClicked(MouseEvent e) {
					// Only a left double-click on a row opens the editor; clicks on empty space
					// are ignored.
					if((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)){
						TreePath path = treePanel.tree.getPathForLocation(e.getX(), e.getY());
						if(path == null){
							return;
						}
						editSelected();
					}
				}
				public void mouseEntered(MouseEvent e) {
				}
				public void mouseExited(MouseEvent e) {
				}
				public void mousePressed(MouseEvent e) {
				}
				public void mouseReleased(MouseEvent e) {
				}};
			treePanel.tree.addMouseListener(treeMouseListener);
		}else{
			treePanel.setDocument((Element)null);
		}
	}

	public ArrayList listChildFields(String path){
		ArrayList fields = new ArrayList();
		if(doc.xdata != null){
			Node node = doc.xdata.selectSingleNode(path);
			if(node != null){
				if(node instanceof Element){
					Element e = (Element)node;
					List list = e.elements();
					String fieldPrefix = "";
					for(int i = 0; i < list.size(); i++){
						Element el = (Element)list.get(i);
						String s = el.getName();
						CaseField f = new CaseField("/" + s, Types.VARCHAR);
						f.caseMap.put("ALISE", s);
						fields.add(f);
					}
					list = e.attributes();
					for(int i = 0; i < list.size(); i++){
						Attribute attr = (Attribute)list.get(i);
						String s = attr.getName();
						CaseField f = new CaseField("/@" + s, Types.VARCHAR);
						f.caseMap.put("ALISE", s);
						fields.add(f);
					}					
				}
				CaseField f = new CaseField("/", Types.VARCHAR);
				f.caseMap.put("ALISE", node.getName());
				fields.add(f);
			}
		}
		return fields;
	}
	
	/**
	 * Fallback source picker: opens a file chooser at the current address and returns the chosen
	 * path, or null when cancelled.
	 */
	public String select(){
		JFileChooser dialog = new JFileChooser(urlField.getText());
		dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dialog.addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml", "html", "htm", "txt", "xls", "xdoc"}));
		if(dialog.showOpenDialog(addressBar) == JFileChooser.APPROVE_OPTION){
			return dialog.getSelectedFile().getPath();
		}else{
			return null;
		}
	}
	
	public void onDragGesture(ElementTree tree, DragGestureEvent e) {
		if(docEditor != null){
			DragState.dragKind = "xml";
			ListTransferable transferable = new ListTransferable();
			TreePath[] sel = tree.getSelectionPaths();
			if(sel == null){
				return;
			}
			int j = 0;
			dragNodes = new ElementTreeNode[sel.length];
			for(int i = 0; i < sel.length; i++){
				dragNodes[i] = (ElementTreeNode)sel[i].getLastPathComponent();
				Object obj = dragNodes[i].getUserObject();
				String path = "";
				String drag = null;
				if(obj instanceof ElementItem){
					// The unique path carries position indexes, for example "/r/item[2]/name".
					path = ((ElementItem)obj).element.getUniquePath();
				}else{
					path = ((AttributeItem)obj).attribute.getUniquePath();
				}
				// The path is placed inside a single-quoted expression, so its quotes are doubled;
				// createDropComponent reverses this.
				if(path.indexOf("'") >= 0){
					path = Utility.replace(path, "'", "''");
				}
				String type = getSelectedType();
				if(type.equals("list")){
					// 去除路径中最后的 [序号]
					if(path.indexOf("[") > 0){
						path = path.substring(0, path.lastIndexOf("[")) + path.substring(path.lastIndexOf("]") + 1);
					}
					drag = "from xs('" + path + "')";
				}else if(type.equals("guide")){
					// 去除路径中最后的 [序号]
					if(path.indexOf("[") > 0){
						path = path.substring(0, path.lastIndexOf("[")) + path.substring(path.lastIndexOf("]") + 1);
					}
					drag = "guide:" + path;
				}else if(type.equals("txt") ||
					type.equals("rect")){
					drag = "{%xv('" + path + "')%}";
				}else if(type.equals("stxt")){
					drag = "stxt:{%xv('" + path + "')%}";
				}else if(type.equals("name")){
					if(obj instanceof ElementItem){
						drag = ((ElementItem)obj).element.getName();
					}else{
						drag = ((AttributeItem)obj).attribute.getName();
					}
				}else if(type.equals("html") || type.equals("xdoc")){
					drag = "{%xv('" + path + "','',true)%}";
				}else{
					// 去除路径中最后的 [序号]
					if(path.indexOf("[") > 0){
						path = path.substring(0, path.lastIndexOf("[")) + path.substring(path.lastIndexOf("]") + 1);
					}
					// Aggregates wrap the node set: sum on "/r/item/price" gives
					// {%sum(xs('/r/item/price'),xv($xpath))%}, while count omits the second
					// argument.
					drag = "{%" + type + "(xs('" + path + "')"
					+ (type.equals("count") ? "" : ",xv($xpath)") + ")"
					+ "%}";
				}
				transferable.add(j++, drag);
			}

			// Ctrl held at the start of the drag selects copy, otherwise move; onDrop reads the
			// stored flag rather than the drop action.
			copyOnDrop = false;
			if(e.getTriggerEvent() instanceof MouseEvent){
				copyOnDrop = ((MouseEvent)e.getTriggerEvent()).isControlDown();
			}
			if(copyOnDrop){
				e.startDrag(DragSource.DefaultCopyDrop, transferable, tree);
			}else{
				e.startDrag(DragSource.DefaultMoveDrop, transferable, tree);
			}
		}
	}
	
	/**
	 * Rejects a missing target, an attribute row, and any target that is a dragged node or lies
	 * under one, which is found by comparing path prefixes. Example: when dragging /r/a, the
	 * target /r/a/b has path length 3 ≥ 2 and a matching prefix, so it is invalid.
	 */
	private boolean isValidDropTarget(TreePath target){
		if(target == null ||
			target.getLastPathComponent() instanceof AttributeTreeNode){
			return false;
		}
		Object[] path = target.getPath();
		boolean invalid = false;
		for(int i = 0; i < dragNodes.length; i++){
			TreeNode[] dragNodePath = dragNodes[i].getPath();
			if(path.length >= dragNodePath.length){
				boolean same = true;
				for(int j = 0; j < dragNodePath.length; j++){
					if(path[j] != dragNodePath[j]){
						same = false;
						break;
					}
				}
				if(same){
					invalid = true;
				}
			}
			if(invalid){
				break;
			}
		}
		if(!invalid){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Selects each valid row under the cursor; onDrop uses the selection, so the last valid row
	 * hovered becomes the drop target.
	 */
	public void onDragOver(ElementTree tree, DropTargetDragEvent e) {
		if(DragState.dragKind.equals("xml")){
			TreePath target = tree.getPathForLocation((int)e.getLocation().getX(),
				(int)e.getLocation().getY());
			if(isValidDropTarget(target)){
				tree.setSelectionPath(target);
			}
		}
	}

	public void onDrop(ElementTree tree, DropTargetDropEvent e) {
		if(!DragState.dragKind.equals("xml") || dragNodes == null){
			return;
		}
		TreePath target = tree.getSelectionPath();
		if(isValidDropTarget(target)){
			try{
				// Each dragged node is cloned or detached and re-added under the target element,
				// because a dom4j node still attached to a parent cannot be added elsewhere.
				Element parent = ((ElementItem)((ElementTreeNode)target.getLastPathComponent()).getUserObject()).element;
				HashSet updateSet = new HashSet();
				for(int i = 0; i < dragNodes.length; i++){
					Object dragObj = dragNodes[i].getUserObject();
					if(dragObj instanceof ElementItem){
						Element e1 = ((ElementItem)dragObj).element;
						if(copyOnDrop){
							parent.add((Element)e1.clone());
						}else{
							e1.getParent().remove(e1);
							parent.add(e1);
						}
					}else{
						Attribute e1 = ((AttributeItem)dragObj).attribute;
						if(copyOnDrop){
							parent.add((Attribute)e1.clone());
						}else{
							e1.getParent().remove(e1);
							parent.add(e1);
						}
					}
					// Old parent tree nodes are collected in a set, so a parent shared by several
					// dragged nodes is reloaded only once.
					updateSet.add(dragNodes[i].getParent());
				}
				e.dropComplete(true);
				Iterator iter = updateSet.iterator();
				while(iter.hasNext()){
					((ElementTreeNode)iter.next()).loadChildren();
				}
				((ElementTreeNode)target.getLastPathComponent()).loadChildren();
				// The target is reloaded last, after the old parents, and the tree is then
				// repainted to show the moved nodes.
				tree.updateUI();
			}catch(Exception ex){
				ErrorHandler.showError(this, ex);
			}
		}else{
			return;
		}
	}

	/**
	 * Writes the text of the event's source, which must be a text component, into the selected
	 * element or attribute; without a selection nothing changes, and the tree is not reloaded.
	 */
	public void actionPerformed(ActionEvent e){
		TreePath path = treePanel.tree.getSelectionPath();
		if(path != null){
			String text = ((JTextComponent)e.getSource()).getText();
			Object obj = ((ElementTreeNode)path.getLastPathComponent()).getUserObject();
			if(obj instanceof ElementItem){
				((ElementItem)obj).element.setText(text);
			}else{
				((AttributeItem)obj).attribute.setText(text);
			}
		}
	}
}
