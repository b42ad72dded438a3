/*
 * Writes a paginated document as one HTML page in which boxes become absolutely positioned spans.
 * export opens the shared writer field, either plain UTF-8 or an ImageStreamWriter when
 * externalImages is set, writes the head, then calls writePage for each page. The other write
 * methods print through that field, so they only work after export has set it. Each page is a
 * background span, a clipped div for the paper, its text lines and its child boxes, with grid
 * tables broken into positioned cell spans. Borders and fills are given as CSS where possible, and
 * any other styling is painted into an image used as the span's background.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * HTML exporter using absolutely positioned layout
 */
public class HtmlExporter3 extends DocPrinter {

    private PrintWriter writer;
    //whether images are written through imageWriter
    public boolean externalImages = false;
    /**
     * Created by export when externalImages is true; imageStyle hands each painted image to it
     * under a generated name.
     */
    public ImageStreamWriter imageWriter;

    //number of images named so far
    private int imageCount = 0;

    public HtmlExporter3(XDoc doc){
        super(doc);
    }

    //image embedded in the page as a data URL
    private static String saveImage(BufferedImage image) throws java.io.IOException{
        // Encodes the image as PNG in memory and strips all whitespace from the Base64 text so the
        // data URL stays unbroken inside url(...).
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bout);
        return "data:image/png;base64," + Base64Codec.encodeBase64(bout.toByteArray()).replaceAll("\\s", "");
    }

    //name of the next image part written through imageWriter
    private String nextImageName(){
        // Names run img1.png, img2.png and so on; the counter belongs to the exporter and is never
        // reset.
        imageCount++;
        return "img" + imageCount + ".png";
    }

    public void writePage(PrintWriter writer_, int pageNo){
        // pages is indexed from zero while doc.pageNo counts from one.
        doc.pageNo = pageNo + 1;

        //output background
        if(doc.backRect.fillColor==null) doc.backRect.fillColor = Color.WHITE;
        // The background span is left open (closeBox false) so the page div nests inside it; the
        // closing span at the end of this method ends it.
        writeBoxWithOptions(doc.backRect, false, false, 0);

        //write page
        PageSize paperSize = doc.getPaper();
        writer_.println(new StringBuffer("<div style=\"overflow:hidden;position:absolute;")
                .append("top:").append(doc.intScale(paperSize.getTop())).append("px;")
                .append("left:").append(doc.intScale(paperSize.getLeft())).append("px;")
                .append("width:").append(doc.intScale(paperSize.getWidth())).append("px;")
                .append("height:").append(doc.intScale(paperSize.getHeight())).append("px;")
                .append("\">").toString());

        //输出页面内容
        DocElement page = (DocElement)this.pages.get(pageNo);
        // Flowing text lines are written before the child boxes; children that are neither Table
        // nor DocElement are skipped.
        ArrayList paras = page.getLines();
        for(int i=0; i<paras.size(); i++){
            writeParagraph((LineBox)paras.get(i));
        }

        ArrayList childs =  page.getChildren();
        for(int i=0; i<childs.size(); i++){
            if(childs.get(i) instanceof Table){
                writeGridTable((Table)childs.get(i));
            }else if(childs.get(i) instanceof DocElement){
                writeBoxWithOptions((DocElement)childs.get(i), true, true, 0);
            }
        }

        writer_.println("</div>");

        writer_.println("</span>");
    }

    //将网格表格转化为DIV布局
    //（此HTML导出器仅仅支持网格表格的导出）
    private void writeGridTable(Table table){
        // Row heights and column widths arrive as comma-separated integers; a non-integer entry
        // makes parseInt throw NumberFormatException.
        String[] rhs = table.rowHeights.split(",");
        String[] cws = table.colWidths.split(",");
        int[] rh = new int[rhs.length];
        int[] cw = new int[cws.length];
        for(int i=0; i<rh.length; i++) rh[i] = Integer.parseInt(rhs[i]);
        for(int i=0; i<cw.length; i++) cw[i] = Integer.parseInt(cws[i]);

        //put all cell into matrix
        TableCell[][] cells = new TableCell[rh.length][cw.length];
        // Cells outside the declared grid are dropped, and a later child at the same row and
        // column replaces an earlier one.
        for(int i=0; i<table.children.size(); i++){
            TableCell cell = (TableCell)table.children.get(i);
            if((cell.row<rh.length)&&(cell.col<cw.length))
                cells[cell.row][cell.col] = cell;
        }
        //handle cells
        for(int i=0; i<rh.length; i++)
            for(int j=0; j<cw.length; j++){
                if(cells[i][j]!=null){
                    //output cell
                    Rectangle rect = computeCellBounds(rh, cw, cells, i, j);
                    // Bounds are written back into the cell itself, shifted by the table's own
                    // position, before it is printed as an absolute box.
                    cells[i][j].left = table.left + rect.x;
                    cells[i][j].top = table.top + rect.y;
                    cells[i][j].width = rect.width;
                    cells[i][j].height = rect.height;
                    writeBox(cells[i][j], true);
                }
            }
    }

    /**
     * Offsets sum the rows and columns before the cell, and size sums the spanned ones, clipped at
     * the grid edge; e.g. heights 20,30,40 and a cell at row 1 with rowSpan 3 give y 20 and h 70.
     */
    private Rectangle computeCellBounds(int[] rowHeights, int[] colWidths, TableCell[][] cells, int row, int col) {
        Rectangle rect = new Rectangle();
        int x=0, y=0, w=0, h=0;
        for(int i=0; i<row; i++){
            y += rowHeights[i];
        }
        for(int i=0; i<col; i++){
            x += colWidths[i];
        }
        for(int i=0; i<cells[row][col].rowSpan; i++)
            if((row+i)<rowHeights.length)
                h += rowHeights[row+i];
        for(int i=0; i<cells[row][col].colSpan; i++)
            if((col+i)<colWidths.length)
                w += colWidths[col+i];
        rect.setFrame(x, y, w, h);
        return rect;
    }

    public void writeParagraph(LineBox para){
        writer.println(new StringBuffer("<div style=\"text-align:").append(para.align).append("\">").toString());

        //空段落
        if((para.items.size()==1)&&(para.items.get(0) instanceof TextRun2)&&(((TextRun2)para.items.get(0)).text.length() == 0)){
            writer.print("&nbsp;");
        }else{
            // Only inline boxes and text runs are written; boxes here flow with the text rather
            // than being positioned.
            for(int i=0; i<para.items.size(); i++){
                if(para.items.get(i) instanceof DocElement)
                    writeBox((DocElement)para.items.get(i), false);
                else if(para.items.get(i) instanceof TextRun2)
                    writeText((TextRun2)para.items.get(i));
            }
        }

        writer.println("</div>");
    }

    public void writeBox(DocElement docBox, boolean hasPos){
        writeBoxWithOptions(docBox, hasPos, true, 0);
    }

    /**
     * posTop is added to the scaled top only for positioned boxes; closeBox false leaves the span
     * open for the caller to close.
     */
    public void writeBoxWithOptions(DocElement docBox, boolean hasPos, boolean closeBox, int posTop){
        StringBuffer sb = new StringBuffer("<span style=\"overflow:hidden;");
        sb.append("padding:").append(doc.intScale(2)).append("px;");
        if(hasPos){//use absolute layout
            sb.append("position:absolute;");
            // The position moves one pixel up and left of the scaled value while width and height
            // each grow by one; e.g. scaled left 100 and width 50 give left 99 and width 51.
            sb.append("left:").append(doc.intScale(docBox.left) - 1).append("px;");//偏移一个像素
            sb.append("top:").append(doc.intScale(docBox.top) + posTop - 1).append("px;");
        }else{
            //相对布局,给出边框
            sb.append("border:1px solid black;");//给出边框
            sb.append("position:relative;");
            if(docBox.valign!=null){
                if(docBox.valign.equals("top")) sb.append("vertical-align:top;");
                else if(docBox.valign.equals("center")) sb.append("vertical-align:middle;");
            }
        }

        //give size, for caculate dimesions
        sb.append("width:").append(doc.intScale(docBox.width) + 1).append("px;");
        // imageStyle paints at this same scaled size plus one, so the background image matches the
        // span.
        sb.append("height:").append(doc.intScale(docBox.height) + 1).append("px;");

        //render styles that css can't give as a background image
        if((docBox instanceof ImageElement)||(docBox instanceof LayoutUnits)||(docBox instanceof DocSource)
                ||(docBox instanceof ExtEleElement)||(docBox instanceof TextShape)
                ||(docBox instanceof PolygonElement)||(docBox instanceof PathElement2)
                ||((docBox.filter!=null)&&(docBox.filter.length()>0))
                ||((docBox.fillColor!=null)&&(docBox.gradual.length()>0)&&(!docBox.gradual.equals("0")))
                ||(docBox.fillImage.length()>0)
                ||docBox.strokeImg.length()>0
                ||docBox.arc>0
        ){
            //用CSS给不出的样式,用贴图实现
            sb.append(imageStyle(docBox));
        }else{
            // A border is written only when a stroke color is set, its width scaled by doc.scale
            // and rounded; e.g. scale 1.5 and weight 1 give 2.
            if(docBox.color!=null){
                int lineWidth = (int)Math.round(doc.scale * docBox.weight);
                //per-edge border widths
                if((docBox.line==null)||(docBox.line.length()==0)||docBox.line.equals("1,1,1,1"))
                    sb.append("border-width:").append(lineWidth).append(";");
                else {
                    // line lists left, top, right, bottom flags; 1,0,1,0 keeps only the left and
                    // right borders, and missing trailing entries count as off.
                    sb.append("border-width:0;");
                    String[] edges = docBox.line.split(",");
                    if(edges[0].equals("1")) sb.append("border-left-width:").append(lineWidth).append(";");
                    if((edges.length>1)&&(edges[1].equals("1"))) sb.append("border-top-width:").append(lineWidth).append(";");
                    if((edges.length>2)&&(edges[2].equals("1"))) sb.append("border-right-width:").append(lineWidth).append(";");
                    if((edges.length>3)&&(edges[3].equals("1"))) sb.append("border-bottom-width:").append(lineWidth).append(";");
                }
                // dashStyle 0 means solid; every other dash style becomes dotted.
                if(docBox.dashStyle.equals("0")) sb.append("border-style:solid;");
                else sb.append("border-style:dotted;");
                sb.append("border-color:").append(ColorUtil.toHexString(docBox.color,false)).append(";");
            }
            if(docBox.fillColor!=null){
                sb.append("background-color:").append(ColorUtil.toHexString(docBox.fillColor,false)).append(";");
            }
        }

        // hatt is appended verbatim inside the style attribute.
        if(docBox.hatt.length()>0) sb.append(" ").append(docBox.hatt).append(" ");

        sb.append("\">");
        //超链接
        if(docBox.href.length()>0) sb.append("<a href=\""+escapeAttribute(docBox.href)+"\">");
        writer.println(sb.toString());

        for(int i=0; i<docBox.children.size(); i++){
            ElementLayout unit = (ElementLayout)docBox.children.get(i);
            if(unit instanceof TextParagraph)
                writeAlignedBlock((TextParagraph)unit);
            else if(unit instanceof DocElement)
                writeBox((DocElement)unit, true);
        }

        //超链接
        if(docBox.href.length()>0) writer.println("</a>");

        if(closeBox) writer.println("</span>");
    }

    protected String imageStyle(DocElement docBox){//用贴图的方式实现麻烦的样式
        BufferedImage image = new BufferedImage(
                doc.intScale(docBox.width) + 1, doc.intScale(docBox.height) + 1,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D gg = image.createGraphics();
        ShapeFactory.enableHighQualityRendering(gg);
        // Image elements and boxes with a filter paint through paint2, all other boxes routed here
        // through paintAll.
        if(docBox instanceof ImageElement){
            ((ImageElement)docBox).paint2(gg);
        }else if((docBox.filter!=null)&&(docBox.filter.length()>0)){
            docBox.paint2(gg);
        }else{
            docBox.paintAll(gg);
        }

        String url = "";
        try{
            // Without externalImages the PNG is inlined as a data URL; otherwise it goes through
            // imageWriter under the next imgN.png name, which the CSS then references.
            if(!this.externalImages) url = saveImage(image);
            else{
                url = nextImageName();
                imageWriter.writeImage(url, image);
            }
            return new StringBuffer("background-image:url(").append(url)
                    .append(");background-repeat:no-repeat;").toString();
        }catch(Exception ex){
            //don't print error
        }
        // Any failure yields an empty style, so the box loses its painted look; if writing fails,
        // the image counter has still advanced.
        return "";
    }

    public void writeAlignedBlock(TextParagraph para){
        // Alignment comes from the paragraph; text runs are written inline and nested boxes as
        // unpositioned inline boxes.
        StringBuffer sb = new StringBuffer("<div style=\"");
        sb.append("text-align:").append(para.align).append(";");
        sb.append("\">");
        writer.println(sb.toString());

        for(int j=0; j<para.children.size(); j++){
            ElementLayout unit = (ElementLayout)para.children.get(j);
            if(unit instanceof TextRun2) writeText((TextRun2)unit);
            else if(unit instanceof DocElement) writeBox((DocElement)unit, false);
        }

        writer.println("</div>");
    }

    public void writeText(TextRun2 textRun){
        if(textRun.text.length()>0){
            StringBuffer sb = new StringBuffer("<span style=\"");
            // Empty runs write nothing; font size is scaled by the run's own document, underline
            // wins over line-through, and text and background colors are always written.
            if(textRun.valign!=null){
                if(textRun.valign.equals("top")) sb.append("vertical-align:top;");
                else if(textRun.valign.equals("center")) sb.append("vertical-align:middle;");
            }
            sb.append("font-family:").append(textRun.font.getName()).append(";");
            sb.append("font-size:").append(textRun.document.intScale(textRun.font.getSize())).append("px;");
            if(textRun.font.isBold()) sb.append("font-weight:bold;");
            if(textRun.font.isItalic()) sb.append("font-style:italic;");
            if(textRun.underline) sb.append("text-decoration:underline;");
            else if(textRun.throughline) sb.append("text-decoration:line-through;");
            sb.append("color:").append(ColorUtil.toHexString(textRun.fontColor,false)).append(";");
            sb.append("background-color:").append(ColorUtil.toHexString(textRun.backColor,false)).append(";");
            sb.append("\">").append(escapeHtml(textRun.getText()));
            sb.append("</span>");
            writer.println(sb.toString());
        }
    }

    private static String escapeHtml(String text){
        // Spaces become non-breaking so runs of spaces survive HTML whitespace collapsing.
        return Base64Codec.replaceEach(text, new String[]{"<", ">", " ", "&"},
                new String[]{"&lt;", "&gt;", "&nbsp;", "&amp;"});
    }

    private static String escapeAttribute(String text){
        // Escapes the five characters that can close a quoted attribute or open markup; all others
        // pass through unchanged.
        StringBuffer sb = new StringBuffer(text.length());
        for(int i=0; i<text.length(); i++){
            char c = text.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public void export(OutputStream os) throws Exception {
        // externalImages must be set before export, since it chooses the writer here and the
        // branch in imageStyle.
        if(!externalImages) writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        else{
            imageWriter = new ImageStreamWriter(os, "UTF-8");
            writer = new PrintWriter(imageWriter);
        }
        StringBuffer sb = new StringBuffer("<html>\n");
        sb.append("<head>\n");
        sb.append(new StringBuffer("<title>").append(escapeAttribute(String.valueOf(doc.getMeta("title")))).append("</title>\n").toString());
        sb.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n");
        sb.append("<meta name=\"Generator\" content=\"HG XDOC ").append("6.9.7").append("\">\n");
        sb.append("<meta name=\"DateTime\" content=\"").append(DateUtil.nowDateTime()).append("\">\n");
        sb.append("</head>\n");
        sb.append("<body style=\"margin:0;background-color:white;\">");
        writer.println(sb.toString());

        for(int i=0; i<doc.pageCount; i++){
            writePage(writer, i);
        }

        writer.println("</body>\n</html>");

        // imageWriter is finished after the closing tags; the output stream is flushed but left
        // open for the caller.
        if(this.externalImages) imageWriter.finish();

        writer.flush();
    }
}
