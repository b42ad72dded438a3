/*
 * Toolbar for editing the polygon that is the builder's active object, fetched as a PolygonTool on
 * each click. Its two toggles set the tool's add and clear modes and exclude each other. The arrow
 * buttons shift the shape by 8 units, the zoom buttons scale it, and the polygon button opens a
 * dialog that sets the number of sides.
 */
package com.hg.doc;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.Resource;
import com.hg.util.ValueConverter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 多边形绘制工具条
 * 
 */
public class ShapeToolBar2 extends JToolBar {
	/**
	 * editToggle drives PolygonTool.addMode and clearToggle drives clearMode; selecting either one
	 * deselects the other and switches its mode off.
	 */
	private JToggleButton editToggle;
	private JToggleButton clearToggle;

	private DocBuilder owner;

	public ShapeToolBar2(final DocBuilder owner) {
		super("多边形");
		this.owner = owner;
		setRollover(true);
		setVisible(false);
		JButton polygonButton = new JButton(Resource.getIcon("polygon"));
		polygonButton.setToolTipText("设置点数");
		polygonButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPolygonClick();
			}
		});
		add(polygonButton);

		editToggle = new JToggleButton(Resource.getIcon("edit"));
		editToggle.setToolTipText("绘制");
		editToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PolygonTool pe = getEditor();
				// Deselecting this toggle only turns addMode off; clearMode is left as it was.
				pe.addMode = ((JToggleButton) evt.getSource()).isSelected();
				if (editToggle.isSelected()) {
					clearToggle.setSelected(false);
					pe.clearMode = false;
				}
			}
		});
		add(editToggle);

		clearToggle = new JToggleButton(Resource.getIcon("clear"));
		clearToggle.setToolTipText("清除");
		clearToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PolygonTool pe = getEditor();
				pe.clearMode = ((JToggleButton) evt.getSource()).isSelected();
				if (clearToggle.isSelected()) {
					editToggle.setSelected(false);
					pe.addMode = false;
				}
			}
		});
		add(clearToggle);

		JButton upButton = new JButton(Resource.getIcon("up"));
		upButton.setToolTipText("上移");
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Negative y moves up, and each click shifts by 8 units.
				getEditor().translate(0, -8);
			}
		});
		add(upButton);

		JButton downButton = new JButton(Resource.getIcon("down"));
		downButton.setToolTipText("下移");
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getEditor().translate(0, 8);
			}
		});
		add(downButton);

		JButton leftButton = new JButton(Resource.getIcon("left"));
		leftButton.setToolTipText("左移");
		leftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getEditor().translate(-8, 0);
			}
		});
		add(leftButton);

		JButton rightButton = new JButton(Resource.getIcon("right"));
		rightButton.setToolTipText("右移");
		rightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getEditor().translate(8, 0);
			}
		});
		add(rightButton);

		JButton zoomOutBtn = new JButton(Resource.getIcon("zoomout"));
		zoomOutBtn.setToolTipText("放大");
		zoomOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click scales by 1.25, so two clicks give 1.5625.
				getEditor().scale(1.25);
			}
		});
		add(zoomOutBtn);

		JButton zoomInBtn = new JButton(Resource.getIcon("zoomin"));
		zoomInBtn.setToolTipText("缩小");
		zoomInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 0.75 is not the inverse of 1.25: one enlarge followed by one shrink leaves
				// 0.9375 of the size.
				getEditor().scale(0.75);
			}
		});
		add(zoomInBtn);
	}

	protected void onPolygonClick() {
		showPointDialog(getEditor());
	}

	/**
	 * Starts from the current side count. pointsText without a comma is read as an integer, with 3
	 * as the fallback passed to ValueConverter.toInt, while text with commas uses the size of the
	 * parsed point list. Choices 3 to 9 are offered, but the box is editable.
	 */
	protected static void showPointDialog(PolygonTool pe) {
		PolygonElement pElement = (PolygonElement) pe.model;
		int points = 3;
		if (pElement.pointsText.indexOf(",") < 0) {
			points = ValueConverter.toInt(pElement.pointsText, 3);
		} else {
			points = pElement.points.size();
		}

		ChoiceBox cb = new ChoiceBox();
		cb.setEditable(true);
		for (int i = 3; i < 10; i++) {
			cb.addItem(String.valueOf(i));
		}
		cb.setSelectedItem(String.valueOf(points));
		Object[] items = new Object[1];
		items[0] = cb;
		String[] strs = new String[] { "确定", "取消" };
		int j = JOptionPane.showOptionDialog(null, items, "多边形点数", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
				null, strs, strs[0]);
		// YES_OPTION is 0, the index of the first button, so only that button applies the value;
		// closing the dialog returns -1 and changes nothing.
		if (j == JOptionPane.YES_OPTION) {
			String v = ((ChoiceBox) items[0]).getSelectedItem().toString();
			if (v != null) {
				try {
					// The sign is dropped, so "-5" sets 5 sides; text that is not an integer shows
					// an error instead.
					pe.setSideCount(Math.abs(Integer.parseInt(v)));
				} catch (Exception e) {
					ErrorHandler.showError(new Exception("错误的整数"));
				}
			}
		}
	}

	/**
	 * Casts the builder's active object, so every handler presumes a PolygonTool is active.
	 */
	private PolygonTool getEditor() {
		return (PolygonTool) owner.getActiveOrView();
	}
}
