/*
 * A modal dialog that asks for a server report's parameters and output options, runs the report on
 * the server and writes the result to a file. The constructor fetches the document's parameter
 * list from the server connection and builds one form field per parameter, choosing the widget by
 * its INPUT_TYPE, then adds output path, format and scale fields whose names start with "$$".
 * confirm sends each field not starting with "$$" as report data, streams the server's output to
 * the chosen path or a temp file, and can open it afterwards. Picking a file whose name has an
 * extension switches the format to that extension.
 */
package com.hg.doc.client;

import com.hg.doc.MainFrame;
import com.hg.doc.ServerConnection;
import com.hg.docviewer.DatePicker;
import com.hg.swing.BaseDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.swing.FileChooserField;
import com.hg.swing.FormField;
import com.hg.swing.OptionGroup;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.FileUtil;
import com.hg.util.FilePath;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 导出文档对话框
 */
public class ExportDialog extends BaseDialog {
    private ServerConnection server;
    private String docName;
    public boolean autoClose = false;
    private JCheckBox openAfter;
    private JCheckBox compress;
    
    public ExportDialog(MainFrame f, String docName) throws Exception {
        server = f.serverConnection;
        this.docName = docName;
        List fields = server.listParams(docName);
        // Rows beyond the parameters, used only for the height estimate; each textarea adds one
        // since it takes two rows.
        int addtFiledCount = 5; // 输入文件路径和缩放比例
        
        ChoiceBox scaleBox = new ChoiceBox();
        scaleBox.setEditable(true);
        scaleBox.addItem("500");
        scaleBox.addItem("200");
        scaleBox.addItem("150");
        scaleBox.addItem("125");
        scaleBox.addItem("100");
        scaleBox.addItem("75");
        scaleBox.addItem("50");
        scaleBox.addItem("25");
        scaleBox.addItem("10");
        // Percent values; confirm divides by 100, so "125" becomes 1.25.
        scaleBox.setSelectedItem("100");
        
        ChoiceBox formatBox = new ChoiceBox();
        formatBox.addItem(new ChoiceItem("xdoc", "XDOC文档"));
        formatBox.addItem(new ChoiceItem("zdoc", "压缩XDOC文档"));
        formatBox.addItem(new ChoiceItem("jar", "jar文档"));
        formatBox.addItem(new ChoiceItem("jpd", "jpd文档(无查看器jar)"));
        formatBox.addItem(new ChoiceItem("pdf", "pdf文档"));
        formatBox.addItem(new ChoiceItem("docx", "docx文档(MS Office2007)"));
        formatBox.addItem(new ChoiceItem("rtf", "Rtf文档"));
        formatBox.addItem(new ChoiceItem("xls", "Excel文档"));
        formatBox.addItem(new ChoiceItem("ppt", "PPT文档"));
        formatBox.addItem(new ChoiceItem("csv", "CSV文本"));
        formatBox.addItem(new ChoiceItem("txt", "纯文本"));
        formatBox.addItem(new ChoiceItem("html", "HTML文档"));
        formatBox.addItem(new ChoiceItem("mht", "Mht文档"));
        formatBox.addItem(new ChoiceItem("swf", "swf文档(Flash)"));
        formatBox.addItem(new ChoiceItem("emf", "emf文档(增强型图元文件)"));
        formatBox.addItem(new ChoiceItem("svg", "svg文档(可缩放矢量图形)"));
        formatBox.addItem(new ChoiceItem("ps", "ps文档(PostScript)"));
        formatBox.addItem(new ChoiceItem("gif", "gif文档"));
        formatBox.addItem(new ChoiceItem("jpg", "jpg文档"));
        formatBox.addItem(new ChoiceItem("png", "png文档"));
        formatBox.addItem(new ChoiceItem("xaml", "XAML(SilverLight)"));
        
        formatBox.setSelectedItem(new ChoiceItem("jar", ""));
        for (int i = 0; i < fields.size(); i++) {
            HashMap infoMap = (HashMap) fields.get(i);
            JComponent input;
            // INPUT_TYPE defaults to "text", so parameters without it or with an unknown type get
            // a plain text field.
            if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("textarea")) {
                input = new ScrollTextArea();
                addtFiledCount += 1; // 文本框占2行
            } else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("list")
                    || MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("radio")
                    || MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("check")) {
                // 1: 列表, 2: 单选, 3: 多选
                int type = 1;
                if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("check"))
                    type = 3;
                else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("radio"))
                    type = 2;
                input = new OptionGroup(type, MapValues.getString(infoMap, "OPTION", ""));
            } else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("password")) {
                input = new JPasswordField();
            } else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("hidden")) {
                // Hidden parameters still get a field, so their preset value is sent with the
                // others in confirm.
                input = new SearchTextField();
                input.setVisible(false);
            } else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("file")) {
                input = new FileChooserField(0);
            } else if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("date")) {
                input = new DatePicker();
            } else
                input = new SearchTextField();
            FormField field = new FormField(MapValues.getString(infoMap, "NAME", ""), MapValues.getString(infoMap,
                    "CAPTION", ""), input);
            // The VALUE entry presets the field, empty if missing.
            field.setValue2(MapValues.getString(infoMap, "VALUE", ""));
            if (MapValues.getString(infoMap, "INPUT_TYPE", "text").equals("textarea"))
                field.weight = 100;
            this.items.add(field);
        }
        // 输出文件路径
        FileChooserField filePath = new FileChooserField(0);
        // Picking a file runs onFileChanged, which may change the format field.
        filePath.changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onFileChanged();
            }
        };
        // The "$$" prefix keeps these options out of the report data built in confirm.
        this.items.add(new FormField("$$filePath", "保存到", filePath));
        this.items.add(new FormField("$$format", "格式", formatBox));
        this.items.add(new FormField("$$scale", "比例", scaleBox));
        
        // Rows times one text field's preferred height plus 40, capped at 600; with 3 parameters,
        // one a textarea, and a 20-pixel field this is (3 + 6) × 20 + 40 = 220. The scroll pane
        // covers forms taller than the cap.
        int preferedHeight = (fields.size() + addtFiledCount) * new SearchTextField().getPreferredSize().height + 40;
        if (preferedHeight > 600)
            preferedHeight = 600;
        this.setSize(400, preferedHeight);
        this.setTitle("运行");
        this.getContentPane().add(new JScrollPane(createPanel()), BorderLayout.CENTER);
        this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        centerOnScreen();
        setModal(true);
    }
    
    protected void onFileChanged() {
        String path = getValue("$$filePath");
        // The dot is sought in the bare file name and must not be its first character:
        // "out/report.PDF" sets "pdf", while "report" or ".pdf" changes nothing.
        if (new File(path).getName().indexOf('.') > 0)
            this.setValue("$$format", path.substring(path.lastIndexOf(".") + 1).toLowerCase());
    }
    
    protected JPanel createButtonPanel() {
        // Kept in fields so confirm can read them; opening afterwards is on by default and
        // compression off.
        openAfter = new JCheckBox("直接打开", true);
        compress = new JCheckBox("压缩", false);
        JPanel pane = new JPanel();
        pane.add(openAfter);
        pane.add(compress);
        
        JButton saveBtn = new JButton("运行", Resource.getIcon("run"));
        saveBtn.addActionListener(new ReferencedActionListener(this) {
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        });
        pane.add(saveBtn);
        pane.add(createCancelButton());
        return pane;
    }
    
    /**
     * 从服务器导出文档并显示
     */
    public void confirm() {
        try {
            HashMap dataMap = new HashMap();
            for (int i = 0; i < items.size(); i++) {
                FormField field = (FormField) items.get(i);
                // Names starting with "$$" are dialog options, not report parameters.
                if (!field.name.startsWith("$$"))
                    dataMap.put(field.name, getValue(field.name));
            }
            String path = getValue("$$filePath");
            boolean toOpen = this.openAfter.isSelected();
            String format = getValue("$$format");
            // Compression appends ".zip", so "pdf" becomes "pdf.zip"; this value is both the
            // format sent to the server and a temp file's extension.
            if (compress.isSelected())
                format += ".zip";
            // "75" gives 0.75; a value that is not an integer gives 1.0.
            double scale = ValueConverter.toInt(getValue("$$scale"), 100) / 100.0;
            if (path.length() == 0) {
                // With no path chosen, output goes to "tmp.<format>" in the system temp directory.
                path = FilePath.normalizeDir(System.getProperty("java.io.tmpdir")) + "tmp." + format;
            }
            
            OutputStream output = new FilePath(path).openOutputStream();
            try {
                server.runReport(docName, dataMap, format, scale, output);
            } finally {
                output.close();
            }
            // The file is opened only after its stream has been closed.
            if (toOpen)
                FileUtil.openInBrowser(path);
        } catch (Exception ex) {
            // No path here calls super.confirm, whether the export succeeds or fails.
            ErrorHandler.showError(this, ex);
        }
    }
}
