/*
 * Holds the shared parent frame and icon for dialogs. It attaches context menus by calling
 * setComponentPopupMenu and getComponentPopupMenu through reflection, and falls back to a static
 * map keyed by component when the reflective call fails. It also measures and caches the toolbar
 * button height used to size popups.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class PopupUtil {
    private static HashMap popupMenus = new HashMap();

    // 按钮的高度
    private static int buttonHeight = -1;
    
    public static Frame frame;
    public static Image iconImage;

    static Class popupMenuClass;
    
    /**
     * 调用组件的setComponentPopupMenu方法，失败时将菜单保存到映射表中。
     * 
     * @param component
     *            组件
     * @param menu
     *            右键菜单
     */
    public static void setPopupMenu(JComponent component, JPopupMenu menu) {
        try {
        	Class c = component.getClass();
        	Class[] paramTypes = new Class[1];
        	Class popupType = popupMenuClass;
        	// The JPopupMenu Class object is resolved once and kept in popupMenuClass.
        	if (popupType == null) {
	        	try {
	        		popupType = Class.forName("javax.swing.JPopupMenu");
	        	} catch (ClassNotFoundException x) {
		      		throw new NoClassDefFoundError(x.getMessage());
	        	}
	        	popupMenuClass = popupType;
        	}
        	paramTypes[0] = popupType;
        	
            c.getMethod("setComponentPopupMenu", paramTypes)
                    .invoke(component, new Object[]{menu});
        } catch (Throwable e) {
        	// Any failure stores the menu in the map, and getPopupMenu reads from the same map
        	// when its own reflective call fails.
        	popupMenus.put(component, menu);
        }
    }

    /**
     * 调用组件的getComponentPopupMenu方法，失败时从映射表中取得。
     * 
     * @param component
     *            组件
     * @return 右键菜单
     */
    public static JPopupMenu getPopupMenu(JComponent component) {
        try {
            return (JPopupMenu) component.getClass()
                    .getMethod("getComponentPopupMenu").invoke(component, new Object[]{});
        } catch (Throwable e) {
        	return (JPopupMenu) popupMenus.get(component);
        }
    }

    /**
     * 取得工具条按钮的高度
     * 
     * @return 按钮的高度
     */
    public static int getButtonHeight() {
        if (buttonHeight < 0) {
            JButton bt = new JButton(Resource.getIcon("save"));
            // Measured once from a button showing the "save" icon, then reused.
            buttonHeight = bt.getPreferredSize().height;
        }

        return buttonHeight;
    }

    public static Dimension getPopupSize(ChoiceBox popup) {
        // A popup with a preferred width of 120 gives 125 wide by the button height.
        return new Dimension(popup.getPreferredSize().width + 5, getButtonHeight());
    }
}
