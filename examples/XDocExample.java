/*
 * Builds a document in memory and converts it to XML with XmlReader.toXml, then wraps that XML in
 * the xdoc type. It writes the result to a file, reads it back and compares the XML of both. The
 * document holds a paragraph of blue text, a paragraph holding a 2x2 table, and one freely placed
 * rounded rectangle. A mismatch ends the process with exit code 1.
 */
import java.awt.Color;
import java.io.File;

import com.hg.doc.DocElement;
import com.hg.doc.Table;
import com.hg.doc.TableCell;
import com.hg.doc.TextParagraph;
import com.hg.doc.TextRun2;
import com.hg.doc.XmlReader;
import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocIO;

/**
 * 用API建一个文档: 一段文字, 一个2x2表格, 一个图形; 存为xdoc再读回, 比较前后的XML.
 * 用法: java -cp target/classes:examples XDocExample [example.xdoc]
 */
public class XDocExample {
	public static void main(String[] args) throws Exception {
		com.hg.doc.XDoc doc = new com.hg.doc.XDoc();
		doc.metaMap.put("title", "示例文档");

		// 文字
		TextParagraph para = new TextParagraph(doc);
		TextRun2 run = new TextRun2(doc);
		run.text = "你好, XDoc!";
		run.fontColor = Color.BLUE;
		para.children.add(run);
		// Paragraph order in paraList is document order, so the text comes before the table.
		doc.paraList.add(para);

		// 表格: 放在第二段中
		Table table = new Table(doc);
		// Each cell also carries its own row and col, and the loop adds four cells labelled
		// "单元格1,1" to "单元格2,2" in row-major order.
		table.setDimensions(2, 2);
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 2; c++) {
				TableCell cell = new TableCell(doc);
				cell.row = r;
				cell.col = c;
				DocElement.setText(cell, "单元格" + (r + 1) + "," + (c + 1));
				table.children.add(cell);
			}
		}
		TextParagraph para2 = new TextParagraph(doc);
		// The table sits as a child of its own paragraph rather than directly in paraList.
		para2.children.add(table);
		doc.paraList.add(para2);

		// 图形: 自由放置的圆角矩形
		DocElement shape = new DocElement(doc);
		shape.left = 100;
		shape.top = 300;
		shape.width = 160;
		shape.height = 80;
		shape.arc = 20;
		shape.fillColor = Color.YELLOW;
		DocElement.setText(shape, "图形");
		doc.shapeList.add(shape);

		XDoc xdoc = new XDoc(XmlReader.toXml(doc));
		File file = new File(args.length > 0 ? args[0] : "example.xdoc");
		XDocIO.write(xdoc, file);
		XDoc back = XDocIO.read(file);
		// Equality is judged on the regenerated XML of both documents, not on object identity.
		boolean same = back.toXml().equals(xdoc.toXml());
		System.out.println(file + (same ? ": 读回的文档与写出的一致" : ": 读回的文档与写出的不一致"));
		if (!same) {
			System.exit(1);
		}
	}
}
