/*
 * Modal editor for a table of per-language string translations. The left table lists language
 * names, and the right table lists the keys and translations of the language selected on the left.
 * All edits go through langMap, the languages map of a clone of the table passed in. Every change
 * is followed by refreshLanguages or refreshStrings, which rebuild the table models from the map
 * in sorted key order. Import scans the active document's elements for template tags to add
 * missing keys, and confirm hands langMap back to the original table, saving it when that table is
 * LanguageTable.instance.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.RecordTableModel;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MultiLangDialog extends BaseDialog {

    /**
     * One row per langMap key; its selection decides which string map every string action works
     * on.
     */
    private JTable languageTable;
    /**
     * Shows the key/translation pairs of the selected language; its rows are rebuilt from the map
     * after each change, never edited in place.
     */
    private JTable stringTable;
    private LanguageTable currentLang; // 正在编辑的语言表,可能是公共语言表
    private LanguageTable workingLang; // 编辑的临时记录
    /**
     * Maps a language name to a HashMap from string key to translation; keys with no translation
     * yet map to an empty string.
     */
    private HashMap langMap;  // 等于 workingLang.languages

    /**
     * Supplies the active view whose document importStrings scans.
     */
    private DocBuilder docManager;

    public MultiLangDialog(DocBuilder docManager, LanguageTable currentLang) {
        this.currentLang = currentLang;
        this.docManager = docManager;
        // The dialog works on the clone's languages map, and confirm assigns that whole map to
        // currentLang, so the result replaces the original map rather than merging into it.
        workingLang = (LanguageTable) currentLang.clone();
        langMap = workingLang.languages;

        // Building the panels also runs refreshLanguages, which selects the first language and so
        // fills the string table.
        getContentPane().add(createPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(640, 480);
        // The 公共 prefix appears only when the table being edited is LanguageTable.instance, the
        // same test confirm uses to decide whether to save.
        setTitle((currentLang.equals(LanguageTable.instance) ? "公共" : "") + "多语言编辑");
        centerOnScreen();
        setModal(true);
    }

    /**
     * Adds every translation key found in the active document to the selected language with an
     * empty translation; keys already present keep their translation.
     */
    private void importStrings() {
        // 从文档中找出  t('xxx') 和 doc_trans('xxx') 的字符串
        HashMap map = (HashMap) langMap.get(selectedLanguage());
        // With no selection the lookup key is the empty string, so the scan runs only if a
        // language of that name exists.
        if (map != null) { // 如果语言不存在就略过
            XDoc doc = docManager.getActiveView().getDocument();
            // Existing keys are never overwritten, so the order in which the four lists are
            // scanned does not change the result.
            collectFromList(map, doc.backRect.children);
            collectFromList(map, doc.paraList);
            collectFromList(map, doc.shapeList);
            collectFromList(map, doc.frontRect.children);
            refreshStrings();
        }
    }

    /**
     * Returns at once for a null or empty list; otherwise each entry, which must be an
     * ElementLayout, is visited and recursed into through collectFromElement.
     */
    private void collectFromList(HashMap map, ArrayList list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            collectFromElement(map, (ElementLayout) list.get(i));
        }
    }

    /**
     * Scans every extra attribute value, each expected to be a String, then descends into the
     * element's children, so nested elements at any depth are covered.
     */
    private void collectFromElement(HashMap map, ElementLayout element) {
        // 从全部extraAttribute中找
        Iterator iter = element.extraAttributes.keySet().iterator();
        while (iter.hasNext()) {
            String value = (String) element.extraAttributes.get(iter.next());
            collectTransKeys(map, value);
        }
        collectFromList(map, element.children);
    }

    /**
     * Walks the value from one {% to the next, each time cutting off what was consumed. A tag
     * whose trimmed body ends in ') and starts, ignoring case, with doc_trans(' or t(' yields the
     * text between the prefix and the closing ') as a key. Example: for a{% t('hello') %}b the
     * rest after {% is " t('hello') %}b", %} is found at 12, the token is t('hello') and the key
     * is hello; the remainder b has no {% so the loop ends.
     */
    private void collectTransKeys(HashMap map, String value) {
        // 查找  {% t('xxx') %} 和 {% doc_trans('xxx') %}
        int a = value.indexOf("{%");
        if (a < 0) {
            return;
        }
        while (a >= 0) {
            // Drops everything up to and including {%, so b below is measured from the start of
            // the tag body.
            value = value.substring(a + 2);
            int b = value.indexOf("%}");
            if (b > 0) {
                String token = value.substring(0, b).trim();
                if (token.length() > 0 && token.endsWith("')")) {
                    if (token.toLowerCase().startsWith("doc_trans('")) {
                        // Both prefix checks ignore case but the key keeps its original case; 11
                        // is the length of doc_trans(' and 2 that of the trailing ').
                        if (!map.containsKey(token.substring(11, token.length() - 2))) {
                            map.put(token.substring(11, token.length() - 2), "");
                        }
                    }
                    else if (token.toLowerCase().startsWith("t('")) {
                        // 3 is the length of t('; the key is again cut before the trailing ').
                        if (!map.containsKey(token.substring(3, token.length() - 2))) {
                            map.put(token.substring(3, token.length() - 2), "");
                        }
                    }
                }

                // Resumes after the %} so the next search starts past this tag.
                value = value.substring(b + 2);
            }
            else if (b == 0) {
                value = value.substring(2);
            }

            // When no %} follows (b < 0) the value has only been shortened past {%, and the search
            // goes on from there; the loop stops once no {% remains.
            a = value.indexOf("{%");
        }
    }

    /**
     * Puts the split pane in a single grid cell that grows in both directions with the dialog.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);
        split.setDividerLocation(120);
        // The string panel must be built before the language panel: createLangPanel calls
        // refreshLanguages, whose first-row selection fires refreshStrings, which needs
        // stringTable to exist already.
        split.setRightComponent(createStringPanel());
        split.setLeftComponent(createLangPanel());

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(split, gbc);

        return panel;
    }

    /**
     * Builds the string toolbar (add, edit, delete, import) above the string table; a left
     * double-click on the table acts like the edit button.
     */
    private Component createStringPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar("字符串");
        toolBar.setRollover(true);

        JButton addButton = new JButton(Resource.getIcon("add"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addString();
            }
        });
        toolBar.add(addButton);

        JButton editButton = new JButton(Resource.getIcon("edit"));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editString();
            }
        });
        toolBar.add(editButton);

        JButton deleteButton = new JButton(Resource.getIcon("delete"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteString();
            }
        });
        toolBar.add(deleteButton);

        JButton importButton = new JButton(Resource.getIcon("import"));
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importStrings();
            }
        });
        importButton.setToolTipText("导入字符串");
        toolBar.add(importButton);

        panel.add(toolBar, BorderLayout.NORTH);
        stringTable = new JTable();
        stringTable.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    editString();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        stringTable.setRowHeight(20);
        panel.add(new JScrollPane(stringTable), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Prompts for a new key in the selected language; cancel returns null and changes nothing, and
     * an existing key is reported instead of being reset to an empty translation.
     */
    protected void addString() {
        String name = JOptionPane.showInputDialog(this, "字符串");
        if (name != null) {
            HashMap map = (HashMap) langMap.get(selectedLanguage());
            if (!map.containsKey(name)) {
                map.put(name, "");
                refreshStrings();
            }
            else {
                showError(new Exception("字符串" + name + "已经存在"));
            }
        }
    }

    /**
     * Prompts once per selected row, in selection order, with the key as the message and the
     * current translation as the preset answer; cancelling one prompt keeps that row's translation
     * and moves on to the next.
     */
    protected void editString() {
        int[] rows = stringTable.getSelectedRows();
        if (rows.length > 0) {
            // This list belongs to the model built by refreshStrings, so table row indices map
            // directly onto it.
            List rowList = ((RecordTableModel) stringTable.getModel()).rows;
            HashMap map = (HashMap) langMap.get(selectedLanguage());
            for (int i = 0; i < rows.length; i++) {
                final HashMap rowData = (HashMap) rowList.get(rows[i]);
                String name = JOptionPane.showInputDialog(this, rowData.get("name").toString(),
                    map.get(rowData.get("name")).toString());
                if (name != null) {
                    map.put(rowData.get("name"), name);
                }
            }
            refreshStrings();
        }
        else {
            showError(new Exception("请选择字符串"));
        }
    }

    /**
     * Removes every selected key from the selected language after a yes/no confirmation; any
     * exception along the way is shown instead of propagating.
     */
    protected void deleteString() {
        try {
            int[] rows = stringTable.getSelectedRows();
            if (rows.length > 0
                && JOptionPane.showConfirmDialog(null, "您确实要删除吗？", "确认", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                List rowList = ((RecordTableModel) stringTable.getModel()).rows;
                HashMap map = (HashMap) langMap.get(selectedLanguage());
                for (int i = 0; i < rows.length; i++) {
                    map.remove(((HashMap) rowList.get(rows[i])).get("name"));
                }
                refreshStrings();
            }
        }
        catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Builds the language toolbar (add, edit, copy, delete) above the language table; a left
     * double-click edits, and every selection change reloads the string table.
     */
    private Component createLangPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar("语言");
        toolBar.setRollover(true);

        JButton addButton = new JButton(Resource.getIcon("add"));
        toolBar.add(addButton);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addLanguage();
            }
        });

        JButton editButton = new JButton(Resource.getIcon("edit"));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editLanguage();
            }
        });
        toolBar.add(editButton);

        JButton copyButton = new JButton(Resource.getIcon("copy"));
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyLanguage();
            }
        });
        toolBar.add(copyButton);

        JButton deleteButton = new JButton(Resource.getIcon("delete"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteLanguage();
            }
        });
        toolBar.add(deleteButton);

        panel.add(toolBar, BorderLayout.NORTH);
        languageTable = new JTable();
        languageTable.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    editLanguage();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        languageTable.setRowHeight(20);
        // Selection changes, including the one refreshLanguages makes by selecting row 0, keep the
        // string table in step with the selected language.
        languageTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    refreshStrings();
                }
            });
        // If refreshLanguages throws here, the table's scroll pane is not added and the panel
        // shows only the toolbar.
        try {
            refreshLanguages();
            panel.add(new JScrollPane(languageTable), BorderLayout.CENTER);
        }
        catch (Exception e) {
            ;
        }
        return panel;
    }

    /**
     * Rebuilds the read-only language model from langMap's keys in sorted order and selects the
     * first row, which reloads the strings through the selection listener; with no languages
     * nothing is selected and the string table is left as it was.
     */
    private void refreshLanguages() {
        try {
            ArrayList list = new ArrayList();
            String[] keys = sortedKeys(langMap);
            for (int i = 0; i < keys.length; i++) {
                final HashMap map = new HashMap();
                map.put("name", keys[i]);
                list.add(map);
            }
            final RecordTableModel model = new RecordTableModel(new String[] { "name" }, new String[] { "语言" },
                null, list);
            model.editable = false;
            languageTable.setModel(model);
            if (list.size() > 0) {
                languageTable.setRowSelectionInterval(0, 0);
            }
        }
        catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Sorts the keys by natural order, so they must be mutually comparable, and returns their
     * string forms; an empty map gives an empty array.
     */
    private String[] sortedKeys(final Map map) {
        ArrayList list = new ArrayList();
        list.addAll(map.keySet());
        Collections.sort(list);
        final String[] keys = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            keys[i] = list.get(i).toString();
        }
        return keys;
    }

    /**
     * Adds a language with an empty string map; after the refresh the first language in sorted
     * order is selected, not necessarily the new one.
     */
    protected void addLanguage() {
        String name = JOptionPane.showInputDialog(this, "语言");
        if (name != null) {
            if (!langMap.containsKey(name)) {
                langMap.put(name, new HashMap());
                refreshLanguages();
            }
            else {
                showError(new Exception("语言" + name + "已经存在"));
            }
        }
    }

    /**
     * Offers the selected name as the preset answer and passes any non-null reply to
     * renameLanguage, which reads the selection again as the old name.
     */
    protected void editLanguage() {
        if (languageTable.getSelectedRowCount() > 0) {
            String name = JOptionPane.showInputDialog(this, "语言", selectedLanguage());
            if (name != null) {
                renameLanguage(name);
            }
        }
        else {
            showError(new Exception("请选择语言"));
        }
    }

    /**
     * Duplicates the selected language under a new name; HashMap.clone copies the entry table, so
     * adding or removing keys in one language afterwards does not affect the other.
     */
    protected void copyLanguage() {
        if (languageTable.getSelectedRowCount() > 0) {
            String from = selectedLanguage();
            // The source name is preset, so accepting it unchanged runs into the already-exists
            // check below.
            String to = JOptionPane.showInputDialog(this, "语言", from);
            if (to != null) {
                if (!langMap.containsKey(to)) {
                    langMap.put(to, ((HashMap) langMap.get(from)).clone());
                    refreshLanguages();
                }
                else {
                    showError(new Exception("语言" + to + "已经存在"));
                }
            }
        }
        else {
            showError(new Exception("请选择语言"));
        }
    }

    /**
     * Removes every selected language after a yes/no confirmation and rebuilds the list;
     * exceptions are reported through showError.
     */
    protected void deleteLanguage() {
        try {
            int[] rows = languageTable.getSelectedRows();
            if (rows.length > 0
                && JOptionPane.showConfirmDialog(null, "您确实要删除吗？", "确认", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                List rowList = ((RecordTableModel) languageTable.getModel()).rows;
                for (int i = 0; i < rows.length; i++) {
                    HashMap rowData = (HashMap) rowList.get(rows[i]);
                    langMap.remove(rowData.get("name"));
                }
                refreshLanguages();
            }
        }
        catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Returns the name in the first selected row, or an empty string when nothing is selected;
     * view row indices are used directly as model indices, which holds because no row sorter is
     * set on the table.
     */
    private String selectedLanguage() {
        int[] rows = languageTable.getSelectedRows();
        if (rows.length > 0) {
            RecordTableModel model = (RecordTableModel) languageTable.getModel();
            List list = model.rows;
            HashMap rowData = (HashMap) list.get(rows[0]);
            return (String) rowData.get("name");
        }
        else {
            return "";
        }
    }

    /**
     * Moves the strings map to the new key. If to already names another language, nothing is
     * moved and an error is shown.
     */
    private void renameLanguage(String to) {
        // The old name comes from the current selection; renaming to the same name changes
        // nothing.
        String from = selectedLanguage();
        if (!from.equals(to)) {
            if (langMap.containsKey(to)) {
                showError(new Exception("语言" + to + "已经存在"));
                return;
            }
            // remove runs first as the argument, so the string map is detached from the old key
            // before it is stored under the new one.
            langMap.put(to, langMap.remove(from));
            refreshLanguages();
        }
    }

    /**
     * Rebuilds the read-only key/translation model for the selected language in sorted key order;
     * does nothing when no language is selected.
     */
    protected void refreshStrings() {
        if (languageTable.getSelectedRowCount() > 0) {
            try {
                ArrayList list = new ArrayList();
                HashMap map = (HashMap) langMap.get(selectedLanguage());
                String[] keys = sortedKeys(map);
                for (int i = 0; i < keys.length; i++) {
                    final HashMap rowData = new HashMap();
                    rowData.put("name", keys[i]);
                    rowData.put("value", map.get(keys[i]));
                    list.add(rowData);
                }
                final RecordTableModel model = new RecordTableModel(new String[] { "name", "value" }, new String[] {
                    "字符串", "翻译为" }, null, list);
                model.editable = false;
                stringTable.setModel(model);
            }
            catch (Exception e) {
                showError(e);
            }
        }
    }

    /**
     * Assigns the edited map to the original table; only when that table is LanguageTable.instance
     * is it also saved, and a failed save is shown before the dialog still closes through
     * super.confirm.
     */
    public void confirm() {
        currentLang.languages = langMap;
        if (currentLang.equals(LanguageTable.instance)) {
            try {
                LanguageTable.save();
            }
            catch (HgException e) {
                showError(e);
            }
        }
        super.confirm();
    }
}
