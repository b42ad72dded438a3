/*
 * Month calendar panel with a header and a seven-column grid. The header has previous and next
 * buttons around a year-month title. The grid holds weekday labels, leading blank cells and one
 * button per day. The calendar field is always pinned to the first day of the shown month; setDate
 * and the arrow buttons move it and then rebuild the grid. Clicking a day button clones that
 * calendar, sets the clicked day and hands the resulting date to DatePicker.applyDate.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 日期选择弹出框中的月历: 上方翻月, 下方按日排列; 点一个日期调用 DatePicker.applyDate.
 */
public class TextValue extends JPanel implements ActionListener {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Always holds the first day of the displayed month; the day buttons rely on this when they
	 * set their own day.
	 */
	private Calendar month = Calendar.getInstance();
	private JLabel title = new JLabel("", SwingConstants.CENTER);
	/**
	 * Zero rows lets the grid grow as many rows as needed; seven columns keep one weekday per
	 * column.
	 */
	private JPanel days = new JPanel(new GridLayout(0, 7));
	private JButton prev = new JButton("<"), next = new JButton(">");

	public TextValue() {
		super(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		prev.addActionListener(this);
		next.addActionListener(this);
		top.add(prev, BorderLayout.WEST);
		top.add(title, BorderLayout.CENTER);
		top.add(next, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		setDate(new Date());
	}

	public void setDate(Date date) {
		month.setTime(date);
		// Moving to day 1 makes DAY_OF_WEEK in rebuild give the weekday the month starts on; the
		// time of day of the given date is kept.
		month.set(Calendar.DAY_OF_MONTH, 1);
		rebuild();
	}

	private void rebuild() {
		title.setText(new SimpleDateFormat("yyyy-MM").format(month.getTime()));
		days.removeAll();
		for (int i = 0; i < WEEK.length; i++) {
			days.add(new JLabel(WEEK[i], SwingConstants.CENTER));
		}
		// Number of empty cells before day 1, with Sunday in the first column: a month starting on
		// Sunday gets 0, and one starting on Saturday gets 7 - 1 = 6.
		int blank = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < blank; i++) {
			days.add(new JLabel());
		}
		for (int day = 1; day <= count; day++) {
			JButton b = new JButton(String.valueOf(day));
			b.setMargin(new java.awt.Insets(1, 1, 1, 1));
			// The action command carries the day number that actionPerformed parses back.
			b.setActionCommand(String.valueOf(day));
			b.addActionListener(this);
			days.add(b);
		}
		days.setBackground(Color.WHITE);
		// The grid content changed after layout, so revalidate and repaint are needed for the new
		// buttons to show.
		revalidate();
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == prev) {
			month.add(Calendar.MONTH, -1);
			rebuild();
		} else if (e.getSource() == next) {
			month.add(Calendar.MONTH, 1);
			rebuild();
		} else {
			// Working on a clone keeps the shown month pinned to day 1.
			Calendar c = (Calendar) month.clone();
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(e.getActionCommand()));
			DatePicker.applyDate(c.getTime());
		}
	}
}
