/*
 * Builds a toolbar of mutually exclusive toggle buttons, one per element type, beside an insert
 * toggle and a continuous-drawing toggle, and tracks which type is active. Button clicks and
 * menu-item clicks both reach actionPerformed, which turns them into a type index for
 * selectIndexAndPopup. That method sets currentIndex, which getCurrentTag maps to a tag name. The
 * input, table and extension buttons have popup menus; the extension menu is built the first time
 * that button is pressed. The chosen input type, extension name and table size live in static
 * fields shared by every palette.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.PopupUtil;
import com.hg.swing.Resource;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

public class ComponentPalette extends OverflowToolBar implements ActionListener {
	/**
	 * A button's tooltip is its label, and actionPerformed finds the type by matching that tooltip
	 * against this array, so labels must stay distinct.
	 */
	private static final String[] labels = new String[] {
		"选择", "线", "椭圆", "方框", "多边形", "路径", "图形文本",
		"条件判断", "计数循环", "条件循环", "记录集循环", "字段循环", "分页记录集循环",
		"交叉表", "分组表", "表格", "图片", "图表", "子文档", 
		"标记语言", 
		"输入项",
		"扩展组件",
	};

	/**
	 * Parallel to labels: one index gives a type's label, its icon name and the value
	 * getCurrentTag returns.
	 */
	private static final String[] tagNames = new String[] {
		"select", "line", "ellipse", "rectangle", "polygon", "path", "text",
		"if", "for", "while", "table", "column", "pageset", 
		"crosstable", "group", "table2", "img", "chart", "xdoc",
		"html",
		"input",
		"extele"
	};
	
	/**
	 * Maps toolbar position to type index, so button i shows labels[typeOrder[i]]; for example
	 * position 7 holds type 15, "表格". Each index from 0 to 21 appears once.
	 */
	private static final int[] typeOrder = new int[] {
		0, 1, 2, 3, 4, 5, 6,
		15, 16, 20, 17, 18, 19,
		21, 8, 10, 12, 13, 14,
		9,
		11,
		7
	};
	private JToggleButton[] buttons = new JToggleButton[labels.length];
	private JToggleButton insertButton;
	private JToggleButton fixButton;
	/**
	 * Cells of the table-size popup; each tooltip reads "rowsXcols" for the cell's own position,
	 * counted from 1.
	 */
	private JComponent[][] gridCells;
	
	public static String currentInputType = "text";
	public static String currentExtName = "";
	protected void selectIndex(int index) {
		selectIndexAndPopup(index, false);
	}
	/**
	 * Takes a type index, not a toolbar position, and scans typeOrder for the matching button; the
	 * ButtonGroup then deselects the others. With popup true, the input, table and extension
	 * buttons show their menu beside the button, or at the root pane origin when the button sits
	 * inside a popup menu.
	 */
	protected void selectIndexAndPopup(int index, boolean popup) {
		currentIndex = index;
		for (int i = 0; i < typeOrder.length; i++) {
			if(typeOrder[i] == index) {
				buttons[i].setSelected(true);
				if(popup) {
					if(labels[typeOrder[i]].equals("扩展组件") && PopupUtil.getPopupMenu(buttons[i]) == null) {
						//初始化扩展组件菜单
						try {
							// Item text is the definition key and the item name is "x" plus its
							// title, which actionPerformed later splits apart.
							ArrayList list = ExtEleElement.getDefinitions();
							JPopupMenu popupMenu = new JPopupMenu();
							for (int j = 0; j < list.size(); j++) {
								DocInfo v = (DocInfo) list.get(j);
								JMenuItem item = new JMenuItem(v.key);
								item.setName(new StringBuffer("x").append(v.title).toString());
								item.addActionListener(this);
								popupMenu.add(item);
							}
							PopupUtil.setPopupMenu(buttons[i], popupMenu);
						}
						catch (Exception e) {
							ErrorHandler.showError(e);
						}
					}
					if(buttons[i].getParent() instanceof JPopupMenu) {
						JPopupMenu p = (JPopupMenu) buttons[i].getParent();
						JRootPane rp = p.getRootPane();
						if(labels[typeOrder[i]].equals("输入项") || labels[typeOrder[i]].equals("扩展组件") || labels[typeOrder[i]].equals("表格"))
							PopupUtil.getPopupMenu(buttons[i]).show(rp, 0, 0);
					}
					else {
						if(labels[typeOrder[i]].equals("输入项") || labels[typeOrder[i]].equals("扩展组件") || labels[typeOrder[i]].equals("表格"))
							PopupUtil.getPopupMenu(buttons[i]).show(buttons[i], buttons[i].getWidth(), 0);
					}
				}
				break;
			}
		}
	}

	/**
	 * Type index of the active tool; 0 is the selection tool.
	 */
	public int currentIndex = 0;
	public void selectDefault() {
		selectIndex(0);
	}
	
	public ComponentPalette() {
		super("组件");
		setRollover(true);
		JPopupMenu gridMenu = new JPopupMenu();
		gridCells = new JComponent[10][10];		//最大
		// Entering a cell outlines the rectangle of cells from the top-left corner to it, so "3X4"
		// outlines 12 cells. Clicking hides the grid menu and stores the rows and columns in
		// gridSize.
		MouseListener listener = new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				JComponent comp = (JComponent) e.getSource();
				String gap = comp.getToolTipText();
				String[] bits = gap.split("X");
				comp.getParent().setVisible(false);
				ComponentPalette.gridSize[0] = Integer.parseInt(bits[0]);
				ComponentPalette.gridSize[1] = Integer.parseInt(bits[1]);
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
				JComponent comp = (JComponent) e.getSource();
				String gap = comp.getToolTipText();
				String[] bits = gap.split("X");
				int rows = Integer.parseInt(bits[0]);
				int cols = Integer.parseInt(bits[1]);
				Border empty = BorderFactory.createEtchedBorder();
				for (int i = 0; i < gridCells.length; i++) {
					for (int j = 0; j < gridCells[0].length; j++) {
						gridCells[i][j].setBorder(i < rows && j < cols ? empty : null);
					}
				}
			}
			public void mouseExited(MouseEvent e) {
			}
		};
		gridMenu.setLayout(new GridLayout(gridCells.length, gridCells[0].length));
		Dimension size = new Dimension(16, 16);
		for (int i = 0; i < gridCells.length; i++) {
			for (int j = 0; j < gridCells[0].length; j++) {
				gridCells[i][j] = new PlainComponent();
				gridCells[i][j].setPreferredSize(size);
				gridCells[i][j].setToolTipText(new StringBuffer(String.valueOf(i + 1)).append("X").append(j + 1).toString());
				gridCells[i][j].addMouseListener(listener);
				gridMenu.add(gridCells[i][j]);
			}
		}
		gridMenu.setSize(200, 200);
		
		
		JPopupMenu inputMenu = new JPopupMenu();
		// Each entry is "value,label": the label becomes the item text and the name is "i" plus
		// the value, so choosing "date,日期" sets currentInputType to "date".
		String[] types = "text,文本框;textarea,大文本;date,日期;password,密码框;combo,组合框;select,下拉框;list,列表;radio,单选框;check,复选框;image,图片;file,文件;button,按钮;hidden,隐藏".split(";");
		for (int i = 0; i < types.length; i++) {
			JMenuItem item = new JMenuItem(types[i].split(",")[1]);
			item.setName(new StringBuffer("i").append(types[i].split(",")[0]).toString());
			item.addActionListener(this);
			inputMenu.add(item);
		}

		insertButton = new JToggleButton(Resource.getIcon("insert"));
		insertButton.setToolTipText("嵌入");
		// Starts from the saved insertState setting; only the text "true" selects it.
		insertButton.setSelected(Config.getSettingOr("insertState", "false").equals("true"));
		
		add(insertButton);

		fixButton = new JToggleButton(Resource.getIcon("fixstate"));
		fixButton.setToolTipText("连续绘图");
		fixButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Turning continuous drawing off returns at once to the selection tool.
				if(!fixButton.isSelected()) {
					resetIfNotContinuous();
				}
			}
		});
		add(fixButton);
		
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < buttons.length; i++) {
			JToggleButton button = new JToggleButton(Resource.getIcon(tagNames[typeOrder[i]]));
			button.setToolTipText(labels[typeOrder[i]]);
			group.add(button);
			buttons[i] = button;
			if(labels[typeOrder[i]].equals("输入项")) {
				PopupUtil.setPopupMenu(button, inputMenu);
			}
			else if(labels[typeOrder[i]].equals("表格")) {
				PopupUtil.setPopupMenu(button, gridMenu);
			}
			button.addActionListener(this);
			add(button);
		}
		buttons[0].setSelected(true);
	}

	/** 当前元件的名称; 选择工具为"select" */
	public String getCurrentTag() {
		return tagNames[currentIndex];
	}

	public boolean isInsertMode() {
		return insertButton.isSelected();
	}
	
	public void resetIfNotContinuous() {
		if(!fixButton.isSelected()) {
			selectIndex(0);
		}
	}

	/**
	 * A button passes its tooltip, which is its label. A menu item passes its name: a leading "x"
	 * marks an extension, anything else marks an input type, and the rest of the name is stored. p
	 * is false for items, so choosing one does not reopen the menu. A name that matches no label
	 * changes nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		String name = "";
		boolean p = true;
		if(e.getSource() instanceof JToggleButton) {
			name = ((JToggleButton) e.getSource()).getToolTipText();
		}
		else if(e.getSource() instanceof JMenuItem) {
			//输入框的类型
			String type = ((JMenuItem) e.getSource()).getName();
			if(type.startsWith("x")) {
				//扩展组件
				currentExtName = type.substring(1);
				name = "扩展组件";
			}
			else {
				//输入框
				currentInputType = type.substring(1);
				name = "输入项";
			}
			p = false;
		}
		for (int i = 0; i < labels.length; i++) {
			if(labels[i].equals(name)) {
				selectIndexAndPopup(i, p);
				break;
			}
		}
	}

	/**
	 * Rows and columns picked in the table grid; 2 by 2 until a cell is clicked.
	 */
	public static int[] gridSize = new int[] {2, 2};
}
