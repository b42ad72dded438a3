/*
 * Modal page-setup dialog that edits a PageSize through text fields for width, height and four
 * margins, all in pixels. Picking a named paper converts its millimetre size to pixels with
 * DocLoader2.dpi and fills the width and height fields. setPageSize copies a size into the fields
 * and sets the orientation radios from it. On confirm the fields are parsed back, each falling
 * back to the stored size, and the result becomes pageSize, which getSourceDoc then returns.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 页面设置对话框: 纸张大小、方向与页边距(像素, DocLoader2.dpi).
 */
public class PrintSettings extends BaseDialog {
	/** 纸张名称与大小(毫米) */
	private static final String[][] PAPERS = {{"A4", "210", "297"}, {"A3", "297", "420"}, {"A5", "148", "210"},
			{"B5", "176", "250"}, {"Letter", "216", "279"}, {"Legal", "216", "356"}};

	public PageSize pageSize = new PageSize();
	public JRadioButton portraitRadio = new JRadioButton("纵向", true);
	public JRadioButton landscapeRadio = new JRadioButton("横向");
	private ChoiceBox paperBox = new ChoiceBox();

	public PrintSettings() {
		setTitle("页面设置");
		setModal(true);
		paperBox.setEditable(false);
		paperBox.addItem("自定义");
		for (int i = 0; i < PAPERS.length; i++) {
			paperBox.addItem(PAPERS[i][0]);
		}
		paperBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Entry 0 is the custom choice, so subtracting one maps the selection onto PAPERS;
				// custom yields -1 and leaves the fields as typed. Named sizes are written
				// portrait, with the smaller side as width.
				int i = paperBox.getSelectedIndex() - 1;
				if (i >= 0) {
					setValue("width", String.valueOf(mmToPx(PAPERS[i][1])));
					setValue("height", String.valueOf(mmToPx(PAPERS[i][2])));
				}
			}
		});
		items.add(new FormField("paper", "纸张", paperBox));
		String[][] fields = {{"width", "宽度"}, {"height", "高度"}, {"top", "上边距"}, {"bottom", "下边距"},
				{"left", "左边距"}, {"right", "右边距"}};
		for (int i = 0; i < fields.length; i++) {
			items.add(new FormField(fields[i][0], fields[i][1], new SearchTextField()));
		}
		ButtonGroup group = new ButtonGroup();
		group.add(portraitRadio);
		group.add(landscapeRadio);
		JPanel orient = new JPanel(new FlowLayout(FlowLayout.LEFT));
		orient.add(portraitRadio);
		orient.add(landscapeRadio);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(orient, BorderLayout.NORTH);
		getContentPane().add(createPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 320);
		// Fills the fields from the default PageSize so they start populated.
		setPageSize(pageSize);
	}

	private static int mmToPx(String mm) {
		// Converts millimetres to pixels at DocLoader2.dpi pixels per inch, with 25.4 mm to the
		// inch. If dpi were 96, A4's 210 mm gives 210*96/25.4 = 793.7, rounded to 794.
		return Math.round(Integer.parseInt(mm) * DocLoader2.dpi / 25.4f);
	}

	/** 显示纸张 */
	public void setPaper(PageSize paper) {
		if (paper != null) {
			setPageSize(paper);
		}
	}

	public void setPageSize(PageSize size) {
		pageSize = size;
		setValue("width", String.valueOf(size.width));
		setValue("height", String.valueOf(size.height));
		setValue("top", String.valueOf(size.topMargin));
		setValue("bottom", String.valueOf(size.bottomMargin));
		setValue("left", String.valueOf(size.leftMargin));
		setValue("right", String.valueOf(size.rightMargin));
		// Orientation is only derived here, from the proportions; a square page counts as
		// portrait.
		landscapeRadio.setSelected(size.width > size.height);
		portraitRadio.setSelected(size.width <= size.height);
	}

	/** 纸张大小 */
	public PageSize getPaperSize() {
		// Reads only width and height; each field passes the stored pageSize value to
		// ValueConverter.toInt as its default.
		return new PageSize(ValueConverter.toInt(getValue("width"), pageSize.width),
				ValueConverter.toInt(getValue("height"), pageSize.height));
	}

	/** 纸张大小与页边距 */
	public PageSize getMargins() {
		return new PageSize(ValueConverter.toInt(getValue("width"), pageSize.width),
				ValueConverter.toInt(getValue("height"), pageSize.height),
				ValueConverter.toInt(getValue("top"), pageSize.topMargin),
				ValueConverter.toInt(getValue("bottom"), pageSize.bottomMargin),
				ValueConverter.toInt(getValue("left"), pageSize.leftMargin),
				ValueConverter.toInt(getValue("right"), pageSize.rightMargin));
	}

	/** 当前的纸张 */
	public PageSize getSourceDoc() {
		return pageSize;
	}

	public void confirm() {
		// Stores the parsed values before the base confirm, so once the modal dialog returns,
		// pageSize and getSourceDoc hold the edited size.
		pageSize = getMargins();
		super.confirm();
	}
}
