/*
 * Builds a sidebar with four tabs: a searchable bookmark tree, a page view configured with fit
 * mode 1 and page numbers, a searchable text list, and document info. A document chooser is added
 * only when more than one document is given. Component events go to NavigationListener instances
 * built with integer codes, and each selection ends in navigateTo, which passes a page index and
 * x/y position to the viewer. setDocument refills every tab and casts the parent to JSplitPane, so
 * the panel must already sit inside one. The text list is filled only when its tab is shown while
 * the list is empty.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class NavigationPanel extends JComponent implements ChangeListener {

    private JTree bookmarkTree;
    /**
     * A second PageView2 with no owner, separate from the main view. Its document is the one
     * getDocument returns and the one the text list is built from.
     */
    protected PageView2 pageView;
    private JTextArea infoText;
    private JComboBox documentCombo;
    private JList textList;
    private JTextField textSearchField, bookmarkSearchField;
    private JpdViewer viewer;
    private JTabbedPane tabs;

    public JpdDocument getDocument() {
        return pageView.document;
    }

    public void setDocument(JpdDocument document) {
        // getRowCount is reread on each pass, and expanding a row inserts its children as the rows
        // that follow. As the loop advances, the whole tree is therefore expanded.
        bookmarkTree.setModel(new BookmarkTreeModel(document.topHeadings, document.title));
        for (int i = 0; i < bookmarkTree.getRowCount(); i++) {
            bookmarkTree.expandRow(i);
        }
        pageView.setDocument(document);
        // applyZoomMode runs after the document is set, so fit mode 1 is computed from the new
        // pages.
        pageView.applyZoomMode();

        StringBuffer sb = new StringBuffer();
        sb.append(Resource.getString("ID")).append(":").append(document.formId).append("\r\n");
        sb.append(Resource.getString("Title")).append(":").append(document.title).append("\r\n");
        sb.append(Resource.getString("Author")).append(":").append(document.creator).append("\r\n");
        sb.append(Resource.getString("Organization")).append(":").append(document.author).append("\r\n");
        sb.append(Resource.getString("CreateDate")).append(":").append(DateFormat.getDateTimeInstance().format(document.created)).append("\r\n");
        sb.append(Resource.getString("Description")).append(":").append(document.summary).append("\r\n");
        infoText.setText(sb.toString());
        // Clearing the list makes stateChanged rebuild it from the new document the next time the
        // text tab is shown.
        textList.setListData(new Object[0]);
        // A single row means only the title root and no headings. In that case the Page tab (index
        // 1) opens and the divider collapses to 0; otherwise the bookmark tab opens with a 230 px
        // sidebar.
        tabs.setSelectedIndex(bookmarkTree.getRowCount() == 1 ? 1 : 0);
        ((JSplitPane) getParent()).setDividerLocation(bookmarkTree.getRowCount() == 1 ? 0 : 230);
    }

    public NavigationPanel(ArrayList documents, JpdViewer viewer) {
        super();
        setLayout(new BorderLayout());
        // A zero minimum size lets the split pane move its divider all the way to 0.
        setMinimumSize(new Dimension(0, 0));

        this.viewer = viewer;
        tabs = new JTabbedPane();
        bookmarkTree = new JTree();
        bookmarkTree.addTreeSelectionListener(new NavigationListener(this, 0));
        bookmarkTree.addMouseListener(new NavigationListener(this, 1));

        JPanel bookmarkPanel = new JPanel(new BorderLayout());
        bookmarkPanel.add(new JScrollPane(bookmarkTree), BorderLayout.CENTER);

        JToolBar searchBar = new JToolBar(Resource.getString("Search"));
        searchBar.setLayout(new BorderLayout());
        searchBar.setRollover(true);
        bookmarkSearchField = new JTextField();
        bookmarkSearchField.addActionListener(new NavigationListener(this, 5));
        JButton btnBookmarkSearch = new JButton(Resource.getIcon("query"));
        btnBookmarkSearch.addActionListener(new NavigationListener(this, 5));
        searchBar.add(bookmarkSearchField, BorderLayout.CENTER);
        searchBar.add(btnBookmarkSearch, BorderLayout.EAST);
        bookmarkPanel.add(searchBar, BorderLayout.NORTH);
        tabs.addTab(Resource.getString("Bookmark"), bookmarkPanel);

        pageView = new PageView2(null);
        pageView.zoomMode = 1;
        pageView.showPageNumbers = true;
        pageView.addMouseListener(new NavigationListener(this, 2));
        tabs.addTab(Resource.getString("Page"), pageView.scrollPane);

        textList = new JList();
        JPanel textPanel = new JPanel(new BorderLayout());
        JToolBar bar = new JToolBar(Resource.getString("Search"));
        bar.setLayout(new BorderLayout());
        bar.setRollover(true);
        textSearchField = new JTextField();
        textSearchField.addActionListener(new NavigationListener(this, 4));
        JButton btnSearch = new JButton(Resource.getIcon("query"));
        btnSearch.addActionListener(new NavigationListener(this, 4));
        bar.add(textSearchField, BorderLayout.CENTER);
        bar.add(btnSearch, BorderLayout.EAST);
        textPanel.add(bar, BorderLayout.NORTH);
        textPanel.add(new JScrollPane(textList), BorderLayout.CENTER);
        // List selection uses the same code (0) as tree selection.
        textList.addListSelectionListener(new NavigationListener(this, 0));
        tabs.addTab(Resource.getString("Text"), textPanel);

        infoText = new JTextArea();
        infoText.setEditable(false);
        infoText.setLineWrap(true);
        tabs.addTab(Resource.getString("Info"), new JScrollPane(infoText));

        add(tabs, BorderLayout.CENTER);

        documentCombo = new JComboBox();
        for (int i = 0; i < documents.size(); i++) {
            documentCombo.addItem(documents.get(i));
        }
        // With one document the combo is filled but never added and has no listener, so
        // onDocumentSelected cannot be triggered.
        if (documentCombo.getItemCount() > 1) {
            add(documentCombo, BorderLayout.NORTH);
            documentCombo.addActionListener(new NavigationListener(this, 3));
        }
        // Registered after every tab is added, so adding tabs does not call stateChanged during
        // construction.
        tabs.addChangeListener(this);
    }

    public void onDocumentSelected() {
        viewer.setDocument((JpdDocument) documentCombo.getSelectedItem());
    }

    /**
     * Case-insensitive substring search over Bookmark texts. It starts just after the selected
     * item and wraps around, and blank input does nothing. Example: 5 items with index 3 selected
     * scans 4, then 0 to 3. The wrap includes the selected item, so if only that item matches it
     * stays selected.
     */
    public void searchText() {
        String keyToken = textSearchField.getText().trim().toLowerCase();
        ListModel model = textList.getModel();
        if (keyToken.length() > 0) {
            int pos = 0;
            if (textList.getSelectedIndex() >= 0) {
                pos = textList.getSelectedIndex() + 1;
            }
            boolean fromStart = pos == 0;
            boolean hit = false;
            // Every element is cast to Bookmark, which holds because the list is filled from
            // collectShapes.
            for (; pos < model.getSize(); pos++) {
                Bookmark bm = (Bookmark) model.getElementAt(pos);
                if (bm.text.toLowerCase().indexOf(keyToken) >= 0) {
                    textList.setSelectedIndex(pos);
                    hit = true;
                    break;
                }
            }
            if (!hit && !fromStart) {
                // The first pass found nothing and so did not change the selection, which means
                // this bound still points at the originally selected item.
                for (pos = 0; pos <= textList.getSelectedIndex(); pos++) {
                    Bookmark bm = (Bookmark) model.getElementAt(pos);
                    if (bm.text.toLowerCase().indexOf(keyToken) >= 0) {
                        textList.setSelectedIndex(pos);
                        hit = true;
                        break;
                    }
                }
            }
            // On a miss, the method returns before scrolling. On a hit, pos is the matched index.
            if (!hit) {
                JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
                return;
            }
            textList.ensureIndexIsVisible(pos);
        }
    }

    /**
     * Uses the same wrap-around search over tree rows, matching the node's user object text. Each
     * row is expanded as it is visited, so collapsed subtrees become searchable and the row count
     * grows during the scan.
     */
    public void searchBookmarks() {
        String keyToken = bookmarkSearchField.getText().trim().toLowerCase();
        if (keyToken.length() > 0) {
            int row = 0;
            if (bookmarkTree.getSelectionRows() != null && bookmarkTree.getSelectionRows().length > 0) {
                row = bookmarkTree.getSelectionRows()[0] + 1;
            }
            boolean fromStart = row == 0;
            boolean hit = false;
            for (; row < bookmarkTree.getRowCount(); row++) {
                bookmarkTree.expandRow(row);
                TreePath p = bookmarkTree.getPathForRow(row);
                if (((ItemTreeNode) p.getLastPathComponent()).getUserObject().toString().toLowerCase().indexOf(keyToken) >= 0) {
                    bookmarkTree.setSelectionRow(row);
                    bookmarkTree.scrollRowToVisible(row);
                    hit = true;
                    break;
                }
            }
            if (!hit && !fromStart) {
                // The selection is unchanged from the start, so the wrap pass ends at the row the
                // search began after.
                for (int i = 0; i <= bookmarkTree.getSelectionRows()[0]; i++) {
                    bookmarkTree.expandRow(i);
                    TreePath p = bookmarkTree.getPathForRow(i);
                    if (((ItemTreeNode) p.getLastPathComponent()).getUserObject().toString().toLowerCase().indexOf(keyToken) >= 0) {
                        bookmarkTree.setSelectionRow(i);
                        bookmarkTree.scrollRowToVisible(i);
                        hit = true;
                        break;
                    }
                }
            }
            if (!hit) {
                JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
            }
        }
    }

    /**
     * Matches titles in order against rows scanning downward: titles[1] is looked for only in rows
     * after the match for titles[0], and so on. Example: ["A","B"] with "A" at row 2 and the first
     * later "B" at row 5 selects row 5. A partial match selects the last title found, and no match
     * leaves the selection unchanged.
     */
    public void selectPath(String[] titles) {
        if (titles.length > 0) {
            int titleIndex = 0;
            int foundRow = -1;
            for (int i = 0; i < bookmarkTree.getRowCount(); i++) {
                bookmarkTree.expandRow(i);
                TreePath p = bookmarkTree.getPathForRow(i);
                if (((ItemTreeNode) p.getLastPathComponent()).getUserObject().toString().equals(titles[titleIndex])) {
                    foundRow = i;
                    if (titleIndex + 1 >= titles.length) {
                        break;
                    }
                    titleIndex++;
                }
            }
            if (foundRow >= 0) {
                bookmarkTree.setSelectionRow(foundRow);
                bookmarkTree.scrollRowToVisible(foundRow);
            }
        }
    }

    /**
     * location holds {pageIndex, x, y}.
     */
    public void navigateTo(int[] location) {
        viewer.navTo(location[0], location[1], location[2]);
    }

    public void selectPageAt(Point point) {
        navigateTo(pageView.pointToCell(point));
    }

    protected void onBookmarkSelected() {
        TreePath p = bookmarkTree.getSelectionPath();
        if (p != null) {
            ItemTreeNode node = (ItemTreeNode) p.getLastPathComponent();
            Object o = node.getUserObject();
            // Heading nodes navigate to their heading's page and position. Any other node, such as
            // the root, goes to page 0 at (0,0) through the zero-filled array.
            if (o instanceof HeadingItem) {
                Heading item = ((HeadingItem) o).heading;
                navigateTo(new int[]{item.pageIndex, item.x, item.y});
            } else {
                navigateTo(new int[3]);
            }
        }
    }

    public void onTextSelected() {
        Bookmark b = (Bookmark) textList.getSelectedValue();
        // The selection can be empty, for example after setListData clears the list.
        if (b != null) {
            navigateTo(new int[]{b.pageIndex, b.x, b.y});
        }
    }

    public void stateChanged(ChangeEvent evt) {
        // Index 2 is the text tab. The list is built only when it is empty, from the shapes
        // collected from the page view's document.
        if (tabs.getSelectedIndex() == 2 && textList.getModel().getSize() == 0) {
            textList.setListData(pageView.document.collectShapes().toArray());
        }
    }

}
