/*
 * Builds a vertical Swing toolbar of editing helpers for the document builder: clearing formats,
 * centring, hyperlinks, converting a shape to another element type, condition and row-colour
 * dialogs, character insertion, text line styles, PNG export, blank-page insertion and marking
 * text for translation. Each button's listener reads the builder's active editor or view through
 * getActiveOrView and pushes property changes or model edits back into it. The conversion popup is
 * filled from two parallel arrays, so a menu item's label leads back to its element type. Actions
 * that change formatting end by refreshing the builder so the view shows the new properties.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ExtensionFileFilter2;
import com.hg.swing.ObjectAction;
import com.hg.swing.PopupUtil;
import com.hg.swing.Resource;
import com.hg.util.ValueConverter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToolBar;

public class AssistToolBar extends JToolBar {
	public static HashMap attrMap;

	private JPopupMenu popupMenu;
    private DocBuilder builder;
    /**
     * Display labels for the conversion menu; entry i corresponds to shapeTypes[i], so both arrays
     * must keep the same order and length (22 entries each).
     */
    private static String[] shapeLabels = new String[] {
            "椭圆", "方框", "多边形", "路径",
            "图形文本", "组合图形", "表格", "单元格", 
            "图片", "图表", "子文档", "标记",
            "输入项", "扩展组件", "计数循环", "记录集循环", 
            "分页记录集循环", "交叉表", "分组表", "条件循环",
            "字段循环", "条件判断" };
    /**
     * Element type names passed to the editors when converting; looked up by the index of the
     * matching label in shapeLabels.
     */
    private static String[] shapeTypes = new String[] {
    	    "ellipse", "rectangle", "polygon", "path", 
    	    "text", "gshape", "table2", "cross", 
            "img", "chart", "xdoc", "html", 
    	    "input", "extele", "for", "table",
    	    "pageset", "crosstable", "group", "while",
    	    "column", "if"};
    
	public AssistToolBar(DocBuilder builder) {
		super("辅助工具");
		
		this.builder = builder;
		
		setRollover(true);
		setOrientation(VERTICAL);
		
		JButton button;
		
		button = new JButton(Resource.getIcon("clear"));
		button.setToolTipText("清除格式");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearFormat();
			}
		});
		this.add(button);

		button = new JButton(Resource.getIcon("aligncenter"));
		button.setToolTipText("居中");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerAlign();
			}
		});
		this.add(button);

		button = new JButton(Resource.getIcon("href"));
		button.setToolTipText("设置超链接");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editHyperlink();
			}
		});
		this.add(button);

		button = new JButton(Resource.getIcon("setStyle"));
		button.setToolTipText("转换为...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JComponent) {
					showPopup((JComponent)e.getSource());
				}
			}
		});
		
		// The popup is attached to the conversion button through PopupUtil and is also shown by
		// showPopup when the button is clicked.
		this.popupMenu = new JPopupMenu();
		PopupUtil.setPopupMenu(button, popupMenu);
		
		ObjectAction act;
		// One menu action per type, labelled from shapeLabels and given the icon named after the
		// matching shapeTypes entry.
		for (int i = 0; i < shapeTypes.length; i++) {
            act = new ObjectAction(
            	shapeLabels[i], 
            	Resource.getIcon(shapeTypes[i]),
            	popupMenu
        	) {
				public void actionPerformed(ActionEvent e) {
					// The clicked item's text is the label itself, which insertShape maps back to
					// a type name.
					insertShape(((JMenuItem)e.getSource()).getText());
				}
			};
            popupMenu.add(act);
        }
		
		this.add(button);
        
		button = new JButton(Resource.getIcon("if"));
		button.setToolTipText("条件属性...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConditionDialog dlg = new ConditionDialog(builder);
				dlg.setVisible(true);				
			}
		});
		this.add(button);
		
		/*********** 交叉行变色 ***************/
		button = new JButton(Resource.getIcon("ccolor"));
		button.setToolTipText("隔行变色...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openTextLineDialog();
			}
		});
		this.add(button);
		
		button = new JButton(Resource.getIcon("char"));
		button.setToolTipText("插入字符...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// The character map opens with the font currently selected in the font bar, and a
				// non-empty result is typed at the active editor's position.
				String ch = CharMapDialog.pickChar(
						builder.fontBar.charCombo.getSelectedItem().toString()
				);
				if (ch != null && ch.length() > 0) {
					builder.getActiveOrView().typeText(ch);
				}				
			}
		});
		this.add(button);
		
		button = new JButton(Resource.getIcon("textDash"));
		button.setToolTipText("文字线形...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Text line styles only apply when the active object is a shape view; otherwise
				// the user is asked to select a shape.
				if (builder.getActiveOrView() instanceof DocView) {
					TextStyleDialog editor = new TextStyleDialog(builder);
					editor.loadFromSelection();
				} else {
					JOptionPane.showMessageDialog(null, "请选择图形");
				}
				
			}
		});
		this.add(button);

		button = new JButton(Resource.getIcon("img"));
		button.setToolTipText("将选中内容保存为图片...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser dlg = new JFileChooser();
		        dlg.setFileFilter(new ExtensionFileFilter2("png", "png文档"));
		        int r = dlg.showSaveDialog(builder);
		        if (r == JFileChooser.APPROVE_OPTION)
				try {
					FileOutputStream fo = new FileOutputStream(dlg.getSelectedFile());
					DocView gs;
					// Chooses what to render: selected shapes first; if there are none and a shape
					// view is active, the selection of its parent editor; otherwise the editor's
					// current item, after collecting a text run or flagging the current view for
					// export.
					if (builder.getActiveOrView().hasSelectedShapes()) {
						gs = builder.getActiveOrView().createSelectionShape(true, true);
					} else if (builder.getActiveOrView() instanceof DocView) {
						gs = ((DocEditor2)builder.getActiveOrView().getParent()).createSelectionShape(true, true);
					} else {
						DocEditor2 ed = builder.getActiveOrView();
						if (ed.getCurrentItem() instanceof TextRun) {
							ed.collectTextRun(true);
						} else {
							((DocView)ed.getCurrentItem()).forExport = true;
						}
						gs = ed.createSelectionShape(true, true);
					}
					// The view is synced back to a model element and resized before rendering, so
					// the PNG uses the element's current size.
					DocElement ele = (DocElement)gs.syncToModel();
					ele.updateSize();
					RenderedImage bi = ShapeElement.renderImage(ele);
					ImageIO.write(bi, "PNG", fo);
					fo.close();
				} catch (Exception ee) {
					ErrorHandler.showError(null, ee);
				}
			}
		});
		this.add(button);
		
		button = new JButton(Resource.getIcon("setup"));
		button.setToolTipText("插入页");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String val = JOptionPane.showInputDialog(null, "空页数量", "1");
				if (val == null) {
					return;
				}
				DocEditor2 ed = builder.getActiveView();
				ed.rebuildParagraphs();
				// Non-numeric input gives 0 pages, yet the current paragraph is still marked to
				// break the page.
				int pcount = ValueConverter.toIntOrZero(val);
				TextFlow p;
				TextRun line;
				int pi = 0;
				ed.getCurrentLine().document.paragraphData.breakPage = true;
				// Finds the index of the paragraph holding the cursor line; if it is not found, pi
				// stays 0 and pages go in after the first paragraph.
				for (int i = 0; i < ed.paragraphs.size(); i++) {
					if (ed.paragraphs.get(i).equals(ed.getCurrentLine().document)) {
						pi = i;
						break;
					}
				}
				// Example: with pcount 3 the new paragraphs land at pi+1, pi+2 and pi+3; the first
				// two break after themselves and the last does not, so the following content
				// continues on the last blank page.
				for (int i = 0; i < pcount; i++) {
					p = new TextFlow(builder, ed.getDocument());
					if (i < pcount - 1) {
						p.setBreakAfter(true);
					}
					line = new TextRun(p, ed.getDocument());
					line.setText("");
					p.items.add(line);
					ed.paragraphs.add(pi + i + 1, p);
				}
				// Layout runs before paragraphs are rebuilt and the view repainted, so the new
				// paragraphs get lines and positions.
				ed.layoutLines();
				ed.rebuildParagraphs();
				ed.repaint();
			}
		});
		this.add(button);
		
		button = new JButton(Resource.getIcon("translate"));
		button.setToolTipText("置为多语言标签");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty value under the "$translate$" key marks the selection as a
				// multi-language label.
				builder.fontBar.setProperty("$translate$", "");
			}
		});
		this.add(button);
		
	}
	
	/********************************* RowColor ***********************************/
	protected void openTextLineDialog() {
		if (builder.getActiveOrView() instanceof DocView) {
			RowColorDialog dialog = new RowColorDialog(builder);
			dialog.loadSelection();
		} else {
			JOptionPane.showMessageDialog(null, "请选择图形");
		}
	}
	
    /********************************* CreateShape ***********************************/
	protected void insertShape(String label) {
		DocEditor2 docEditor = builder.getActiveOrView();
		// Page editors are not converted; the call returns without any change.
		if (docEditor instanceof PageEditor) {
			return;
		}

		int index;

		// Linear search for the label; the resulting index selects the type name from the parallel
		// array.
		for (index = 0; index < shapeLabels.length; index++) {
			if (shapeLabels[index].equals(label)) {
				break;
			}
		}
		if (docEditor instanceof TableEditor) {
			TableEditor tableEditor = (TableEditor)docEditor;
			// In a table editor with selected shapes, the selected elements change type in place
			// instead of replacing the editor's own view.
			if (tableEditor.hasSelectedShapes()) {
				tableEditor.changeElementType(shapeTypes[index]);
				return;
			}
		}
		// Otherwise the parent editor swaps the active view for a new one of the chosen type; a
		// non-null result becomes the active object.
		DocView newView = ((DocEditor2)docEditor.getParent()).replaceShapeWithType(
				(DocView)docEditor, 
				shapeTypes[index]
		);
		if (newView != null) {
			builder.setActiveObject((DocEditor2)newView);
		}
	}

	/********************************* HyperLink ***********************************/
	public void editHyperlink() {
		String val = "";
		boolean button = false;
		Object param = null;
		
		// A form shape whose model has type "button" edits the model's option string instead of
		// the current item's link.
		if (builder.getActiveOrView() instanceof FormShape
			&& "button".equals(((FormShape)builder.getActiveOrView()).model.getAttribute("type"))
		) {
			param = ((FormShape)builder.getActiveOrView()).model;
			button = true;
		} else {
			param = builder.getActiveOrView().getCurrentItem();
		}
		if (param instanceof TextRun) {
			val = ((TextRun)param).style.href;
			// Falls back to the run's id when it has no href, so an anchor id is shown for
			// editing.
			if (val.length() == 0) {
				val = ((TextRun)param).style.id;
			}
		} else if (button) {
			val = ((InputField)param).option;
		}
		
		
		Object[] option = new Object[1];
		ChoiceBox choice = new ChoiceBox();
		choice.setEditable(true);
		// Buttons and text runs get different prefix lists; the text list offers "submit:"
		// variants and "javascript:". The box is editable, so any value can be typed.
		if (button) {
			choice.addItem("mailto:");
			choice.addItem("http:");
			choice.addItem("xmlfile$");
			choice.addItem("xmlurl$");
			choice.addItem("get$");
			choice.addItem("post$");
			choice.addItem("openfile$");
			choice.addItem("openurl$");
		} else {
			choice.addItem("mailto:");
			choice.addItem("http:");
			choice.addItem("javascript:");
			choice.addItem("submit:mailto:");
			choice.addItem("submit:http:");
			choice.addItem("submit:xmlfile$");
			choice.addItem("submit:xmlurl$");
			choice.addItem("submit:get$");
			choice.addItem("submit:post$");
			choice.addItem("submit:openfile$");
			choice.addItem("submit:openurl$");
		}
		
		choice.setSelectedItem(val);
		option[0] = choice;

		String[] buttons = new String[2];
		buttons[0] = "确定";
		buttons[1] = "取消";
		int pick = JOptionPane.showOptionDialog(
			null, 
			option, 
			"设置超链接", 
			JOptionPane.DEFAULT_OPTION, 
			JOptionPane.INFORMATION_MESSAGE, 
			null, 
			buttons, 
			buttons[0]
		);		
		// Index 0 is the confirm button; cancel or closing the dialog leaves everything unchanged.
		if (pick == 0) 	{
			if (button) {
				((InputField)param).option = ((ChoiceBox)option[0]).getSelectedItem().toString();
			} else {
				builder.getActiveOrView().applyPropertyToSelection("href", ((ChoiceBox)option[0]).getSelectedItem().toString());
			}
		}
	}
	
    /********************************* ClearFormat ***********************************/
    private void clearFormat() {
    	
    	//xshape
    	HashMap attrs = new DocElement((XDoc)null).getAttributes();
    	// Identity and geometry keys are removed so that clearing formats never renames, moves or
    	// resizes elements.
    	attrs.remove("name");
    	attrs.remove("left");
    	attrs.remove("top");
    	attrs.remove("width");
    	attrs.remove("height");
    	attrs.remove("row");
    	attrs.remove("col");
    	attrs.remove("rowSpan");
    	attrs.remove("colSpan");
    	Iterator items = attrs.keySet().iterator();
    	String name;
    	DocEditor2 ed = builder.getActiveOrView();
    	// Each remaining default value from a fresh element is written back to the selected shapes
    	// with a ":" prefix on the property name.
    	while (items.hasNext()) {
    		name = (String)items.next();
    		ed.setSelectedProperty(
    				new StringBuffer(":").append(name).toString(), 
    				attrs.get(name));
    	}

    	//xTextRun
    	attrs = new TextRun2(null).getAttributes();
    	attrs.remove("name");
    	attrs.remove("TEXT");
    	items = attrs.keySet().iterator();
    	while (items.hasNext()) {
    		name = (String)items.next();
    		ed.applyPropertyToSelection(
    				new StringBuffer(":").append(name).toString(), 
    				attrs.get(name));
    	}
    	
    	//TextParagraph
    	attrs = new TextParagraph(null).getAttributes();
    	attrs.remove("name");
    	items = attrs.keySet().iterator();
    	while (items.hasNext()) {
    		name = (String)items.next();
    		ed.applyBlockProperty(
    				new StringBuffer(":").append(name).toString(), 
    				attrs.get(name));
    	}
    	
		// The view refresh and re-activation make the toolbars and the view pick up the reset
		// values.
		builder.refreshView();
		builder.setActiveObjectAndRefresh(ed, true);
    }

    private void centerAlign() {
		// Alignment is set both on selected shapes and on the selected paragraphs, so either kind
		// of selection is centred.
		builder.getActiveOrView().setSelectedProperty("align", "center");
		builder.getActiveOrView().applyBlockProperty("align", "center");
		
		builder.refreshView();
		builder.setActiveObjectAndRefresh(builder.getActiveOrView(), true);
    }
    
	/********************************* showPopup ***********************************/
	private void showPopup(JComponent target) {
		// When the button sits inside a popup menu, the menu is shown at the root pane's corner
		// instead of next to the button.
		if (target.getParent() instanceof JPopupMenu) {
			JPopupMenu parent = (JPopupMenu)target.getParent();
			JRootPane rp = parent.getRootPane();
			popupMenu.show(rp, 0, 0);
		} else {
			// Otherwise the menu opens above the button, offset upward by the popup's current
			// height.
			popupMenu.show(target, 0, -popupMenu.getHeight());
		}
	}

	
}
