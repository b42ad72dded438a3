/*
 * Status bar with a title label filling the centre and an optional row of etched-label buttons on
 * the right. The title is also set as its tooltip, and setButtonText ignores indexes past the end
 * of the buttons array.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class StatusPanel extends JPanel {
    private EtchedLabel titleLabel;
    private EtchedLabel[] buttons;

    public StatusPanel(EtchedLabel[] buttons) {
        super(new BorderLayout());
        this.buttons = buttons;
        titleLabel = new EtchedLabel("", 0);
        add(titleLabel, BorderLayout.CENTER);
        JPanel control = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (buttons != null)
            for (int i = 0; i < buttons.length; i++)
                control.add(buttons[i]);
        add(control, BorderLayout.EAST);
    }

    public StatusPanel() {
        this(null);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        titleLabel.setToolTipText(title);
    }

    public void setButtonText(int i, String text) {
        if (buttons != null && buttons.length > i)
            buttons[i].setText(text);
    }
}
