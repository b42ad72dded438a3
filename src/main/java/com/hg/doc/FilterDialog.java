/*
 * Non-modal dialog for choosing an image filter and its parameters for the current selection of a
 * DocBuilder's active view. The left list takes its entries from ElementPropertyPanel's filter
 * combo model. Choosing an entry shows its editor on the right, taken from a per-key cache, and
 * with auto-apply on it writes the entry's key as the :filter property. Editors come from a
 * registered XImgFilter with a matching name or, failing that, from FilterParamEditor, which
 * builds slider, combo and color fields for known keys. Parameters reach the view as :filterParam
 * through the Apply button, through the dialog's actionPerformed, or through
 * FilterParamEditor.applyParams when auto-apply is ticked.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.xdoc.XImgFilter;
import com.hg.xdoc.XImgFilterEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FilterDialog extends BaseDialog implements ActionListener {
	private JList filterList;
	private JSplitPane splitPane;
	private JCheckBox autoApplyBox;
	private DocBuilder doc;
	/**
	 * Maps a filter key to its editor, so each editor and the values set in it survive switching
	 * between list entries.
	 */
	private HashMap editorCache = new HashMap();
	/**
	 * Editor whose panel is shown now; Apply and actionPerformed read their parameters from it.
	 */
	private XImgFilterEditor currentEditor;

	/**
	 * Finds the key by a linear scan of the list model; an unknown key changes nothing.
	 */
	public void selectFilter(String filter) {
		ListModel listModel = filterList.getModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			ChoiceItem item = (ChoiceItem) listModel.getElementAt(i);
			if (item.key.equals(filter)) {
				// Changing the selection also fires the list listener, which with auto-apply on
				// writes :filter to the view.
				filterList.setSelectedIndex(i);
				filterList.scrollRectToVisible(filterList.getCellBounds(i, i));
				splitPane.setRightComponent(getEditorComponent((ChoiceItem) listModel.getElementAt(i)));
				break;
			}
		}
	}

	public FilterDialog(DocBuilder doc) {
		this.doc = doc;
		setModal(false);
		setTitle("滤镜");
		setSize(400, 200);

		splitPane = new JSplitPane();
		filterList = new JList();
		filterList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				splitPane.setRightComponent(getEditorComponent((ChoiceItem) filterList.getSelectedValue()));
				// The choice is written at once only with the box ticked; otherwise the Apply
				// button writes it.
				if (autoApplyBox.isSelected())
					FilterDialog.this.doc.getActiveOrView().setSelectedProperty(":filter",
							((ChoiceItem) filterList.getSelectedValue()).key);
			}
		});
		filterList.setModel(ElementPropertyPanel.createFilterCombo().getModel());
		// Only the first entry's label is replaced by a single space; its key stays, so selecting
		// it still writes that key.
		ChoiceItem item = (ChoiceItem) filterList.getModel().getElementAt(0);
		item.label = " ";
		splitPane.setLeftComponent(new JScrollPane(filterList));
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(120);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		autoApplyBox = new JCheckBox("自动应用");
		// Auto-apply starts ticked, so list, slider, combo and color changes take effect
		// immediately.
		autoApplyBox.setSelected(true);
		panel.add(autoApplyBox);
		JButton applyButton = new JButton("应用");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FilterDialog.this.doc.getActiveOrView().setSelectedProperty(":filter",
						((ChoiceItem) filterList.getSelectedValue()).key);
				// currentEditor stays null until some entry has been shown, and in that case only
				// :filter is written.
				if (currentEditor != null)
					FilterDialog.this.doc.getActiveOrView().setSelectedProperty(":filterParam", currentEditor.getParam());
			}
		});
		panel.add(applyButton);
		JButton closeButton = new JButton("关闭");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only hides the dialog; the cached editors and the selection stay for the next
				// time it is shown.
				setVisible(false);
			}
		});
		panel.add(closeButton);
		getContentPane().add(panel, BorderLayout.SOUTH);
		centerOnScreen();
	}

	private Component getEditorComponent(ChoiceItem item) {
		// An editor is built once per key, and later calls reuse it with the values the user set.
		if (!editorCache.containsKey(item.key)) {
			currentEditor = null;
			// A filter registered under the same name supplies its own editor and takes precedence
			// over the built-in fields.
			if (FilterRegistry.imageFilters != null) {
				for (int i = 0; i < FilterRegistry.imageFilters.size(); i++) {
					XImgFilter filter = (XImgFilter) FilterRegistry.imageFilters.get(i);
					if (item.key.equals(filter.getName())) {
						currentEditor = filter.createEditor();
						break;
					}
				}
			}
			
			// Keys with no registered filter get the generic editor, whose fields depend on the
			// key.
			if (currentEditor == null)
				currentEditor = new FilterParamEditor(this, item.key);
			// The dialog is the listener, so an editor that calls it triggers actionPerformed and
			// submits its parameters.
			currentEditor.setChangeListener(this);
			editorCache.put(item.key, currentEditor);
		}
		// Reassigned on every call so that currentEditor is the editor being shown, whether it is
		// new or cached.
		currentEditor = (XImgFilterEditor) editorCache.get(item.key);
		return currentEditor.getComp("");
	}

	private FormField createSpacerParam() {
		FormField spacer = new FormField("", "", new JLabel());
		// Appended after each filter's own fields; getParam stops one field short of the end, so
		// this blank field never enters the parameter string.
		spacer.weight = 100;
		return spacer;
	}

	/** 滤镜编辑器参数改变后提交参数 */
	public void actionPerformed(ActionEvent e) {
		// Unlike applyParams, this ignores the auto-apply box and submits whichever editor is
		// current when it is called.
		doc.getActiveOrView().setSelectedProperty(":filterParam", currentEditor.getParam());
	}

	/**
	 * Editor for filters without a registered one: a panel of form fields chosen by key, whose
	 * values getParam joins.
	 */
	static class FilterParamEditor implements XImgFilterEditor {
		private JPanel panel;
		private ArrayList paramList;
		final FilterDialog dialog;

		public FilterParamEditor(FilterDialog dialog, String filter) {
			this.dialog = dialog;
			// items holds this editor's fields only while buildParamPanel runs.
			dialog.items = buildParams(filter);
			// createPanel builds from the dialog's items, so the list has to be assigned before
			// this call and cleared after it.
			panel = dialog.createPanel();
			dialog.items = null;
		}

		private ArrayList buildParams(String filter) {
			// Fields are named p0, p1 and so on in the order they are added; getParam reads them
			// back by these names, so this order sets the order of the values.
			paramList = new ArrayList();
			int index = 0;
			if (filter.equals("transparent")) {
				// SliderParam arguments are min, max, start, major and minor tick spacing: here 0
				// to 255 starting at 128, labelled every 50 with ticks every 10.
				paramList.add(new FormField("p" + (index++), "透明度", new SliderParam(this, 0, 255, 128, 50, 10)));
			}
			else if (filter.equals("gradual")) {
				// A minor spacing of -1 leaves out minor ticks; this slider covers types 1 to 18.
				paramList.add(new FormField("p" + (index++), "渐变类型", new SliderParam(this, 1, 18, 1, 1, -1)));
			}
			else if (filter.equals("bin") || filter.equals("edge")) {
				paramList.add(new FormField("p" + (index++), "亮度", new SliderParam(this, 0, 255, 128, 50, 10)));
				paramList.add(new FormField("p" + (index++), "前景色", new ColorParam(this, Color.BLACK)));
				paramList.add(new FormField("p" + (index++), "背景色", new ColorParam(this, Color.WHITE)));
			}
			else if (filter.equals("contrast")) {
				paramList.add(new FormField("p" + (index++), "对比度", new SliderParam(this, 0, 100, 0, 10, -1)));
			}
			else if (filter.equals("rotate") || filter.equals("shear")) {
				paramList.add(new FormField("p" + (index++), "角度", new SliderParam(this, 0, 360, 0, 90, 30)));
			}
			else if (filter.equals("twirl")) {
				paramList.add(new FormField("p" + (index++), "角度", new SliderParam(this, 0, 360, 90, 90, 30)));
			}
			else if (filter.equals("light")) {
				paramList.add(new FormField("p" + (index++), "角度", new SliderParam(this, 0, 360, 150, 90, 30)));
			}
			else if (filter.equals("3d")) {
				// Editable combos offer preset values and start on the given one, here depth 10.
				paramList.add(new FormField("p" + (index++), "深度", new ComboParam(this, new String[] {"5", "10", "15",
						"20", "25", "30"}, "10")));
				paramList.add(new FormField("p" + (index++), "x变化系数", new ComboParam(this, new String[] {"-2", "-1",
						"0", "1", "2"}, "1")));
				paramList.add(new FormField("p" + (index++), "y变化系数", new ComboParam(this, new String[] {"-2", "-1",
						"0", "1", "2"}, "1")));
			}
			else if (filter.equals("glint")) {
				paramList.add(new FormField("p" + (index++), "起始值", new SliderParam(this, 0, 100, 0, 10, 80)));
			}
			else if (filter.equals("emboss")) {
				paramList.add(new FormField("p" + (index++), "角度", new SliderParam(this, 0, 360, 90, 90, -90)));
				paramList.add(new FormField("p" + (index++), "背景色", new ColorParam(this, new Color(127, 127, 127))));
			}
			else if (filter.equals("shadow")) {
				// The only range below zero: -20 to 20, starting at 0.
				paramList.add(new FormField("p" + (index++), "距离", new SliderParam(this, -20, 20, 0, 10, 5)));
			}
			// Every key ends with the spacer; a key not listed above gets only the spacer, and
			// getParam then returns an empty string.
			paramList.add(dialog.createSpacerParam());
			return paramList;
		}

		protected void applyParams() {
			// With auto-apply off nothing is sent; the values wait for the dialog's Apply button,
			// which reads getParam from the current editor.
			if (dialog.autoApplyBox.isSelected())
				dialog.doc.getActiveOrView().setSelectedProperty(":filterParam", getParam());
		}

		/** XImgFilterEditor methods */
		public Component getComp(String id) {
			return panel;
		}
		/**
		 * The listener is not stored; the field classes below call applyParams directly instead.
		 */
		public void setChangeListener(ActionListener listener) {
		}
		public String getParam() {
			// All editors share the one dialog, so items is pointed at this list before
			// names are resolved. It stays set afterwards.
			dialog.items = paramList;
			StringBuffer b = new StringBuffer();
			// For bin this joins p0, p1 and p2, that is the slider value and then both colors,
			// each in the form getValue returns.
			for (int i = 0; i < paramList.size() - 1; i++) {
				if (i > 0)
					b.append(",");
				b.append(dialog.getValue(((FormField) paramList.get(i)).name));
			}
			return b.toString();
		}
		
		static class SliderParam extends JSlider {
			final FilterParamEditor editor;

			public SliderParam(FilterParamEditor editor, int min, int max, int value, int major, int minor) {
				super(min, max, value);
				this.editor = editor;
				setPaintLabels(true);
				setMajorTickSpacing(major);
				// Zero or a negative value skips minor ticks.
				if (minor > 0) {
					setMinorTickSpacing(minor);
				}
				setPaintTicks(true);
				addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						JSlider source = (JSlider) e.getSource();
						// The tooltip shows the exact value; each change, including each step of a
						// drag, then calls applyParams.
						source.setToolTipText(String.valueOf(source.getValue()));
						editor.applyParams();
					}
				});
			}
		}
		
		static class ComboParam extends ChoiceBox {
			final FilterParamEditor editor;

			public ComboParam(FilterParamEditor editor, String[] values, String value) {
				this.editor = editor;
				// Editable, so values outside the presets can be typed.
				setEditable(true);
				for (int i = 0; i < values.length; i++) {
					addItem(values[i]);
				}
				if (value != null)
					setSelectedItem(value);
				addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// Each action from the box re-sends the whole parameter string, not just
						// this field.
						editor.applyParams();
					}
				});
			}
		}
		
		static class ColorParam extends ColorField {
			final FilterParamEditor editor;

			public ColorParam(FilterParamEditor editor, Color color) {
				super(color);
				this.editor = editor;
			}
			
			/**
			 * Each new color re-sends the whole parameter string through applyParams.
			 */
			public void colorChanged(Color color) {
				editor.applyParams();
			}
		}
	}
}
