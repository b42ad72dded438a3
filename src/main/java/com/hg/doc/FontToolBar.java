/*
 * Toolbar of font controls whose changes go through setProperty to the builder's active editor via
 * applyPropertyToSelection. selectRun works the other way, loading a text run's font, underline
 * and strikethrough into the controls. The updating flag is raised around that and around
 * refilling the font list, so the listeners fired by those changes from code don't write back.
 * Errors from applying a property are shown in a dialog rather than thrown.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ColorField;
import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 字体工具条: 字体、字号、粗斜体、下划线、删除线与文字颜色, 作用于当前编辑器的选中文字.
 */
public class FontToolBar extends JToolBar {
	private final DocBuilder builder;
	public ChoiceBox fontNameBox = new ChoiceBox();
	public ChoiceBox fontSizeBox = new ChoiceBox();
	/** 插入字符时使用的字体 */
	public ChoiceBox charCombo = fontNameBox;
	private JToggleButton boldButton = new JToggleButton(Resource.getIcon("bold"));
	private JToggleButton italicButton = new JToggleButton(Resource.getIcon("italic"));
	private JToggleButton underlineButton = new JToggleButton(Resource.getIcon("underline"));
	private JToggleButton throughButton = new JToggleButton(Resource.getIcon("through"));
	private ColorField colorField = new ColorField(Color.BLACK);
	/** 显示选中文字的属性时不回写 */
	private boolean updating = false;

	public FontToolBar(DocBuilder builder) {
		super("字体");
		this.builder = builder;
		setRollover(true);
		setFloatable(false);
		fontNameBox.setEditable(true);
		fontNameBox.setPreferredSize(new Dimension(140, 24));
		fontNameBox.setMaximumSize(new Dimension(140, 24));
		fillFontNames();
		// The initial font name and size come from the saved settings, with defaults when they are
		// absent.
		fontNameBox.setSelectedItem(Config.getSettingOr("fontName", "宋体"));
		fontSizeBox.setEditable(true);
		String[] sizes = {"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
		for (int i = 0; i < sizes.length; i++) {
			fontSizeBox.addItem(sizes[i]);
		}
		fontSizeBox.setSelectedItem(Config.getSettingOr("fontSize", "14"));
		fontSizeBox.setPreferredSize(new Dimension(50, 24));
		fontSizeBox.setMaximumSize(new Dimension(50, 24));
		add(fontNameBox);
		add(fontSizeBox);
		addSeparator();
		String[][] tips = {{"粗体", "fontBold"}, {"斜体", "fontItalic"}, {"下划线", "fontUnderline"}, {"删除线", "fontThroughline"}};
		JToggleButton[] buttons = {boldButton, italicButton, underlineButton, throughButton};
		for (int i = 0; i < buttons.length; i++) {
			// Each toggle sends its property name with the text true or false, taken from its new
			// state.
			final String name = tips[i][1];
			final JToggleButton b = buttons[i];
			b.setToolTipText(tips[i][0]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setProperty(name, String.valueOf(b.isSelected()));
				}
			});
			add(b);
		}
		colorField.setMaximumSize(new Dimension(90, 24));
		add(colorField);
		// Listeners are attached only after the initial selections above, so setting up the boxes
		// does not apply any property.
		fontNameBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (fontNameBox.getSelectedItem() != null) {
					setProperty("fontName", fontNameBox.getSelectedItem().toString());
				}
			}
		});
		fontSizeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (fontSizeBox.getSelectedItem() != null) {
					setProperty("fontSize", fontSizeBox.getSelectedItem().toString());
				}
			}
		});
		colorField.changeListener = new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// Color changes pass the Color object itself, not text.
				setProperty("fontColor", colorField.getColor());
			}
		};
	}

	/** 与段落工具条放在一起 */
	public void attachParagraphBar(ParagraphToolBar bar) {
		addSeparator();
		add(bar);
	}

	/** 字体列表: 系统字体与字体目录中的字体 */
	public void fillFontNames() {
		// The previous selection is restored after the list is rebuilt.
		Object sel = fontNameBox.getSelectedItem();
		updating = true;
		fontNameBox.removeAllItems();
		String[] names = FontLoader.getFontNames();
		for (int i = 0; i < names.length; i++) {
			fontNameBox.addItem(names[i]);
		}
		if (sel != null) {
			fontNameBox.setSelectedItem(sel);
		}
		updating = false;
	}

	/** 把文字属性作用于当前编辑器 */
	public void setProperty(String name, Object value) {
		// Suppressed while the controls are being set from code.
		if (updating) {
			return;
		}
		try {
			builder.getActiveOrView().applyPropertyToSelection(name, value);
		} catch (Exception e) {
			ErrorHandler.showError(null, e);
		}
	}

	/** 显示文字块的属性 */
	public void selectRun(TextRun run) {
		updating = true;
		Font f = run.getBaseFont();
		// Name, size, bold and italic change only when the run has a base font; underline and
		// strikethrough are always updated.
		if (f != null) {
			fontNameBox.setSelectedItem(f.getFamily());
			// The size is matched as text, so a 12-point font selects the entry "12".
			fontSizeBox.setSelectedItem(String.valueOf(f.getSize()));
			boldButton.setSelected(f.isBold());
			italicButton.setSelected(f.isItalic());
		}
		underlineButton.setSelected(run.isUnderline());
		throughButton.setSelected(run.isThroughline());
		updating = false;
	}

	/** 空文字块: 工具条的设置成为新文字的属性 */
	public void clearRun(TextRun run) {
		// Shows the empty run's attributes in the same way as selectRun.
		selectRun(run);
	}
}
