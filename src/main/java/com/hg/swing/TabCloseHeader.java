/*
 * A tab header for a JTabbedPane: a label that reads its title from the tab it sits in, followed
 * by a small hand-drawn close button. Both parts find their tab by calling indexOfTabComponent
 * through reflection on the pane each time they need it, so the index is never cached and stays
 * current when tabs are moved or removed. Clicking the close button selects that tab first, then
 * either passes the event to the given listener or removes the tab itself.
 */
package com.hg.swing;

import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * <p>
 * 具有点击时间并带有关闭按钮的标签页头部
 * </p>
 * 
 * 
 */
public class TabCloseHeader extends JPanel {
    private final JTabbedPane tabbedPane;

    /**
     * Close事件的处理
     * 
     * @param tabbedPane
     *            JTabbedPane
     * @param alistener
     *            ActionListener
     */
    public TabCloseHeader(final JTabbedPane tabbedPane, final ActionListener alistener) {
        // Zero gaps keep the label and button tight, and the panel is not opaque so the tab's own
        // background shows through.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.tabbedPane = tabbedPane;
        setOpaque(false);

        JLabel label = new JLabel() {
            // Looks the title up on every call, so the label always shows the tab's current title;
            // it returns null while the header is not a tab component (index -1, the converter's
            // default) and an empty string if the reflective call fails.
            public String getText() {
                try {
                    // indexOfTabComponent 通过反射调用
                    java.lang.reflect.Method indexOfTabComponentMethod = tabbedPane.getClass()
                            .getMethod("indexOfTabComponent",
                                    new Class[] { Component.class });

                    int index = ValueConverter.toInt(indexOfTabComponentMethod
                            .invoke(tabbedPane, new Object[] { TabCloseHeader.this}), -1);

                    if (index != -1) { return tabbedPane.getTitleAt(index); }
                    return null;
                } catch (Exception e) {
                    return "";
                }
            }
        };
        add(label);
        add(new CloseButton(this,alistener));
    }

    /**
     * Draws its own cross instead of using an icon, and uses the stored header to find its tab at
     * click time.
     */
    private static class CloseButton extends JButton implements ActionListener {
        final TabCloseHeader header;
        private ActionListener closeListener;

        public CloseButton(final TabCloseHeader header, final ActionListener closeActionListener) {
            this.header=header;
            this.closeListener=closeActionListener;
            // The button is 17 pixels square; paintComponent insets the cross by 6 pixels on each
            // side.
            int size = 17;
            setPreferredSize(new Dimension(size, size));
            setToolTipText("关闭");
            setUI(new BasicButtonUI());
            setContentAreaFilled(false);
            setFocusable(false);
            setBorder(BorderFactory.createEmptyBorder());
            setRolloverEnabled(true);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // Any reflection failure leaves index at -1, and the click is then ignored.
            int index = -1;
            try{
                 java.lang.reflect.Method indexOfTabComponentMethod = header.tabbedPane.getClass()
                         .getMethod("indexOfTabComponent",
                                 new Class[] { Component.class });

                 index = ValueConverter.toInt(indexOfTabComponentMethod
                         .invoke(header.tabbedPane, new Object[] { header}), -1);
            }catch(Exception ex){};
            if (index == -1) {
                return;
            } else {
                // The tab is selected before the listener runs, so a listener can read the
                // selected index to learn which tab was clicked.
                header.tabbedPane.setSelectedIndex(index);
                // Without a close listener the tab is removed here; with one, removal is left to
                // the listener.
                if (closeListener!=null){
                    closeListener.actionPerformed(e);
                }else
                    header.tabbedPane.removeTabAt(index);
            }
        }

        /**
         * Left empty so a look-and-feel change does not replace the BasicButtonUI set in the
         * constructor.
         */
        public void updateUI() {
        }

        protected void paintComponent(Graphics g) {
            // The border is painted only while the mouse is over the button.
            setBorderPainted(getModel().isRollover());
            super.paintComponent(g);
            // Painting uses a copy of the graphics so the stroke, color and offset do not affect
            // other painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            if (getModel().isPressed()) {
                // While pressed, the cross shifts by one pixel to look pushed in.
                g2.translate(1, 1);
            }
            g2.setStroke(new BasicStroke(2));
            g2.setColor(Color.BLACK);
            if (getModel().isRollover()) {
                g2.setColor(Color.RED);
            }
            int delta = 6;
            // With size 17 and delta 6, the diagonals run from (6,6) to (10,10) and from (10,6) to
            // (6,10).
            g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
            g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
            g2.dispose();
        }

    }

}
