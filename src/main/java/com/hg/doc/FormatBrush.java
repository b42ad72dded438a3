/*
 * Implements a format painter for the editor. Pressing the toggle button captures the paragraph,
 * text and shape styles at the caret into copiedFormat. A later call to applyIfSelected replays
 * those attributes onto the current selection through the editor's property setters. copiedFormat
 * is the only state shared between capture and apply. It is filled when the button becomes
 * selected, so styles must be captured before they can be applied.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JToggleButton;

/**
 * 格式刷管理器
 */
public class FormatBrush {
    public Cursor brushCursor;          // 格式刷鼠标样式
    public JToggleButton brushButton;   // 格式刷按钮
    public StyleHolder copiedFormat;    // 格式化内容对象
    private DocBuilder editor;           // 编辑器
    /**
     * Scratch document passed as the owner of every node that readFormat builds.
     */
    private XDoc tempDoc;               // 空白文档

    /**
     * 构造函数
     * @param editor1 编辑器
     */
    public FormatBrush(DocBuilder editor1) {
        // The hotspot (0,10) is the pixel of the brush image that marks the click point, and
        // "brush" is the cursor's description.
        brushCursor = Toolkit.getDefaultToolkit().createCustomCursor(Resource.getIcon("curbrush").getImage(),
            new Point(0, 10), "brush");
        copiedFormat = new StyleHolder();
        tempDoc = new XDoc();
        this.editor = editor1;
        brushButton = new JToggleButton(Resource.getIcon("brush"));
        brushButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JToggleButton source = (JToggleButton)e.getSource();
                // Selecting the button captures the format at once, so the styles come from where
                // the caret is at that moment, not where they are later applied. Deselecting only
                // restores the cursor and leaves copiedFormat as it is.
                if (source.isSelected()) {
                    captureFormat();
                    FormatBrush.this.editor.setCursor(brushCursor);
                } else {
                    FormatBrush.this.editor.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        brushButton.setToolTipText("格式刷");
    }

    /**
     * 复制格式
     */
    public void captureFormat() {
        copiedFormat = readFormat();
    }

    /**
     * 获取格式信息
     * @return 样式集
     */
    public StyleHolder readFormat() {
        StyleHolder sh = new StyleHolder();
        // The caret's line and item indexes must be valid for this editor, because lines.get and
        // items.get below are called without range checks.
        DocEditor2 editor2 = editor.getActiveOrView();
        if (editor2 instanceof TableEditor) {
            TableEditor table = (TableEditor)editor2;
            // In a table with selected cells, the shape style comes from the content of the cell
            // at selectionStart (row y, column x). Otherwise it comes from the table element
            // itself.
            if (table.hasSelectedShapes()) {
                sh.shapeNode = new DocElement(tempDoc, table.cells[table.selectionStart.y][
                    table.selectionStart.x].getContent().getAttributes());
            } else {
                sh.shapeNode = new DocElement(tempDoc, table.model.getAttributes());
            }
        } else if (editor2 instanceof DocView) {
            sh.shapeNode = new DocElement(tempDoc, ((DocView)editor2).model.getAttributes());
        } else {
            // Editors that are neither tables nor views give no shape style, so applyTo skips the
            // shape step.
            sh.shapeNode = null;
        }
        ItemRow row = (ItemRow)editor2.lines.get(editor2.caret.lineIndex);
        sh.paraNode = new TextParagraph(tempDoc, row.document.paragraphData.getAttributes());
        // When the caret item is not a TextRun, for example an image, a default TextRun2 is used,
        // so textNode is always set.
        if (row.items.get(editor2.caret.itemIndex) instanceof TextRun) {
            TextRun run = (TextRun)row.items.get(editor2.caret.itemIndex);
            sh.textNode = new TextRun2(tempDoc, run.style.getAttributes());
        } else {
            sh.textNode = new TextRun2(tempDoc);
        }
        if (sh.textNode != null) {
            // The text node takes its class from the shape when there is one, otherwise from the
            // paragraph.
            if (sh.shapeNode != null) {
                sh.textNode.elementClass = sh.shapeNode.elementClass;
            } else {
                sh.textNode.elementClass = sh.paraNode.elementClass;
            }
        }
        return sh;
    }

    /**
     * 粘贴格式（仅当格式刷按钮按下时）
     */
    public void applyIfSelected() {
        // Acts only while the toggle is pressed and leaves it pressed afterwards. refreshView
        // repaints once, after all properties are set.
        if (brushButton.isSelected()) {
            applyTo(editor.getActiveOrView());
            editor.refreshView();
        }
    }

    /**
     * 设置编辑对象的样式
     * @param target 编辑对象
     */
    private void applyTo(DocEditor2 target) {
        // Each attribute key is sent with a ':' prefix, so key "align" becomes ":align". "name" is
        // skipped so the target's own name is not overwritten, and ":class" is set afterwards from
        // copiedFormat.getText().
        if (copiedFormat.paraNode != null) {
            HashMap attrs = copiedFormat.paraNode.getAttributes();
            Iterator it = attrs.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (!key.equals("name")) {
                    target.applyBlockProperty(new StringBuffer(":").append(key).toString(), attrs.get(key));
                }
            }
            target.applyBlockProperty(":class", copiedFormat.getText());
        }
        if (copiedFormat.textNode != null) {
            HashMap attrs = copiedFormat.textNode.getAttributes();
            Iterator it = attrs.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                // "TEXT" is skipped as well, so only the look of the selected text changes, not
                // its content.
                if (!key.equals("name") && !key.equals("TEXT")) {
                    target.applyPropertyToSelection(new StringBuffer(":").append(key).toString(), attrs.get(key));
                }
            }
            target.applyPropertyToSelection(":class", copiedFormat.getText());
        }
        // Shape styles go only to a DocView target. Position, size and table placement keys are
        // left out, so the selected shape keeps its place and dimensions.
        if (copiedFormat.shapeNode != null && (target instanceof DocView)) {
            HashMap attrs = copiedFormat.shapeNode.getAttributes();
            Iterator it = attrs.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (!key.equals("name") && !key.equals("top") && !key.equals("left")
                        && !key.equals("width") && !key.equals("height")
                        && !key.equals("row") && !key.equals("col")
                        && !key.equals("rowspan") && !key.equals("colspan")) {
                    target.setSelectedProperty(new StringBuffer(":").append(key).toString(), attrs.get(key));
                }
            }
            target.setSelectedProperty(":class", copiedFormat.getText());
        }
    }
}
