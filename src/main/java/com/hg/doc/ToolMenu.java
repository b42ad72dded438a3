package com.hg.doc;

import com.hg.swing.IconAction;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Popup menu holding a table submenu plus extra items; the same actions also back the toolbar.
 */
public class ToolMenu extends JPopupMenu {
  DocBuilder editor;

  /**
   * The table submenu is added first, so the extra items from ExtraMenuBuilder always follow it.
   */
  public ToolMenu(DocBuilder giver) {
    editor = giver;
    JMenu tableMenu = new JMenu("表格");
    tableMenu.setIcon(Resource.getIcon("table2"));

    ArrayList items = buildMenuItems();
    for (int i = 0; i < items.size(); i++) {
      tableMenu.add((JMenuItem) items.get(i));
    }
    add(tableMenu);
    ExtraMenuBuilder emb = new ExtraMenuBuilder(editor);
    ArrayList menuItems = emb.buildItems();
    for (int i = 0; i < menuItems.size(); i++) {
      add((JMenuItem) menuItems.get(i));
    }

  }

  /**
   * Created lazily and shared, so the popup items and toolbar buttons use the same action objects
   * and share their enabled state.
   */
  private HashMap actions;

  /**
   * Builds the action map on first call only; later calls return the same map.
   */
  public HashMap getActions() {
    if (actions == null) {
      actions = new HashMap();
      // Every action casts the editor's table editor to TableEditor, so it fails with a
      // ClassCastException if that editor is another type.
      actions.put("insertRow", new IconAction("插入行", Resource.getIcon("addRow")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).insertRow();
          // Each action refreshes the view after changing the table so the edit shows at once.
          editor.refreshView();
        }
      });
      actions.put("appendRow", new IconAction("追加行", Resource.getIcon("appendRow")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).appendRow();
          editor.refreshView();
        }
      });
      actions.put("insertMRow", new IconAction("插入多行...", Resource.getIcon("addMRow")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).insertMultiRows();
          editor.refreshView();
        }
      });
      actions.put("insertCol", new IconAction("插入列", Resource.getIcon("addCol")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).insertCol();
          editor.refreshView();
        }
      });
      actions.put("appendCol", new IconAction("追加列", Resource.getIcon("appendCol")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).appendCol();
          editor.refreshView();
        }
      });
      actions.put("insertMCol", new IconAction("插入多列...", Resource.getIcon("addMCol")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).insertMultiCols();
          editor.refreshView();
        }
      });
      actions.put("delRow", new IconAction("删除行",
          Resource.getIcon("delRow")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).deleteRow();
          editor.refreshView();
        }
      });
      actions.put("delCol", new IconAction("删除列",
          Resource.getIcon("delCol")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).deleteCol();
          editor.refreshView();
        }
      });
      actions.put("merge", new IconAction("合并单元格",
          Resource.getIcon("merge")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).mergeCells();
          editor.refreshView();
        }
      });
      actions.put("unMerge",
          new IconAction("取消合并单元格", Resource
              .getIcon("unMerge")) {
            public void actionPerformed(ActionEvent e) {
              ((TableEditor) editor.getTableEditor()).unmergeCells();
              editor.refreshView();
            }
          });
      actions.put("impXls", new IconAction("导入Excel", Resource
          .getIcon("excel")) {
        public void actionPerformed(ActionEvent e) {
          ((TableEditor) editor.getTableEditor()).importExcel();
          editor.refreshView();
        }
      });
    }
    return this.actions;
  }

  /**
   * The order here sets the submenu order and matches the toolbar order below; a key missing from
   * the map would give a menu item with no action.
   */
  private ArrayList buildMenuItems() {
    ArrayList items = new ArrayList();
    HashMap ua = getActions();
    items.add(new JMenuItem((IconAction) ua.get("insertRow")));
    items.add(new JMenuItem((IconAction) ua.get("appendRow")));
    items.add(new JMenuItem((IconAction) ua.get("insertMRow")));
    items.add(new JMenuItem((IconAction) ua.get("insertCol")));
    items.add(new JMenuItem((IconAction) ua.get("appendCol")));
    items.add(new JMenuItem((IconAction) ua.get("insertMCol")));
    items.add(new JMenuItem((IconAction) ua.get("delRow")));
    items.add(new JMenuItem((IconAction) ua.get("delCol")));
    items.add(new JMenuItem((IconAction) ua.get("merge")));
    items.add(new JMenuItem((IconAction) ua.get("unMerge")));
    items.add(new JMenuItem((IconAction) ua.get("impXls")));
    return items;
  }

  /**
   * Each call builds a new toolbar over the shared actions; it starts hidden and the caller must
   * show it.
   */
  public JToolBar createToolBar() {
    JToolBar toolbar = new JToolBar("表格");
    toolbar.setRollover(true);
    HashMap ua = getActions();
    toolbar.add((IconAction) ua.get("insertRow"));
    toolbar.add((IconAction) ua.get("appendRow"));
    toolbar.add((IconAction) ua.get("insertMRow"));
    toolbar.add((IconAction) ua.get("insertCol"));
    toolbar.add((IconAction) ua.get("appendCol"));
    toolbar.add((IconAction) ua.get("insertMCol"));
    toolbar.add((IconAction) ua.get("delRow"));
    toolbar.add((IconAction) ua.get("delCol"));
    toolbar.add((IconAction) ua.get("merge"));
    toolbar.add((IconAction) ua.get("unMerge"));
    toolbar.add((IconAction) ua.get("impXls"));
    toolbar.setVisible(false);
    return toolbar;
  }
}
