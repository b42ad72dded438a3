/*
 * Edits a border pattern: a comma-separated list of eight 0/1 flags in the order of SIDES, with
 * one check box per flag. setPattern reads a pattern into the boxes, getPattern writes all eight
 * back, and createIcon draws the lines that are set on a 16×16 image.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * 边框线: 八个边的开关 左,上,右,下,左上对角,右上对角,横中线,竖中线 (见 DocElement.paintBorder).
 */
public class PatternDialog extends BaseDialog {
	/**
	 * This order is the flag order in the pattern string and must match the rows of lines in
	 * createIcon.
	 */
	private static final String[] SIDES = {"左", "上", "右", "下", "左上斜线", "右上斜线", "横中线", "竖中线"};
	private final JCheckBox[] boxes = new JCheckBox[SIDES.length];

	public PatternDialog() {
		setTitle("边框线");
		setModal(true);
		JPanel panel = new JPanel(new GridLayout(4, 2));
		for (int i = 0; i < SIDES.length; i++) {
			boxes[i] = new JCheckBox(SIDES[i]);
			panel.add(boxes[i]);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(240, 200);
	}

	/** 空串为四边 */
	public void setPattern(String pattern) {
		// A null or empty pattern means the four outer sides. Only a trimmed "1" counts as set,
		// and boxes past the last flag stay unchecked, so "1,0,1" selects left and right.
		String[] s = (pattern == null || pattern.length() == 0 ? "1,1,1,1" : pattern).split(",");
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setSelected(i < s.length && s[i].trim().equals("1"));
		}
	}

	public String getPattern() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < boxes.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Always writes eight flags; the four outer sides give "1,1,1,1,0,0,0,0".
			sb.append(boxes[i].isSelected() ? '1' : '0');
		}
		return sb.toString();
	}

	/** 边框线的小图标 */
	public static ImageIcon createIcon(String pattern) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1));
		// Unlike setPattern, this needs a non-null pattern.
		String[] s = pattern.split(",");
		// Each row is x1, y1, x2, y2 in SIDES order, inset 1 pixel from the icon edge, with the
		// middle lines at 8.
		int[][] lines = {{1, 14, 1, 1}, {1, 1, 14, 1}, {14, 1, 14, 14}, {14, 14, 1, 14}, {1, 1, 14, 14}, {14, 1, 1, 14},
				{1, 8, 14, 8}, {8, 1, 8, 14}};
		for (int i = 0; i < lines.length && i < s.length; i++) {
			if (s[i].trim().equals("1")) {
				g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
			}
		}
		g.dispose();
		return new ImageIcon(img);
	}
}
