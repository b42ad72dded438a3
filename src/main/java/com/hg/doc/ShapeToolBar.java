/*
 * A toolbar that edits the style of the document's active element. Every control's listener calls
 * notifyChange, which writes a named property onto document.getActiveOrView() and refreshes the
 * document. loadFrom copies an element's current values into the controls with the updating flag
 * raised, so the listeners fired while filling them do not write back. saveTo pushes the control
 * values straight onto a given view. The color fields report through stateChanged, using their
 * component names as property keys, and the nested renderers draw each list entry as a sample
 * stroke or icon instead of text.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ColorField;
import com.hg.swing.ErrorHandler;
import com.hg.swing.PopupUtil;
import com.hg.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShapeToolBar extends OverflowToolBar implements ChangeListener
{
	/**
	 * Items are ChoiceItem keys normal, autosize, autowidth and autoheight, sent as "sizeType";
	 * loadFrom selects the item whose key equals the shape's caption.
	 */
	private ChoiceBox sizeCombo;
	private ColorField lineColorPicker;
	private ColorField fillColorPicker;
	private ColorField gradientColorPicker; 
	private ChoiceBox dashCombo;
	private ChoiceBox lineWidthCombo;
	/**
	 * The current icon encodes the gradient type; ColorPickerButton.indexOf turns that icon back
	 * into the numeric index that is sent and saved.
	 */
	public JButton gradualButton;
	private ChoiceBox filterCombo;
	private ChoiceBox rotateCombo;
	private ChoiceBox arcCombo;

	/**
	 * Three toggles in one ButtonGroup; each button's name (top, center or bottom) is both the
	 * value sent as "align" and the key loadFrom matches against.
	 */
	private JToggleButton[] alignButtons;
	private ChoiceBox marginCombo;

	private DocBuilder document;

	/**
	 * Raised for the whole of loadFrom so that notifyChange ignores any listener fired while the
	 * controls are being set programmatically.
	 */
	private boolean updating = false;
	/**
	 * elementClass captured by loadFrom and written back by saveTo; it stays empty if saveTo runs
	 * before any loadFrom.
	 */
	private String savedCase = "";
	/**
	 * Created on the first click of the filter-parameter button and then reused for later clicks.
	 */
	protected FilterDialog filterParamDialog;
	private JButton borderButton;
	
	public ShapeToolBar(DocBuilder aEditor)
	{
		super("图形编辑");
		document = aEditor;
		setRollover(true);
		// One shared height so the combos line up with the toolbar's buttons.
		final int btnHeight = PopupUtil.getButtonHeight();
		
		//1. 尺寸
		sizeCombo = new ChoiceBox();
		sizeCombo.addItem(new ChoiceItem("normal", "固定"));
		sizeCombo.addItem(new ChoiceItem("autosize", "自动大小"));
		sizeCombo.addItem(new ChoiceItem("autowidth", "自动宽度"));
		sizeCombo.addItem(new ChoiceItem("autoheight", "自动高度"));
		sizeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				notifyChange("sizeType", ((ChoiceItem)sizeCombo.getSelectedItem()).key);
			}
		});
		sizeCombo.setPreferredSize(new Dimension(80, btnHeight));
		// Capping the maximum at the preferred size stops the toolbar layout from stretching the
		// combo.
		sizeCombo.setMaximumSize(sizeCombo.getPreferredSize());
		sizeCombo.setToolTipText("尺寸类型");
		add(sizeCombo);
		
		
		//1. 对齐按钮
		ButtonGroup bg = new ButtonGroup();
		alignButtons = new JToggleButton[3];
		String[] names = new String[] {"top", "center", "bottom"};
		String[] tips = new String[] {"顶部对齐", "居中对齐", "底部对齐"};
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				// The clicked button's name becomes the value, e.g. "bottom" for the third toggle.
				notifyChange("align", ((JToggleButton)ae.getSource()).getName());				
			}
		};
		for (int i=0; i<names.length; i++)
		{
			alignButtons[i] = new JToggleButton(Resource.getIcon("align"+names[i]));
			alignButtons[i].setToolTipText(tips[i]);
			alignButtons[i].setName(names[i]);
			alignButtons[i].addActionListener(listener);
			bg.add(alignButtons[i]);
			add(alignButtons[i]);
		}

		
		//2. 填充色
		fillColorPicker = new ColorField(null);
		fillColorPicker.setName("fillColor");
		// Color changes arrive in stateChanged, which uses this component name "fillColor" as the
		// property key.
		fillColorPicker.changeListener  = this;
		fillColorPicker.setToolTipText("填充色");
		add(fillColorPicker);
		JButton btn = new JButton(Resource.getIcon("img"));
		btn.setToolTipText("填充图/图片...");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				final ImagePickerDialog recent = document.getRecentFiles();
				String imgPath = recent.showDialog();
				// A null path means the dialog returned nothing, so only an actual chosen path is
				// sent as "fillImg".
				if (imgPath != null)
				{
					notifyChange("fillImg", imgPath);
				}
			}
		});
		add(btn);

		
		//1. 线颜色
		lineColorPicker = new ColorField(Color.BLACK);
		lineColorPicker.changeListener = this;
		lineColorPicker.setName("color");
		lineColorPicker.setToolTipText("线颜色");
		add(lineColorPicker);
		
		
		//1. 虚线样式
		dashCombo = new ChoiceBox();
		dashCombo.setToolTipText("线型");
		// Plain entries are comma-separated dash lengths, with "0" meaning a solid line; entries
		// starting with "@" are passed on as text strokes by DashStyleCell.
		dashCombo.addItem("0");	
		dashCombo.addItem("1");	
		dashCombo.addItem("2");	
		dashCombo.addItem("5");	
		dashCombo.addItem("5,2");	
		dashCombo.addItem("10");	
		dashCombo.addItem("10,2");
		dashCombo.addItem("@$");
		dashCombo.addItem("@=");
		dashCombo.addItem("@#");
		dashCombo.addItem("@@");
		// The renderer paints each entry as a sample line rather than showing its string.
		dashCombo.setRenderer(new DashStyleRenderer(this));
		dashCombo.setPreferredSize(new Dimension(80, btnHeight));
		dashCombo.setMaximumSize(dashCombo.getPreferredSize());
		add(dashCombo);
		dashCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// The raw selected string is the "dashStyle" value.
				notifyChange("dashStyle", dashCombo.getSelectedItem());
			}
		});

		
		//1. 线宽
		lineWidthCombo = new ChoiceBox();
		lineWidthCombo.setToolTipText("线宽度");
		// Widths are stored as strings: 0.5, 0.8, 1 through 9, and 20; loadFrom formats whole
		// weights without decimals, so 2.0 selects "2".
		lineWidthCombo.addItem("0.5");
		lineWidthCombo.addItem("0.8");
		for (int i=1; i<10; i++)
		{
			lineWidthCombo.addItem(String.valueOf(i));
		}
		lineWidthCombo.addItem("20");
		lineWidthCombo.setRenderer(new LineWidthRenderer(this));
		lineWidthCombo.setPreferredSize(new Dimension(80, btnHeight));
		lineWidthCombo.setMaximumSize(lineWidthCombo.getPreferredSize());
		add(lineWidthCombo);
		borderButton = new JButton(PatternDialog.createIcon("1,1,1,1,1,1,1,1"));
		borderButton.setToolTipText("边框线");
		borderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				PatternDialog dlg = new PatternDialog();
				dlg.setLocationRelativeTo(borderButton);
				// The dialog starts from an empty pattern on each open rather than the element's
				// current one, and only a confirmed pattern is sent as "line".
				dlg.setPattern("");
				dlg.setVisible(true);
				if (dlg.confirmed)
				{
					notifyChange("line", dlg.getPattern());
				}
			}
		});
		add(borderButton);		
		// The line-width listener is attached here, after the border button, but it still fires
		// for any later selection change.
		lineWidthCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				notifyChange("lineWeight", lineWidthCombo.getSelectedItem());
			}
		});

		
		//1. 渐变
		gradualButton = new JButton(ColorPickerButton.icons[0]);
		gradualButton.setToolTipText("渐变类型");
		add(gradualButton);
		gradualButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				showGradientMenu();
			}
		});
		// The popup menu and its icons are static on ColorPickerButton, so every toolbar shares
		// them.
		PopupUtil.setPopupMenu(gradualButton, ColorPickerButton.popupMenu);
		gradientColorPicker = new ColorField(null);
		gradientColorPicker.changeListener = this;
		// The name "fillColor2" is the property key stateChanged sends for the gradient's second
		// color.
		gradientColorPicker.setName("fillColor2");
		gradientColorPicker.setToolTipText("渐变填充色");
		add(gradientColorPicker);

		
		//滤镜
		filterCombo = ElementPropertyPanel.createFilterCombo();
		filterCombo.setToolTipText("滤镜");
		filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				notifyChange("filter", ((ChoiceItem)filterCombo.getSelectedItem()).key);
			}
		});
		filterCombo.setPreferredSize(new Dimension(80, btnHeight));
		filterCombo.setMaximumSize(filterCombo.getPreferredSize());
		add(filterCombo);
		JButton filterSetBtn = new JButton(Resource.getIcon("param"));

		filterSetBtn.setToolTipText("滤镜参数");
		filterSetBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				if (filterParamDialog == null)
					filterParamDialog = new FilterDialog(document);
				// Preselects the filter currently chosen in the combo, by its ChoiceItem key.
				filterParamDialog.selectFilter(((ChoiceItem)filterCombo.getSelectedItem()).key);
				filterParamDialog.setVisible(true);
			}
		});
		add(filterSetBtn);
		
		//1. 弧形宽度, 旋转角度, 外边距
		ActionListener comboListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				ChoiceBox cb = (ChoiceBox)ae.getSource();
				notifyChange(":"+cb.getName(), cb.getSelectedItem());
			}
		};
		// createCombo adds each combo to the toolbar as it builds it, so these three follow the
		// filter controls in this order.
		rotateCombo = createCombo("rotate", "旋转角度", comboListener, new String[] {"0", "90", "180", "270", "45", "-45"}, "0");
		arcCombo = createCombo("arc", "角弧长", comboListener, new String[] {"0", "5", "10", "15", "20", "25", "30"}, "0");
		marginCombo = createCombo("margin", "外边距", comboListener, new String[] {"0", "4", "8", "10", "20", "40"}, "0");
	}
	
	/**
	 * Builds a 60-wide ChoiceBox from the given cases with aDef preselected, names it for the
	 * shared listener, and adds it to the toolbar before returning it.
	 */
	private ChoiceBox createCombo(String aName, String aTooltip, ActionListener aListener, String[] aCases, String aDef)
	{		
		ChoiceBox cb = ChoiceBox.create(aCases, aDef);
		cb.setName(aName);
		cb.addActionListener(aListener);
		cb.setPreferredSize(new Dimension(60, PopupUtil.getButtonHeight()));
		cb.setMaximumSize(cb.getPreferredSize());
		cb.setToolTipText(aTooltip);
		add(cb);
		return cb;
	}
	
	protected void showGradientMenu()
	{
		try
		{
			// The static pick listener is replaced on every opening so a pick in the shared menu
			// updates this toolbar's button.
			ColorPickerButton.pickListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae)
				{
					gradualButton.setIcon(((JButton) ae.getSource()).getIcon());
					// The icon is set first, so indexOf reports the index of the icon just picked.
					notifyChange("gradual", String.valueOf(ColorPickerButton.indexOf(gradualButton)));
				}
			};		
			// When the button has been moved into an overflow JPopupMenu, the menu is shown at the
			// origin of that menu's root pane instead of at the button.
			if (gradualButton.getParent() instanceof JPopupMenu)
			{
				JPopupMenu parentMenu = (JPopupMenu)gradualButton.getParent();
				JRootPane pane = parentMenu.getRootPane();
				ColorPickerButton.popupMenu.show(pane, 0, 0);
			} else
			{
				// A negative y equal to the menu height places the menu directly above the button.
				ColorPickerButton.popupMenu.show(gradualButton, 0, -ColorPickerButton.popupMenu.getHeight());
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
	}


	
	/**
	 * Every control funnels through here. The property is set on the active element (or view),
	 * that element is made active again with a refresh, and then the view is repainted.
	 */
	protected void notifyChange(String aName, Object aValue)
	{
		if (!updating)
		{
			document.getActiveOrView().setSelectedProperty(aName, aValue);
			document.setActiveObjectAndRefresh(document.getActiveOrView(), true);
			document.refreshView();
		}
	}
	
	public void loadFrom(DocView aShape)
	{
		updating = true;
		// Captured so saveTo can restore elementClass after writing the other properties.
		savedCase = aShape.model.elementClass;
		lineColorPicker.setText(ColorUtil.toHex(aShape.getBorderColor()));
		fillColorPicker.setText(ColorUtil.toHex(aShape.getFillColor()));
		gradientColorPicker.setText(ColorUtil.toHex(aShape.model.fillColor2));
		dashCombo.setSelectedItem(aShape.getDashStyle());
		double weight = aShape.getWeight();
		// Whole weights drop the decimal so they match the list, e.g. 3.0 gives "3"; 1.5 stays
		// "1.5".
		lineWidthCombo.setSelectedItem(weight == (int)weight ? String.valueOf((int)weight) : String.valueOf(weight));
		// If no size key matches the caption, the previous selection is kept.
		for (int i=0; i<sizeCombo.getItemCount(); i++)
		{
			ChoiceItem item = (ChoiceItem)sizeCombo.getItemAt(i);
			if (item.key.equals(aShape.getCaption()))
			{
				sizeCombo.setSelectedIndex(i);
				break;
			}
		}
		// If no button name matches the vertical alignment, the ButtonGroup keeps its previous
		// choice.
		for (int i=0; i<alignButtons.length; i++)
		{
			if (alignButtons[i].getName().equals(aShape.getVerticalAlign()))
			{
				alignButtons[i].setSelected(true);
				break;
			}
		}
		// getGradual is used directly as an index into the shared icon array.
		gradualButton.setIcon(ColorPickerButton.icons[aShape.getGradual()]);
		// The model values are turned into strings to match the combo entries, e.g. a rotate of 45
		// selects "45".
		rotateCombo.setSelectedItem(String.valueOf(aShape.model.rotate));
		arcCombo.setSelectedItem(String.valueOf(aShape.model.arc));
		marginCombo.setSelectedItem(String.valueOf(aShape.model.margin));
		updating = false;
	}

	/**
	 * Writes the controls directly onto the given view without going through notifyChange. Colors
	 * that fail to parse fall back to null, and a width that fails to parse becomes zero. Filter,
	 * rotate, arc and margin are written only when their combo has a selection.
	 */
	public void saveTo(DocView aShape)
	{
		aShape.setBorderColor(ColorUtil.parseColor(lineColorPicker.getText(), null));
		aShape.setFillColor(ColorUtil.parseColor(fillColorPicker.getText(), null));
		aShape.setDashStyle((String)dashCombo.getSelectedItem());
		aShape.setWeight(ValueConverter.toDoubleOrZero(lineWidthCombo.getSelectedItem()));
		for (int i=0; i<alignButtons.length; i++)
		{
			if (alignButtons[i].isSelected())
			{
				alignButtons[i].setSelected(true);
				aShape.setAlignment(alignButtons[i].getName());
				break;
			}
		}
		// The gradient type is read back from the button's icon, not from a stored field.
		aShape.setGradual(ColorPickerButton.indexOf(gradualButton));
		aShape.setFillColor2(ColorUtil.parseColor(gradientColorPicker.getText(), null));
		if (filterCombo.getSelectedItem() != null)
			aShape.putProperty("filter", ((ChoiceItem)filterCombo.getSelectedItem()).key);
		if (rotateCombo.getSelectedItem() != null)
			aShape.putProperty("rotate", rotateCombo.getSelectedItem().toString());
		if (arcCombo.getSelectedItem() != null)
			aShape.putProperty("arc", arcCombo.getSelectedItem().toString());
		if (marginCombo.getSelectedItem() != null)
			aShape.putProperty("margin", marginCombo.getSelectedItem().toString());
		
		// Restores the elementClass captured by the last loadFrom, after the other setters have
		// run.
		aShape.model.elementClass = savedCase;
	}

	/**
	 * All three ColorFields share this listener, and each one's name is the property key: "color",
	 * "fillColor" or "fillColor2".
	 */
	public void stateChanged(ChangeEvent ce)
	{
		final ColorField colorField = (ColorField)ce.getSource();
		notifyChange(colorField.getName(), colorField.getColor());
	}
	
	/**
	 * Builds a new cell for each entry; the cell draws the width rather than the number.
	 */
	static class LineWidthRenderer extends JComponent implements ListCellRenderer
	{
		final ShapeToolBar owner;
		LineWidthRenderer(ShapeToolBar base)
		{
			owner = base;
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) 
		{
			return new LineWidthCell(owner, (String)value, isSelected);
		}
	}
	static class LineWidthCell extends JLabel
	{
		final ShapeToolBar owner;
		
		public boolean selected;
		public LineWidthCell(ShapeToolBar base, String aName, boolean isSelected)
		{
			owner = base;
			setText(aName);
			selected = isSelected;
		}
		public void paintComponent(Graphics g)
		{
			// The label text is the stroke width, so "0.5" draws a half-unit line; every list
			// entry is numeric, so the parse succeeds.
			BasicStroke s = new BasicStroke(Float.parseFloat(getText()), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 20.0f);
			Graphics2D g2 = (Graphics2D)g;
			// A selected entry gets the look-and-feel combo highlight behind its sample line.
			if (selected)
			{
		        g2.setColor(UIManager.getColor("ComboBox.selectionBackground"));
		        g2.fillRect(0, 0, getWidth(), getHeight());
		        g2.setColor(Color.BLACK);
			}
			g2.setStroke(s);
			// Only a horizontal line through the middle is drawn; super.paintComponent is not
			// called, so the label text never shows.
			g2.draw(new Line2D.Double(0, getHeight()/2, getWidth(), getHeight()/2));
			g2.setColor(Color.BLACK);
		}
	}
	static class DashStyleRenderer extends JComponent implements ListCellRenderer
	{
		final ShapeToolBar owner;
		DashStyleRenderer(ShapeToolBar base)
		{
			owner = base;
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) 
		{
			return new DashStyleCell(owner, (String)value, isSelected);
		}
	}
	static class DashStyleCell extends JLabel
	{
		final ShapeToolBar owner;		
		public boolean selected;
		public DashStyleCell(ShapeToolBar base, String aName, boolean isSelected)
		{
			owner = base;
			setText(aName);
			selected = isSelected;
		}
		public void paintComponent(Graphics g)
		{
			Stroke s = null;
			String txt = getText();
			// An empty string or "0" means a solid 1-unit line.
			if (txt.length() == 0 || txt.equals("0"))
			{
				s = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f);
			}			
			else if (!txt.startsWith("@"))
			{
				// A list such as "5,2" becomes a dash of 5 on and 2 off; any segment that fails to
				// parse counts as 0.
				String[] segs = txt.split(",");
				float[] dash = new float[segs.length];
				for (int i=0; i<segs.length; i++)
				{
					try
					{
						dash[i] = Float.parseFloat(segs[i]);
					} catch (Exception x){
						dash[i] = 0.0f;
					}
				}
				try
				{
					// BasicStroke rejects some dash arrays, such as all zeros, with an exception,
					// which falls back to a solid line.
					s = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dash, 1.0f);
				} catch (Exception x){
					s = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f);
				}
			}
			else
			{
				// The text after "@" is handed to StrokeFactory as a text stroke, using a plain
				// 10-point font.
				s = StrokeFactory.createTextStroke(txt.substring(1), FontLoader.getFont("", Font.PLAIN, 10.0f), false, true);
			}
			Graphics2D g2 = (Graphics2D)g;
			if (selected)
			{
		        g2.setColor(UIManager.getColor("ComboBox.selectionBackground"));
		        g2.fillRect(0, 0, getWidth(), getHeight());
		        g2.setColor(Color.BLACK);
			}
			g2.setStroke(s);
			g2.draw(new Line2D.Double(0, getHeight()/2, getWidth(), getHeight()/2));
		}
	}
	
	/**
	 * Renders the entry string as the icon "align" plus that value instead of as text.
	 */
	static class AlignRenderer extends JComponent implements ListCellRenderer
	{
		final ShapeToolBar owner;
		AlignRenderer(ShapeToolBar base)
		{
			owner = base;
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) 
		{
			return new AlignCell(owner, (String)value, isSelected);
		}
	}
	static class AlignCell extends JLabel
	{
		final ShapeToolBar owner;
		
		public boolean selected;
		public AlignCell(ShapeToolBar base, String aName, boolean isSelected)
		{
			owner = base;
			setText(aName);
			selected = isSelected;
		}
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			if (selected)
			{
		        g2.setColor(UIManager.getColor("ComboBox.selectionBackground"));
		        g2.fillRect(0, 0, getWidth(), getHeight());
		        g2.setColor(Color.BLACK);
			}
			Image img = Resource.getIcon("align"+getText()).getImage();
			// The icon is drawn 10 pixels from the left and centered vertically, e.g. a 16-high
			// image in a 24-high cell is drawn at y = 4.
			g2.drawImage(img, 10, (getHeight()-img.getHeight(null))/2, null);
		}
	}
	
}
