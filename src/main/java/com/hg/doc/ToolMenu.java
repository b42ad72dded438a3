/*
 * Popup menu and hidden toolbar for editing the current table. getActions creates the table
 * actions once and caches them in a map by key. The constructor's table submenu and createToolBar
 * both use the same action instances. Each action runs one operation on the builder's table editor
 * and then calls refreshView so the view reflects the change. After the table submenu, the
 * constructor appends the items built by ExtraMenuBuilder.
 */
package com.hg.doc;

import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ToolMenu extends JPopupMenu {
  /**
   * Read when an action fires rather than when it is created, so actions always act on the builder
   * passed to the constructor.
   */
  DocBuilder editor;

  public ToolMenu(DocBuilder builder) {
    editor = builder;
    JMenu tableMenu = new JMenu("表格");
    tableMenu.setIcon(Resource.getIcon("table2"));

    // This is normally the first call to getActions, which creates the shared action map.
    ArrayList items = buildMenuItems();
    for (int i = 0; i < items.size(); i++) {
      tableMenu.add((JMenuItem) items.get(i));
    }
    add(tableMenu);
    // Extra items go after the table submenu, in the order createMenuItems returns them.
    ExtraMenuBuilder emb = new ExtraMenuBuilder(editor);
    ArrayList menuItems = emb.createMenuItems();
    for (int i = 0; i < menuItems.size(); i++) {
      add((JMenuItem) menuItems.get(i));
    }

  }

  /**
   * Created lazily by getActions; stays null until the first call.
   */
  private HashMap actions;

  public HashMap getActions() {
    // Built only once. Later calls, such as createToolBar after the constructor, return the same
    // Action objects, so a state change such as disabling an action applies to both menu item and
    // button.
    if (actions == null) {
      actions = new HashMap();
      actions.put("insertRow", new ObjectAction("插入行", Resource.getIcon("addRow")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().addRow();
          editor.refreshView();
        }
      });
      // The "appendRow" key runs insertRowBelow, unlike "insertRow", which runs addRow.
      actions.put("appendRow", new ObjectAction("追加行", Resource.getIcon("appendRow")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().insertRowBelow();
          editor.refreshView();
        }
      });
      // Opens the table editor's insert-rows dialog. refreshView follows it as with the other
      // actions.
      actions.put("insertMRow", new ObjectAction("插入多行...", Resource.getIcon("addMRow")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().showInsertRowsDialog();
          editor.refreshView();
        }
      });
      actions.put("insertCol", new ObjectAction("插入列", Resource.getIcon("addCol")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().addColumn();
          editor.refreshView();
        }
      });
      // The "appendCol" key runs insertColumnRight, unlike "insertCol", which runs addColumn.
      actions.put("appendCol", new ObjectAction("追加列", Resource.getIcon("appendCol")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().insertColumnRight();
          editor.refreshView();
        }
      });
      actions.put("insertMCol", new ObjectAction("插入多列...", Resource.getIcon("addMCol")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().showInsertColumnsDialog();
          editor.refreshView();
        }
      });
      // The delete, merge and unmerge actions work on the table editor's current selection.
      actions.put("delRow", new ObjectAction("删除行",
          Resource.getIcon("delRow")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().deleteRows();
          editor.refreshView();
        }
      });
      actions.put("delCol", new ObjectAction("删除列",
          Resource.getIcon("delCol")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().deleteColumns();
          editor.refreshView();
        }
      });
      actions.put("merge", new ObjectAction("合并单元格",
          Resource.getIcon("merge")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().mergeSelection();
          editor.refreshView();
        }
      });
      actions.put("unMerge",
          new ObjectAction("取消合并单元格", Resource
              .getIcon("unMerge")) {
            public void actionPerformed(ActionEvent e) {
              editor.getTableEditor().splitMergedCells();
              editor.refreshView();
            }
          });
      // Excel import goes through the table editor, and the view is refreshed afterwards.
      actions.put("impXls", new ObjectAction("导入Excel", Resource
          .getIcon("excel")) {
        public void actionPerformed(ActionEvent e) {
          editor.getTableEditor().importExcel();
          editor.refreshView();
        }
      });
    }
    return this.actions;
  }

  /**
   * Wraps each action in a new JMenuItem, in the same order as the toolbar buttons; the map
   * lookups rely on these keys matching those put in getActions.
   */
  private ArrayList buildMenuItems() {
    ArrayList items = new ArrayList();
    HashMap ua = getActions();
    items.add(new JMenuItem((ObjectAction) ua.get("insertRow")));
    items.add(new JMenuItem((ObjectAction) ua.get("appendRow")));
    items.add(new JMenuItem((ObjectAction) ua.get("insertMRow")));
    items.add(new JMenuItem((ObjectAction) ua.get("insertCol")));
    items.add(new JMenuItem((ObjectAction) ua.get("appendCol")));
    items.add(new JMenuItem((ObjectAction) ua.get("insertMCol")));
    items.add(new JMenuItem((ObjectAction) ua.get("delRow")));
    items.add(new JMenuItem((ObjectAction) ua.get("delCol")));
    items.add(new JMenuItem((ObjectAction) ua.get("merge")));
    items.add(new JMenuItem((ObjectAction) ua.get("unMerge")));
    items.add(new JMenuItem((ObjectAction) ua.get("impXls")));
    return items;
  }

  /**
   * Each call builds a new toolbar, but the buttons reuse the cached actions, so menu and toolbar
   * stay in step.
   */
  public JToolBar createToolBar() {
    JToolBar toolbar = new JToolBar("表格");
    toolbar.setRollover(true);
    HashMap ua = getActions();
    toolbar.add((ObjectAction) ua.get("insertRow"));
    toolbar.add((ObjectAction) ua.get("appendRow"));
    toolbar.add((ObjectAction) ua.get("insertMRow"));
    toolbar.add((ObjectAction) ua.get("insertCol"));
    toolbar.add((ObjectAction) ua.get("appendCol"));
    toolbar.add((ObjectAction) ua.get("insertMCol"));
    toolbar.add((ObjectAction) ua.get("delRow"));
    toolbar.add((ObjectAction) ua.get("delCol"));
    toolbar.add((ObjectAction) ua.get("merge"));
    toolbar.add((ObjectAction) ua.get("unMerge"));
    toolbar.add((ObjectAction) ua.get("impXls"));
    // The toolbar is returned hidden; the caller must make it visible to show it.
    toolbar.setVisible(false);
    return toolbar;
  }
}
