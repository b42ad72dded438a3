/*
 * Base action listener that keeps a target object for anonymous subclasses to reach; init runs
 * from the constructor after target is set.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>
 *	带有参考对象的事件监听
 * </p>
 * 
 * 
 */
public class ReferencedActionListener implements ActionListener{
    public Object target;

    public ReferencedActionListener(Object o) {
        this.target=o;
        init();
    }

    protected void init() {
    }
    /** 事件处理方法 */
    public void actionPerformed(ActionEvent e) {
    }

}//class
