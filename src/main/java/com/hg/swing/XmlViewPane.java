/*
 * Shows a dom4j document two ways side by side: an element tree on the left and pretty-printed XML
 * text on the right. A toolbar above the text copies it to the system clipboard or saves it to a
 * file the user picks. showDocument refreshes both views together, and passing null clears them.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.hg.swing.tree.ElementTreePanel;
import com.hg.util.FileUtil;

public class XmlViewPane extends JSplitPane {
    /**
     * Only showDocument fills the tree and text area; the toolbar buttons read the text area, so
     * they copy or save whatever was last shown.
     */
    private ElementTreePanel tree = new ElementTreePanel();
    private TextArea textArea = new TextArea();

    public XmlViewPane() {
        super();
        setOneTouchExpandable(true);
        // The divider starts 220 pixels from the left, and one-touch arrows can collapse either
        // side.
        setDividerLocation(220);
        setLeftComponent(tree);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);

        JToolBar toolbar = new JToolBar();
        toolbar.setRollover(true);
        JButton button = new JButton(Resource.getIcon("copy"));
        toolbar.add(button);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit()
                        .getSystemClipboard();
                // The text goes to the clipboard as a plain string, with no clipboard owner
                // registered.
                clipboard
                        .setContents(new StringSelection(textArea.getText()),
                                null);
            }
        });

        button = new JButton(Resource.getIcon("save"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser=new JFileChooser();
                // Only an approved choice saves, and cancel does nothing; the text is written as
                // UTF-8 bytes to the chosen path, and any failure is shown through ErrorHandler.
                if (chooser.showSaveDialog(null)== JFileChooser.APPROVE_OPTION)
                    try {
                        FileUtil.copyStreamToFile(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")),chooser.getSelectedFile().getPath());
                    } catch (Exception ex) {
                        ErrorHandler.showError(ex);
                    }
            }
        });
        toolbar.add(button);

        panel.add(toolbar, BorderLayout.NORTH);

        setRightComponent(panel);

    }

    public void showDocument(Document document) {
        if (document != null) {
            try {
                tree.setDocument(document.getRootElement());
                StringWriter writer = new StringWriter();
                OutputFormat format = OutputFormat.createPrettyPrint();
                // Pretty printing trims element text by default; turning trimming off keeps
                // whitespace inside text nodes as it was.
                format.setTrimText(false);
                XMLWriter xmlWriter = new XMLWriter(writer, format);
                xmlWriter.write(document);
                // Closing flushes the XML writer before the string is read back.
                xmlWriter.close();
                textArea.setText(writer.toString());
                // Moves the caret to the start so the view opens at the top of the document.
                textArea.setCaretPosition(0);
            } catch (Exception ex) {
                // On failure the tree may already show the new document while the text still shows
                // the old one.
                ErrorHandler.showError(this, ex);
            }
        } else {
            // Null clears both views: the tree gets a null root and the text becomes empty.
            tree.setDocument((Element) null);
            textArea.setText("");
        }
    }
}
