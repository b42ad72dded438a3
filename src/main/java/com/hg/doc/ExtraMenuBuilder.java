/*
 * Builds the editor's edit commands once as named actions and shows them in this popup menu and in
 * a tool bar. Both reuse the same action objects from getActions(). Each action looks up the
 * host's active editor when it fires. Most actions work on the selected shapes first. When the
 * active editor is itself a shape view, they act on its parent editor instead. Grouping stores the
 * selection as XML text in a group shape; ungrouping parses that text and rebuilds the shapes in
 * the parent editor.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.FormField;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.dom4j.io.SAXReader;

/**
 * Popup menu and tool bar with the edit actions of the document editor.
 */
public class ExtraMenuBuilder extends JPopupMenu
{
	DocBuilder host;
	/**
	 * Created on first use by getActions(), so the menu and the tool bar get the same ObjectAction
	 * instance for each name.
	 */
	private HashMap actionMap;
	
	public ExtraMenuBuilder(DocBuilder host)
	{
		this.host = host;
		// Menu order and shortcuts come from createMenuItems().
		ArrayList items = this.createMenuItems();
		
		for (int i=0; i<items.size(); i++) add((JMenuItem)items.get(i));
	}

	/**
	 * Gets the action map.
	 * @return the actionMap
	 */
	public HashMap getActions()
	{
		if (actionMap == null) {
			actionMap = new HashMap();

			actionMap.put("cut", new ObjectAction("剪切",  Resource.getIcon("cut")) {
				public void actionPerformed(ActionEvent e)
				{
					// When no shapes are selected and the active editor is a shape view, the cut
					// is done by the editor that contains that view.
					if (host.getActiveOrView().hasSelectedShapes()) {
						host.getActiveOrView().cutSelection();
					}
					else if (host.getActiveOrView() instanceof DocView) {
						((DocEditor2)host.getActiveOrView().getParent()).cutSelection();
					}
				}
			});
			
			actionMap.put("copy", new ObjectAction("复制",  Resource.getIcon("copy")) {
				public void actionPerformed(ActionEvent e)
				{
					if (host.getActiveOrView().hasSelectedShapes()) {
						host.getActiveOrView().copySelectionToClipboard();
					}
					else if (host.getActiveOrView() instanceof DocView) {
						((DocEditor2)host.getActiveOrView().getParent()).copySelectionToClipboard();
					}
					else {
						// With no shape selection, the copy first selects what is under the caret:
						// a text run is gathered with collectTextRun(true); any other current item
						// is marked selected. Only then is the selection copied.
						DocEditor2 ed = host.getActiveOrView();
						if (ed.getCurrentItem() instanceof TextRun) {
							ed.collectTextRun(true);
						}
						else ((DocView)ed.getCurrentItem()).selected = true;
						ed.copySelectionToClipboard();
					}
				}
			});
			
			actionMap.put("copyXml", new ObjectAction("复制XDOC文本",  Resource.getIcon("copy")) {
				public void actionPerformed(ActionEvent e)
				{
					if (host.getActiveOrView().hasSelectedShapes()) {
						host.getActiveOrView().copySelectionAsXml();
					}
					else if (host.getActiveOrView() instanceof DocView) {
						((DocEditor2)host.getActiveOrView().getParent()).copySelectionAsXml();
					}
					else {
						DocEditor2 ed = host.getActiveOrView();
						if (ed.getCurrentItem() instanceof TextRun) {
							ed.collectTextRun(true);
						}
						else ((DocView)ed.getCurrentItem()).selected = true;
						ed.copySelectionAsXml();
					}
				}
			});

			actionMap.put("paste", new ObjectAction("粘贴",  Resource.getIcon("paste")) {
				public void actionPerformed(ActionEvent e)
				{
					host.getActiveOrView().pasteFromClipboard();
				}
			});

			actionMap.put("delete", new ObjectAction("删除",  Resource.getIcon("delete")) {
				public void actionPerformed(ActionEvent e)
				{
					if (host.getActiveOrView().hasSelectedShapes()) {
						host.getActiveOrView().deleteSelected();
					}	
					else if (host.getActiveOrView() instanceof DocView) {
						((DocEditor2)host.getActiveOrView().getParent()).deleteSelected();
					}
				}
			});
			
			actionMap.put("search", new ObjectAction("查找替换",  Resource.getIcon("query")) {
				public void actionPerformed(ActionEvent e)
				{
					host.getDataSource().prefillSearch();
				}
			});

			actionMap.put("selectAll", new ObjectAction("全选",  Resource.getIcon("selectall")) {
				public void actionPerformed(ActionEvent e)
				{
					host.getActiveOrView().selectAll();
				}
			});

			actionMap.put("undo", new ObjectAction("撤销",  Resource.getIcon("undo")) {
				public void actionPerformed(ActionEvent e)
				{
					// Undo and redo use getActiveView()'s history rather than getActiveOrView().
					host.getActiveView().undoHistory.undo();
				}
			});
			
			actionMap.put("redo", new ObjectAction("重做",  Resource.getIcon("redo")) {
				public void actionPerformed(ActionEvent e)
				{
					host.getActiveView().undoHistory.redo();
				}
			});

			actionMap.put("inout", new ObjectAction("浮动<->嵌入", Resource.getIcon("inout")) {
				public void actionPerformed(ActionEvent e)
				{
					// A table editor with selected shapes does not reparent them itself; it falls
					// through to the parent branch only if it is also a shape view.
					if (host.getActiveOrView().hasSelectedShapes() && !(host.getActiveOrView() instanceof TableEditor)) {
						host.getActiveOrView().reparentSelectedShapes();
					}
					else if (host.getActiveOrView() instanceof DocView) {
						((DocEditor2)host.getActiveOrView().getParent()).reparentSelectedShapes();
					}
				}
			});

			actionMap.put("edit", new ObjectAction("编辑文本", Resource.getIcon("edit")) {
				public void actionPerformed(ActionEvent e)
				{
					// A focused text component is edited directly; otherwise the active editor is
					// wrapped in the form field.
					Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (c instanceof JTextComponent) {
						host.getTemplateManager().editField(new FormField("", "", (JTextComponent)c));
					}
					else {
						host.getTemplateManager().editField(new FormField("", "", host.getActiveOrView()));
					}
				}
			});

			actionMap.put("group", new ObjectAction("组合", Resource.getIcon("g")) {
				public void actionPerformed(ActionEvent e)
				{
					group();
				}
			});

			actionMap.put("ungroup", new ObjectAction("取消组合", Resource.getIcon("ug")) {
				public void actionPerformed(ActionEvent e)
				{
					ungroup();
				}
			});

			actionMap.put("inbox", new ObjectAction("入框", Resource.getIcon("inbox")) {
				public void actionPerformed(ActionEvent e)
				{
					addInbox();
				}
			});

			actionMap.put("outbox", new ObjectAction("出框", Resource.getIcon("outbox")) {
				public void actionPerformed(ActionEvent e)
				{
					moveOutbox();
				}
			});
		}
		return actionMap;
	}

	final void group()
	{
		DocEditor2 ed = host.getActiveOrView();

		Rectangle r = ed.getSelectionBounds();
		// A positive width means shapes are selected; otherwise the action tries to group the
		// shape view currently being edited.
		if (r.width > 0) {
			DocView sel = ed.createSelectionShape(false, true);

			int inset = host.getHandleSize();
			// Grows the selection by the handle border: a selection of (50,60,100,80) with handle
			// size 4 becomes (46,56,108,88), and the selection shape is sized 109 by 89 at the
			// origin.
			r.setBounds(r.x-inset, r.y-inset, r.width+2*inset, r.height+2*inset);
			sel.setBounds(0, 0, r.width+1, r.height+1);
			GroupShape g = new GroupShape(ed.getDocument());
			
			// The group keeps its members only as this XML text; ungroup() parses it back.
			g.groupName = XmlReader.toElement(sel.syncToModel()).asXML();
			ShapeField gs = new ShapeField(host, g);
			gs.setBounds(r);

			ed.removeSelectedShapes();
			ed.addShape(gs);
			gs.selected = true;
			gs.requestFocus();
			host.refreshView();
		}
		else if (ed instanceof DocView) {
			DocEditor2 parent = (DocEditor2)ed.getParent();
			// Returns without a message when the view sits in a table, or in a page editor that
			// does not list it among its shapes.
			if (parent instanceof TableEditor || 
				(parent instanceof PageEditor && !parent.shapes.contains(ed))) return;
			GroupShape g = new GroupShape(ed.getDocument());
			g.groupName = XmlReader.toElement(((DocView)ed).syncToModel()).asXML();
			ShapeField gs = new ShapeField(host, g);
			gs.setBounds(((DocView)ed).getBounds());

			parent.removeShape((DocView)ed);
			parent.addShape(gs);
			gs.selected = true;
			parent.requestFocus();
			host.refreshView();
		}
		else {
			ErrorHandler.showMessage(host, "请选择图形");
		}
	}
	
	final void ungroup()
	{
		DocEditor2 ed = host.getActiveOrView();
		if (ed instanceof ShapeField) {
			String gn = ((GroupShape)((ShapeField)ed).model).groupName;
			// Only a name holding XML is parsed; otherwise nothing changes.
			if (gn.startsWith("<")) {
				try {
					// external entities are not resolved
					SAXReader reader = new SAXReader();
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					ElementLayout elem = XmlReader.parseElement(ed.getDocument(), reader.read(new StringReader(gn)).getRootElement());
					DocEditor2 parent = (DocEditor2)ed.getParent();
					if (elem instanceof DocElement) {
						// A root with the id "__blank" holds several shapes. Each one is placed
						// relative to the group: a group at (100,50) and a child at (10,20) gives
						// (110,70).
						if (elem.id.equals("__blank")) {
							ArrayList list = ((DocElement)elem).getChildren();
							for (int i=0; i<list.size(); i++) {
								DocView sn = DocView.createElement(host, (ShapeElement)list.get(i));
								sn.setBounds(ed.getLocation().x+sn.getLocation().x, 
										ed.getLocation().y+sn.getLocation().y, sn.getWidth(), sn.getHeight());
								sn.selected = true;
								parent.addShape(sn);
							}
							// Content typed inside the group is kept as a separate view that has
							// the group's attributes and children.
							if (ed.hasContent()) {
								DocElement ce = (DocElement)((ShapeField)ed).syncToModel();
								DocElement np = new DocElement(ce.document, ce.getAttributes());
								np.children.addAll(ce.children);
								DocView sn = new DocView(host, np);
								parent.addShape(sn);								
							}
						}
						else {
							DocView sn = DocView.createElement(host, (ShapeElement)elem);
							sn.setLocation(((DocView)ed).getLocation());
							parent.addShape(sn);							
							if (ed.hasContent()) {
								DocElement ce = (DocElement)((ShapeField)ed).syncToModel();
								DocElement np = new DocElement(ce.document, ce.getAttributes());
								np.children.addAll(ce.children);
								DocView sn1 = new DocView(host, np);
								parent.addShape(sn1);								
							}
						}
	
						// The group is removed only after its replacements are added, and only
						// when the parsed root is a DocElement.
						parent.removeShape((DocView)ed);
						parent.requestFocus();
						host.refreshView();
					}
				}
				catch (Exception e) {
					// Parse or rebuild failures are shown to the user, and the group is left in
					// place.
					ErrorHandler.showError(host, e);
				}
			}
		}
		else {
			ErrorHandler.showMessage(host, "请选择组合图形");
		}
	}
	
	/**
	 * Creates the sub menu items.
	 * @return the menu items
	 */
	public ArrayList createMenuItems()
	{
		ArrayList list = new ArrayList();

		HashMap map = getActions();
		
		// The order of this list is the order of the popup menu. Group and ungroup share G, and
		// inbox and outbox share B; Shift picks the second action of each pair.
		JMenuItem item = new JMenuItem((ObjectAction)map.get("cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		list.add(item);
		
		item = new JMenuItem((ObjectAction)map.get("copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		list.add(item);
		
		item = new JMenuItem((ObjectAction)map.get("copyXml"));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("delete"));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("selectAll"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("edit"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("inout"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("group"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("ungroup"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("inbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("outbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK));
		list.add(item);

		item = new JMenuItem((ObjectAction)map.get("search"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		list.add(item);

		return list;
	}
	
	/**
	 * Creates the tool bar items.
	 * @return the tool bar
	 */
	public JToolBar createToolBar()
	{
    	JToolBar formToolBar = new JToolBar("编辑");
    	formToolBar.setRollover(true);

    	HashMap map = getActions();
    	
		// The tool bar shows only these names, in this order. The host's brush button is added
		// after them.
		String[] names = new String[] {"undo", "redo", "cut", "copy", "paste", "delete", "selectAll", "inout", "search"};
		for (int i=0; i<names.length; i++) {
			formToolBar.add((ObjectAction)map.get(names[i]));
		}
    	
		formToolBar.add(host.R.brushButton);
		
		return formToolBar;
	}

	public void addInbox()
	{
		DocEditor2 ed = host.getActiveOrView();
		// Acts only when there is a selection; otherwise nothing happens.
		if (ed.hasSelection()) {
			DocView sf = ed.createShapeFromSelection(ed.getDocument(), true, false);
			sf.syncToModel();
			// Sizes the model to its content once with "autosize", then switches back to "normal"
			// so the size stays fixed.
			sf.model.sizeType = "autosize";
			sf.model.updateSize();
			sf.model.sizeType = "normal";
			sf.updateBounds();
			
			// The caret point is taken before the text is deleted, so the caret can be set again
			// from that screen point after the text moves.
			Point p = ed.getCaretPoint();
			ed.deleteSelectedText();
			ed.caret = ed.pointToPosition(p);
			ed.placeAtCaret(sf);
			sf.requestFocus();
			host.footerPanel.loadFrom(sf);
		}
	}
	
	public void moveOutbox()
	{
		DocEditor2 child = host.getActiveOrView();
		// Only an overlay child shape view can be moved out; the parent selects it and pastes it
		// back at the caret point.
		if (child instanceof DocView && ((DocView)child).isOverlayChild()) {
			DocEditor2 ed = (DocEditor2)child.getParent();
			ed.selectChildEditor(child);
			Point p = ed.getCaretPoint();
			ed.deleteSelectedText();
			ed.caret = ed.pointToPosition(p);
			ed.pasteShape((DocView)child, p);
		}
	}
};
