/*
 * Gives one set of position and size accessors over an AWT Component or a Rectangle held in
 * target, so callers can read and move either the same way. Each method checks which of the two
 * target is and casts to it; any other object, including null, reads as 0 from every getter and is
 * left untouched by setBounds2.
 */
package com.hg.doc;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * 统一读取和设置Component或Rectangle位置大小的包装类
 */
public class BoundsWrapper{
    public Object target;

    public BoundsWrapper(Object t){
        this.target = t;
    }

    public int getX2(){
        int val = 0;
        if (target instanceof Component){
            val = ((Component) target).getX();
        } else if (target instanceof Rectangle){
            // Rectangle.getX returns a double, but Rectangle stores its fields as ints, so the
            // cast back to int loses nothing.
            val = (int) ((Rectangle) target).getX();
        }
        return val;
    }

    public int getY2(){
        int val = 0;
        if (target instanceof Component){
            val = ((Component) target).getY();
        } else if (target instanceof Rectangle){
            val = (int) ((Rectangle) target).getY();
        }
        return val;
    }

    public int getWidth2(){
        int val = 0;
        if (target instanceof Component){
            val = ((Component) target).getWidth();
        } else if (target instanceof Rectangle){
            val = (int) ((Rectangle) target).getWidth();
        }
        return val;
    }

    public int getHeight2(){
        int val = 0;
        if (target instanceof Component){
            val = ((Component) target).getHeight();
        } else if (target instanceof Rectangle){
            val = (int) ((Rectangle) target).getHeight();
        }
        return val;
    }

    public void setBounds2(int x, int y, int w, int h){
        if (target instanceof Component){
            ((Component) target).setBounds(x, y, w, h);
        } else if (target instanceof Rectangle){
            ((Rectangle) target).setBounds(x, y, w, h);
        }
    }
}
