/*
 * Property editor whose text holds a gradient type number, with one popup of gradient icons shared
 * by all instances. The icons and the popup are built once during static initialization. Each
 * popup button hides the menu and forwards its click to the static pickListener. onReset installs
 * a listener that maps the clicked button back to a type through its icon, writes that type as
 * text, and then shows the popup under the action button, so only the most recently reset editor
 * receives the pick.
 */
package com.hg.doc;

import com.hg.swing.PathField;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * 渐变类型: 0 无渐变, n=1..20 为方向 (n-1)/4 与变化 (n-1)%4 (见 Gradients). 作为属性编辑器时
 * 文本为渐变类型, 按钮弹出渐变图标.
 */
public class ColorPickerButton extends PathField {
	public static final int COUNT = 21;

	/** 各渐变类型的图标 */
	public static ImageIcon[] icons = createIcons();

	/** 选中图标时通知的监听器 */
	public static ActionListener pickListener;

	/** 渐变图标的弹出菜单 */
	public static JPopupMenu popupMenu = createMenu();

	private static ImageIcon[] createIcons() {
		ImageIcon[] result = new ImageIcon[COUNT];
		for (int i = 0; i < COUNT; i++) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Rectangle r = new Rectangle(0, 0, 16, 16);
			g.setColor(Color.WHITE);
			g.fill(r);
			// Type 0 is a solid blue square; types 1 to 20 pass direction (i-1)/4 and variant
			// (i-1)%4, e.g. type 6 gives direction 1, variant 1.
			if (i == 0) {
				g.setColor(Color.BLUE);
				g.fill(r);
			} else {
				Gradients.fillGradientShape(g, (i - 1) / 4, (i - 1) % 4, r, Color.BLUE, Color.WHITE);
			}
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, 15, 15);
			g.dispose();
			result[i] = new ImageIcon(img);
		}
		return result;
	}

	private static JPopupMenu createMenu() {
		JPopupMenu menu = new JPopupMenu();
		// With four columns, the 21 buttons fill six rows.
		JPanel panel = new JPanel(new GridLayout(0, 4));
		for (int i = 0; i < COUNT; i++) {
			JButton b = new JButton(icons[i]);
			b.setToolTipText(i == 0 ? "无渐变" : "渐变" + i);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					popupMenu.setVisible(false);
					if (pickListener != null) {
						pickListener.actionPerformed(e);
					}
				}
			});
			panel.add(b);
		}
		menu.add(panel);
		return menu;
	}

	/** 按钮图标对应的渐变类型; 不是渐变图标时为0 */
	public static int indexOf(JButton button) {
		for (int i = 0; i < icons.length; i++) {
			// Matching is by icon identity, so only buttons built from this array are recognized.
			if (icons[i] == button.getIcon()) {
				return i;
			}
		}
		return 0;
	}

	public ColorPickerButton() {
		super("");
	}

	protected void onReset() {
		pickListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = indexOf((JButton) e.getSource());
				// Type 0 is written as empty text rather than "0".
				setText(index == 0 ? "" : String.valueOf(index));
				fireChanged();
			}
		};
		popupMenu.show(actionButton, 0, actionButton.getHeight());
	}
}
