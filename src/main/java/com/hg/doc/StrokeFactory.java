/*
 * Builds java.awt strokes for outlined text, dashed lines and repeated shapes. Each method passes
 * its arguments straight to the matching CustomStroke constructor, and the class keeps no state.
 */
package com.hg.doc;

import com.hg.docviewer.CustomStroke;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * <p>Title: 笔刷工厂</p>
 */
public class StrokeFactory {
  public static Stroke createTextStroke(String text, Font font,
      boolean doFill, boolean doStroke) {
    return new CustomStroke(text, font, doFill, doStroke);
  }

  public static Stroke createDashedStroke(int style, float width) {
    return new CustomStroke(style, width);
  }

  /**
   * 创建形状笔刷
   *
   * @param shape Shape
   * @param advance float
   * @return Stroke
   */
  public static Stroke createShapeStroke(Shape shape, float advance) {
    return new CustomStroke(shape, advance);
  }
}
