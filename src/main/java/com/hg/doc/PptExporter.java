/*
 * Converts each laid-out page of the document into one PowerPoint slide. Each slide gets, in
 * order: the background rectangle; each line's text runs and inline blocks placed left to right;
 * the page's tables, blocks and line charts; then the foreground rectangle. Elements that need
 * painted effects (images, shapes, filters, gradients, fill or stroke images) are rendered into
 * PNG pictures. Other elements, and the text layered over pictures, become text boxes whose font
 * and alignment come from the first text run and paragraph. Element coordinates stay in document
 * units until anchoring, where doc.intScale converts them, and page content is offset by the paper
 * margins.
 */
package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.ShapeTypes;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * <p>Title: PPT幻灯输出器</p>
 */
public class PptExporter extends DocPrinter {
  /**
   * Scratch context used only to measure text-run bounds. It is created on first use on a small
   * off-screen image and reused for the whole export.
   */
  private Graphics2D graphics;

  public PptExporter(XDoc doc) {
    super(doc);
  }

  private Graphics2D getGraphics() {
    if (graphics == null) {
      BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
      graphics = image.createGraphics();
    }
    return graphics;
  }

  public void export(OutputStream out) throws Exception {
    DocElement pageLayout;
    SlideShow slideShow = new SlideShow();
    Slide slide;

    // The slide size is taken from the paper dimensions directly, whereas every shape anchor goes
    // through doc.intScale.
    slideShow.setPageSize(new Dimension(doc.getPaper().getWidth(),
        doc.getPaper().getHeight()));

    // The back and front rectangles are moved to the origin and added with zero offset, so they
    // ignore the margins that page content receives.
    doc.backRect.left = 0;
    doc.backRect.top = 0;
    doc.frontRect.left = 0;
    doc.frontRect.top = 0;

    for (int i = 0; i < doc.pageCount; i++) {
      doc.pageNo = i + 1;
      slide = slideShow.createSlide();
      addTextShape(slideShow, slide, doc.backRect, 0, 0);

      pageLayout = (DocElement) this.pages.get(i);

      LineBox line;
      int x;
      Object obj;
      ArrayList lines = pageLayout.getLines();

      // 分行输出文本
      for (int j = 0; j < lines.size(); j++) {
        // 位移到行坐标
        line = (LineBox) lines.get(j);
        // Line coordinates are divided by doc.scale to bring them into the same units as element
        // left/top, which are scaled again when anchored.
        x = (int) (line.x / doc.scale);

        for (int k = 0; k < line.items.size(); k++) {
          obj = line.items.get(k);
          // 如果是文本则包装成块后输出
          if (obj instanceof TextRun2) {
            Rectangle2D bound = ( (TextRun2) obj).getBounds(getGraphics());

            DocElement textLayout = new BlockBox(doc);
            textLayout.left = x;
            textLayout.top = (int) (line.y / doc.scale);
            // The box is 1.2 times the measured width, while x advances by the measured width
            // only. For example, a 100-wide run gets a 120-wide box and the next run starts 100
            // later, so neighbouring boxes overlap.
            textLayout.width = (int) (1.2 * bound.getWidth());
            textLayout.height = (int) bound.getHeight();
            // A null color means addTextShape sets no line color on this wrapper's box.
            textLayout.color = null;
            // This marker id makes addTextShape turn on word wrap for the wrapper's box.
            textLayout.id = "$txt$";
            textLayout.fillColor = ( (TextRun2) obj).backColor;

            TextParagraph para = new TextParagraph(doc);
            para.children.add(obj);

            textLayout.children.add(para);
            x += bound.getWidth();

            addTextShape(slideShow, slide, textLayout,
                doc.getPaper().getLeftMargin(),
                doc.getPaper().getTopMargin());
          }
          else if (obj instanceof DocElement) {
            DocElement block = (DocElement) obj;
            // Inline blocks are repositioned in place, overwriting their own left/top with the
            // line position.
            block.left = x;
            block.top = (int) (line.y / doc.scale);
            x += block.width;

            addTextShape(slideShow, slide, block,
                doc.getPaper().getLeftMargin(),
                doc.getPaper().getTopMargin());
          }
        }
      }

      // 写入子图形
      ArrayList children = pageLayout.getChildren();
      for (int j = 0; j < children.size(); j++) {
        // Children of any other type add nothing to the slide.
        if (children.get(j) instanceof Table) {
          addTableShape(slideShow, slide,
                        (Table) children.get(j),
                        doc.getPaper().getLeftMargin(),
                        doc.getPaper().getTopMargin());
        }
        else if (children.get(j) instanceof DocElement) {
          addTextShape(slideShow, slide,
                       (DocElement) children.get(j),
                       doc.getPaper().getLeftMargin(),
                       doc.getPaper().getTopMargin());
        }
        else if (children.get(j) instanceof ChartPainter) {
          addLineShape(slide, (ChartPainter) children.get(j),
        		  doc.getPaper().getLeftMargin(),
                  doc.getPaper().getTopMargin());
        }
      }

      // Added last so the foreground stacks above everything else on the slide.
      addTextShape(slideShow, slide, doc.frontRect, 0, 0);
    } //loop for(int i = 0; i < doc.pageCount; i++)

    slideShow.write(out);
  }

  private void addImageShape(SlideShow slideShow, Object slideOrMaster,
                             DocElement node, int dx, int dy) throws Exception {
    // The bitmap is one pixel larger each way than the anchor rectangle set below.
    BufferedImage bmp = new BufferedImage(
        doc.intScale(node.width) + 1,
        doc.intScale(node.height) + 1,
        BufferedImage.TYPE_INT_ARGB);

    boolean hasImage = true;
    // An image element is painted even without a URL, but the picture is added only when imageUrl
    // is non-empty.
    if (node instanceof ImageElement) {
      ( (ImageElement) node).paint2(bmp.createGraphics());
      // 如果无图片，则不绘制
      if ( ( (ImageElement) node).imageUrl.length() == 0) {
        hasImage = false;
      }
    }
    else if (node instanceof ExtEleElement) {
      ( (ExtEleElement) node).paintAll(bmp.createGraphics());
    }
    else if (node.filter != null && node.filter.length() > 0) {
      node.paint2(bmp.createGraphics());
    }
    else {
      node.paintAll(bmp.createGraphics());
    }

    if (hasImage) {
      Picture shape = new Picture(addImage(slideShow, bmp));
      shape.setAnchor(new Rectangle(doc.intScale(node.left + dx),
                                    doc.intScale(node.top + dy),
                                    doc.intScale(node.width),
                                    doc.intScale(node.height)));

      // Only Slide or SlideMaster targets receive the picture. Any other object silently gets
      // nothing.
      if (slideOrMaster instanceof Slide) {
        ( (Slide) slideOrMaster).addShape(shape);
      }
      else if (slideOrMaster instanceof SlideMaster) {
        ( (SlideMaster) slideOrMaster).addShape(shape);
      }
    }
  }

  private int addImage(SlideShow slideShow, BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG encoding preserves the ARGB bitmap's transparency.
    ImageIO.write(image, "png", out);
    return slideShow.addPicture(out.toByteArray(), Picture.PNG);
  }

  private void addTextShape(SlideShow slideShow, Object slideMaster,
                            DocElement node, int dx, int dy) throws Exception {
    boolean imageDrawn = false;
    // Image elements, layout units, extension elements, text shapes, polygons and paths always go
    // through the picture path. So does any node with a filter, a fill color with a gradient
    // (gradual neither empty nor "0"), a fill image, or a stroke image.
    if (node instanceof ImageElement ||
        node instanceof LayoutUnits ||
        node instanceof ExtEleElement ||
        (node instanceof TextShape) ||
        (node instanceof PolygonElement ||
         node instanceof PathElement2) ||
        (node.filter != null && node.filter.length() > 0) ||
        ( (node.fillColor != null &&
           (node.gradual.length() > 0 && !node.gradual.equals("0"))) || (node.fillImage != null && node.fillImage.length() > 0)) ||
        (node.strokeImg != null && node.strokeImg.length() > 0)) {
      addImageShape(slideShow, slideMaster, node, dx, dy);
      imageDrawn = true;
    }

    // Filtered nodes end up as the picture alone. All other nodes also get a text box layered
    // above it for text and borders.
    if (node.filter == null || node.filter.length() == 0) {
      TextBox box = new TextBox();
      // DocSource nodes use an ellipse, and a positive arc gives a rounded rectangle. Everything
      // else keeps the text box's default shape.
      if (node instanceof DocSource) {
        box.setShapeType(ShapeTypes.Ellipse);
      }
      else if (node.arc > 0) {
        box.setShapeType(ShapeTypes.RoundRectangle);
      }
      if (slideMaster instanceof Slide) {
        ( (Slide) slideMaster).addShape(box);
      }
      else if (slideMaster instanceof SlideMaster) {
        ( (SlideMaster) slideMaster).addShape(box);
      }

      // Fill, line color, dashing and width are applied only when no picture was drawn, so a
      // picture beneath is not covered by a second fill or border.
      if (!imageDrawn) {
        if (node.fillColor != null && (node.gradual.length() == 0 || node.gradual.equals("0"))) {
          box.setFillColor(node.fillColor);
        }
        if (node.color != null) {
          box.setLineColor(node.color);
        }
        // Any dash style other than "0" maps to the same dashing value 4.
        if (!node.dashStyle.equals("0")) {
          box.setLineDashing(4);
        }
        box.setLineWidth(node.weight);
      }
      if (node.id.equals("$txt$")) {
        // 如果本块包装的是文本
        box.setWordWrap(2);
      }

      // 设置文本框的 Escher 属性
      box.setEscherProperty((short) 191, 1);

      if (node.children.size() > 0) {
        RichTextRun rtr;
        TextRun2 textStyle;
        TextParagraph para = null;

        if (node.children.size() > 0 && node.children.get(0) instanceof TextParagraph) {
          para = (TextParagraph) node.children.get(0);
        }

        // The whole box uses the style of the first run of the first paragraph, or a default run
        // when there is none.
        if (para != null && para.children.size() > 0 && para.children.get(0) instanceof TextRun2) {
          textStyle = (TextRun2) para.children.get(0);
        }
        else {
          textStyle = new TextRun2(node.document);
        }

        box.setAnchor(new Rectangle(doc.intScale(node.left + dx),
                                    doc.intScale(node.top + dy),
                                    doc.intScale(node.width),
                                    doc.intScale(node.height)));

        rtr = box.getTextRun().getRichTextRuns()[0];
        // The point size is reduced by 2 before scaling, e.g. a 12-point font is scaled from 10.
        rtr.setFontSize(doc.intScale(textStyle.font.getSize() - 2));
        rtr.setFontName(textStyle.font.getName());
        rtr.setBold(textStyle.font.isBold());
        rtr.setItalic(textStyle.font.isItalic());
        rtr.setUnderlined(textStyle.underline);
        rtr.setStrikethrough(textStyle.throughline);
        if (textStyle.fontColor != null) {
          rtr.setFontColor(textStyle.fontColor);
        }

        ElementLayout node2;
        StringBuffer text = new StringBuffer();
        // Paragraph texts are joined with CRLF. Nested elements become separate shapes offset by
        // this node's position, while charts get only the outer dx/dy.
        for (int i = 0; i < node.children.size(); i++) {
          node2 = (ElementLayout) node.children.get(i);
          if (node2 instanceof TextParagraph) {
            if (text.length() > 0) {
              text.append("\r\n");
            }
            text.append(node2.toString());
          }
          else if (node2 instanceof DocElement) {
            addTextShape(slideShow, slideMaster, (DocElement) node2, node.left + dx, node.top + dy);
          }
          else if (node2 instanceof ChartPainter) {
            addLineShape(slideMaster, (ChartPainter) node2, dx, dy);
          }
        }

        // Alignment comes from the first paragraph only. "left" and any other value keep the
        // default alignment.
        if (para != null) {
          if (para.align.equals("center")) {
            rtr.setAlignment(1);
          }
          else if (para.align.equals("right")) {
            rtr.setAlignment(2);
          }
        }

        box.setText(text.toString());
      }
    }
  }

  private void addLineShape(Object slideMaster, ChartPainter node, int dx, int dy) {
    // Only the margin offsets are scaled here. The bounds are used exactly as getLineBounds
    // returns them.
    Rectangle rect = ChartPainter.getLineBounds(node);
    rect.setLocation((int) (rect.getX() + doc.intScale(dx)), (int) (rect.getY() + doc.intScale(dy)));
    Line shape = new Line();
    shape.setAnchor(rect);
    shape.setLineColor(node.color);
    if (!node.dashStyle.equals("0")) {
      shape.setLineDashing(4);
    }
    shape.setLineWidth(node.weight);

    if (slideMaster instanceof Slide) {
      ( (Slide) slideMaster).addShape(shape);
    }
    else if (slideMaster instanceof SlideMaster) {
      ( (SlideMaster) slideMaster).addShape(shape);
    }
  }

  private void addTableShape(SlideShow slideShow, Object slideMaster,
                             Table node, int dx, int dy) throws Exception {
    // The table origin in unscaled units including margins. Each cell's rectangle is relative to
    // it and is scaled when addTextShape anchors it.
    int x = dx + node.left;
    int y = dy + node.top;
    // Both attributes must be comma-separated integers. A non-numeric entry throws
    // NumberFormatException and aborts the whole export.
    String[] aRHK = node.rowHeights.split(",");
    String[] aCWK = node.colWidths.split(",");
    int[] rHK = new int[aRHK.length];
    int[] cWK = new int[aCWK.length];
    int i;

    for (i = 0; i < rHK.length; i++) {
      rHK[i] = Integer.parseInt(aRHK[i]);
    }
    for (i = 0; i < cWK.length; i++) {
      cWK[i] = Integer.parseInt(aCWK[i]);
    }

    // 压入行数据，越界的行被丢弃
    TableCell[][] allRows = new TableCell[rHK.length][cWK.length];
    TableCell row;
    // Cells are indexed by their row and col. When two cells share a position, the later one in
    // the children list wins.
    for (i = 0; i < node.children.size(); i++) {
      row = (TableCell) node.children.get(i);
      if (row.row < rHK.length &&
          row.col < cWK.length) {
        allRows[row.row][row.col] = row;
      }
    }

    // 渲染表格内容
    int ty = 0;
    Rectangle rect;
    for (int j = 0; j < rHK.length; j++) {
      for (i = 0; i < cWK.length; i++) {
        if (allRows[j][i] != null) {
          rect = computeCellBounds(rHK, cWK, allRows, j, i);

          // 渲染行内容
          allRows[j][i].left = rect.x;
          allRows[j][i].top = rect.y;
          allRows[j][i].width = rect.width;
          allRows[j][i].height = rect.height;

          addTextShape(slideShow, slideMaster, allRows[j][i], x, y);
        }
      }
      ty += doc.intScale(rHK[j]);
    }
  }

  /**
   * The cell origin is the sum of the preceding row heights and column widths. Its size is the sum
   * of the spanned rows and columns, clipped at the grid edge. Example: with rows 20,30,40, a cell
   * at row 1 with rowSpan 3 gets y=20 and height 70, since the third spanned row is past the grid.
   * A span of 0 gives zero size.
   */
  private Rectangle computeCellBounds(int[] rHK, int[] cWK, TableCell[][] rows, int r, int c) {
    Rectangle rect = new Rectangle();
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    int i;

    for (i = 0; i < r; i++) {
      y += rHK[i];
    }
    for (i = 0; i < c; i++) {
      x += cWK[i];
    }

    for (i = 0; i < rows[r][c].rowSpan; i++) {
      if (r + i < rHK.length) {
        height += rHK[r + i];
      }
    }
    for (i = 0; i < rows[r][c].colSpan; i++) {
      if (c + i < cWK.length) {
        width += cWK[c + i];
      }
    }

    rect.setFrame(x, y, width, height);
    return rect;
  }

}
