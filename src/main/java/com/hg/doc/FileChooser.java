/*
 * Modal path-editing dialog built around a PathEditor canvas. editPath loads a path string into
 * the canvas and shows the dialog, which blocks until OK or Cancel hides it and sets confirmed;
 * getPath then returns the canvas's SVG string. Toggle buttons in one ButtonGroup pick a drawing
 * tool by index through selectTool, plain buttons each forward one edit to the canvas, and a
 * read-only text field at the bottom is handed to the canvas as its info label.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.SearchTextField;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Path editor
 */

public class FileChooser extends BaseDialog {
	/**
	 * Created once in the constructor; every toolbar button and both accessor methods act on it.
	 */
	private PathEditor canvas;

	public String getPath() {
		// Read after editPath returns; it reflects the canvas whether the dialog was confirmed or
		// cancelled, so confirmed must be checked first.
		return canvas.toSvgString();
	}

	public void editPath(String path) {
		// Returns only after the dialog is hidden, because the constructor made it modal.
		canvas.loadPath(path);
		setVisible(true);
	}

	public FileChooser() {
		setTitle("路径编辑");

		JPanel cp = new JPanel(new BorderLayout());

		JToolBar tb = new JToolBar("工具条");
		tb.setRollover(true);

		// Grouping the toggle buttons keeps only one tool pressed at a time; the select button
		// starts pressed.
		ButtonGroup bg = new ButtonGroup();

		AbstractButton ab = new JToggleButton(Resource.getIcon("select"), true);
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(0);
			}
		});
		ab.setToolTipText("选择");
		bg.add(ab);
		tb.add(ab);

		ab = new JToggleButton(Resource.getIcon("line"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(1);
			}
		});
		ab.setToolTipText("线");
		bg.add(ab);
		tb.add(ab);

		ab = new JToggleButton(Resource.getIcon("ellipse"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(2);
			}
		});
		ab.setToolTipText("椭圆");
		bg.add(ab);
		tb.add(ab);

		ab = new JToggleButton(Resource.getIcon("rectangle"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(3);
			}
		});
		ab.setToolTipText("矩形");
		bg.add(ab);
		tb.add(ab);

		ab = new JToggleButton(Resource.getIcon("polygon"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(4);
			}
		});
		ab.setToolTipText("多边形");
		bg.add(ab);
		tb.add(ab);

		ab = new JToggleButton(Resource.getIcon("text"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTool(5);
			}
		});
		ab.setToolTipText("文本");
		bg.add(ab);
		tb.add(ab);

		tb.addSeparator();

		// The plain buttons from here on are outside the group; each applies one operation to the
		// canvas: delete the selection, make selected points smooth or corner, open or close the
		// path, and reverse its direction.
		ab = new JButton(Resource.getIcon("delete"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.deleteSelection();
			}
		});
		ab.setToolTipText("删除");
		tb.add(ab);

		ab = new JButton(Resource.getIcon("apoint"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.setSelectedSmooth(true);
			}
		});
		ab.setToolTipText("转为弧点");
		tb.add(ab);

		ab = new JButton(Resource.getIcon("lpoint"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.setSelectedSmooth(false);
			}
		});
		ab.setToolTipText("转为角点");
		tb.add(ab);

		ab = new JButton(Resource.getIcon("opath"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.setPathClosed(false);
			}
		});
		ab.setToolTipText("开放路径");
		tb.add(ab);

		ab = new JButton(Resource.getIcon("cpath"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.setPathClosed(true);
			}
		});
		ab.setToolTipText("关闭路径");
		tb.add(ab);

		ab = new JButton(Resource.getIcon("refresh"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				canvas.reversePath();
			}
		});
		ab.setToolTipText("转换方向");
		tb.add(ab);

		tb.addSeparator();

		ab = new JButton("确定", Resource.getIcon("ok"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK and Cancel differ only in the confirmed flag; both hide the dialog, which is
				// what lets editPath return.
				confirmed = true;
				setVisible(false);
			}
		});
		tb.add(ab);

		ab = new JButton("取消", Resource.getIcon("cancel"));
		ab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				setVisible(false);
			}
		});
		tb.add(ab);

		cp.add(tb, BorderLayout.NORTH);
		canvas = new PathEditor();
		cp.add(new JScrollPane(canvas), BorderLayout.CENTER);
		// Made read-only, passed to the canvas through its infoLabel field and placed along the
		// bottom edge.
		SearchTextField infoLabel = new SearchTextField();
		infoLabel.setEditable(false);
		canvas.infoLabel = infoLabel;
		cp.add(tb, BorderLayout.NORTH);
		cp.add(infoLabel, BorderLayout.SOUTH);
		getContentPane().add(cp);
		setModal(true);
		setSize(new Dimension(800, 600));
		centerOnScreen();
	}

	protected void selectTool(int tool) {
		// Only forwards the index; which toggle button looks pressed is kept by the ButtonGroup,
		// not here.
		canvas.setTool(tool);
	}
}
