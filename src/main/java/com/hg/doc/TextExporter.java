package com.hg.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * <p>Title: 文档文本导出器</p>
 */
public class TextExporter {
  public TextExporter() {
  }

  /**
   * 导出文档为文本文件
   *
   * @param doc XDoc 文档
   * @param writer PrintWriter 待写入的流
   * @throws UnsupportedEncodingException
   */
  public void export(XDoc doc, PrintWriter writer) throws UnsupportedEncodingException {
    for (int i = 0; i < doc.paraList.size(); i++) {
      writeNode(writer, (ElementLayout) doc.paraList.get(i));
    }
    for (int i = 0; i < doc.shapeList.size(); i++) {
      writeNode(writer, (ElementLayout) doc.shapeList.get(i));
    }

    writer.flush();
    writer.close();
  }

  /**
   * Paragraphs end with a newline after their children. A TextShape prints its own text before
   * its children. Node types not listed produce nothing.
   */
  private static void writeNode(PrintWriter writer, ElementLayout node) {
    int i;
    // 运行后没有跨度的单元格不输出
    if (node instanceof TableCell && (((TableCell) node).colSpan < 1 || ((TableCell) node).rowSpan < 1)) {
      return;
    }
    if (node instanceof TextParagraph) {
      TextParagraph p = (TextParagraph) node;
      for (i = 0; i < p.children.size(); i++) {
        writeNode(writer, (ElementLayout) p.children.get(i));
      }
      // 段落完毕后回车
      writer.println();
    }
    else if (node instanceof TextRun2) {
      writer.print(((TextRun2) node).getText());
    }
    else if (node instanceof ShapeElement) {
      ShapeElement sh = (ShapeElement) node;
      if (node instanceof TextShape) {
        writer.print(((TextShape) node).text);
      }

      for (i = 0; i < sh.children.size(); i++) {
        writeNode(writer, (ElementLayout) sh.children.get(i));
      }
    }
  }

  /**
   * Nothing is closed here. A trailing newline appears when the element is a paragraph.
   */
  public static String toText(ElementLayout element) {
    StringWriter writer = new StringWriter();
    writeNode(new PrintWriter(writer), element);
    return writer.toString();
  }
}
