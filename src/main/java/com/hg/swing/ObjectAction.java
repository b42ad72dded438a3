/*
 * A Swing action that carries an arbitrary user object and reuses its name as the tool tip; its
 * own actionPerformed does nothing.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * 附带用户对象的动作
 */
public class ObjectAction extends AbstractAction {
	/**
	 * Public and mutable; null when the two-argument constructor is used.
	 */
	public Object userObject;

	public ObjectAction(String name, ImageIcon icon, Object obj) {
		super(name, icon);
		this.userObject = obj;
		putValue(Action.SHORT_DESCRIPTION, name);
	}

	public ObjectAction(String name, ImageIcon icon) {
		this(name, icon, null);
	}

	public void actionPerformed(ActionEvent e) {

	}
} // class
