/*
 * A modal dialog that edits a dash style string for text drawn along lines, in the form layout
 * symbol, optional font name in parentheses, then the text; the font size is kept in the cell
 * weight. loadFromSelection reads the style of the active view, or of the selected table cell,
 * splits it into the layout, font and text fields and shows the dialog. confirm rebuilds the
 * string in the same order and writes it, with the size, to every selected shape, to the view
 * itself when no shape is selected, or through the table editor in a table, then refreshes the
 * builder.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.sql.ExprUtil;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;
import com.hg.util.ValueConverter;

import java.awt.GraphicsEnvironment;
import java.awt.Point;

/**
 * 文字样式对话框
 */
public class TextStyleDialog extends BaseDialog {
    private ChoiceBox fontBox;
    private DocBuilder docEditor;
    
    public TextStyleDialog(DocBuilder editor) {
        this.docEditor = editor;
        initUi();
        setModal(true);
        setTitle("文字线形");
    }
    
    public void initUi() {
        // fontName
        fontBox = new ChoiceBox();
        fontBox.setEditable(true);
        // Installed font families follow an empty item; leaving it empty writes no "(font)" part
        // into the style.
        String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontBox.addItem("");
        for (int i = 0; i < fontNames.length; i++) {
            fontBox.addItem(fontNames[i]);
        }
        fontBox.setSelectedItem("");
        
        // fontSize
        ChoiceBox sizeBox = new ChoiceBox();
        // Editable, so sizes outside the list can be typed; confirm falls back to 10 when the
        // value is not an integer.
        sizeBox.setEditable(true);
        sizeBox.addItem("6");
        sizeBox.addItem("8");
        sizeBox.addItem("9");
        sizeBox.addItem("10");
        sizeBox.addItem("11");
        sizeBox.addItem("12");
        sizeBox.addItem("14");
        sizeBox.addItem("16");
        sizeBox.addItem("18");
        sizeBox.addItem("20");
        sizeBox.addItem("22");
        sizeBox.addItem("24");
        sizeBox.addItem("26");
        sizeBox.addItem("28");
        sizeBox.addItem("36");
        sizeBox.addItem("48");
        sizeBox.addItem("72");
        sizeBox.setSelectedItem("10");
        
        items.add(new FormField("text", "文字", new SearchTextField("XDOC")));
        items.add(new FormField("font", "字体", fontBox));
        items.add(new FormField("size", "大小", sizeBox));
        
        ChoiceBox layoutBox = new ChoiceBox();
        // The item values are the symbols stored as the style's first character.
        layoutBox.addItem(new ChoiceItem("@", "重复"));
        layoutBox.addItem(new ChoiceItem("#", "不重复"));
        layoutBox.addItem(new ChoiceItem("$", "拉伸"));
        items.add(new FormField("layout", "布局", layoutBox));
        
        this.getContentPane().add(createPanel(), java.awt.BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
        this.setSize(380, 180);
        centerOnScreen();
    }
    
    /**
     * 打开对话框并从选择单元格中读取文字样式
     */
    public void loadFromSelection() {
        DocView docView = (DocView) docEditor.getActiveEditor();
        String dashStyle = docView.getDashStyle();
        // In a table the style of the cell at the selection start replaces the view's own; sel.y
        // indexes the row and sel.x the column.
        if (docView instanceof TableEditor) {
            Point sel = ((TableEditor) docView).selectionStart;
            dashStyle = ((TableEditor) docView).cells[sel.y][sel.x].dashStyle;
        }
        // 格式: 布局符号[(字体)]文字
        if (dashStyle.length() > 1) {
            char c = dashStyle.charAt(0);
            if (c == '@' || c == '#' || c == '$') {
                this.setValue("layout", String.valueOf(c));
                dashStyle = dashStyle.substring(1);
                String fontName = "";
                // Example: "#(Arial)ABC" gives layout "#", font "Arial" and text "ABC"; without a
                // closing parenthesis the whole rest is text and the font is set empty.
                if (dashStyle.startsWith("(") && dashStyle.indexOf(")") > 0) {
                    fontName = dashStyle.substring(1, dashStyle.indexOf(")"));
                    dashStyle = dashStyle.substring(dashStyle.indexOf(")") + 1);
                }
                this.setValue("font", fontName);
                this.setValue("text", dashStyle);
                // The size comes from the view's cell weight, truncated to int, even when the
                // style came from a table cell.
                this.setValue("size", String.valueOf((int) docView.cell.weight));
            }
        }
        this.setVisible(true);
    }
    
    /**
     * 获取字段
     * 
     * @param fieldName 字段名
     * @return 经过处理的字段值
     */
    public String getSqlValue(String fieldName) {
        String value = this.getValue(fieldName);
        return ExprUtil.quote(value);
    }
    
    /**
     * 生成并设置线形值
     */
    public void confirm() {
        StringBuffer style = new StringBuffer();
        // Built in the order loadFromSelection reads it: layout "$", font "Arial" and text "XDOC"
        // give "$(Arial)XDOC".
        style.append(this.getValue("layout"));
        if (this.getValue("font").length() > 0)
            style.append("(").append(this.getValue("font")).append(")");
        int fontSize = ValueConverter.toInt(this.getValue("size"), 10);
        style.append(this.getValue("text"));
        
        DocView docView = (DocView) docEditor.getActiveEditor();
        if (!(docView instanceof TableEditor)) {
            // Records whether any shape took the style; only when none did is the view's own cell
            // changed.
            boolean found = false;
            for (int i = 0; i < docView.shapes.size(); i++) {
                DocView dv = (DocView) docView.shapes.get(i);
                if (dv.selected) {
                    found = true;
                    dv.cell.putAttribute("dashStyle", style.toString());
                    dv.cell.weight = fontSize;
                }
            }
            // Overlay shapes are checked the same way, so selected shapes in both lists are
            // updated.
            for (int i = 0; i < docView.overlayShapes.size(); i++) {
                DocView dv = (DocView) docView.overlayShapes.get(i);
                if (dv.selected) {
                    found = true;
                    dv.cell.putAttribute("dashStyle", style.toString());
                    dv.cell.weight = fontSize;
                }
            }
            if (!found) {
                docView.cell.putAttribute("dashStyle", style.toString());
                docView.cell.weight = fontSize;
            }
        } else {
            // 在表格中
            ((TableEditor) docView).setDashStyle(style.toString());
            ((TableEditor) docView).cell.weight = fontSize;
        }
        docEditor.refresh();
        super.confirm();
    }
}
