/*
 * A modal dialog for creating or editing one database connection setting held in a PoolConfig. The
 * constructor registers the form fields in items and builds a split pane with saved DatabaseConfig
 * entries on the left, whose selection fills the form on the right. openNew and openEdit set mode
 * before showing the dialog, and confirm reads mode to either build a new PoolConfig or write the
 * fields back into the existing one. The added test button opens a connection from the current
 * field values, without saving them.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.DatabaseConfig;
import com.hg.swing.FormField;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.util.ConnectionOpener;
import com.hg.util.PoolConfig;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog to edit connections.
 */
public class ConnEditDialog extends  BaseDialog
{
    /** 0 new, 1 edit */
    private int mode = 0;
   /**
    * A new config is built in confirm() when mode is 0. For openEdit() the caller must set this field
    * first.
    */
   public PoolConfig connection;
   
   /**
    * Components are built before setModal, so setVisible in openNew or openEdit blocks the caller
    * until the dialog closes.
    */
   public ConnEditDialog()
   {
      initComponents();
      setModal(true);
   }
   
   public void initComponents()
   {
      // Each FormField is keyed by its first argument; getValue, setValue and findItem look fields
      // up by these keys.
      items.add(new FormField("name", "\u540d\u79f0", new SearchTextField()));
      items.add(new FormField("driver", "\u9a71\u52a8", new SearchTextField()));
      items.add(new FormField("url", "URL", new SearchTextField()));
      items.add(new FormField("user", "\u7528\u6237", new SearchTextField()));
      items.add(new FormField("password", "\u53e3\u4ee4", new SearchTextField()));
      
      getContentPane().add(createListPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      
      // Sizing comes before centering so the centered position is computed from the final size.
      setSize(380, 200);
      centerOnScreen();
   }
   
   /**Override*/
   public JPanel createListPanel()
   {
      //databases
      JSplitPane splitPane = new JSplitPane();
      
      JPanel rightPanel = super.createPanel();
      
      // The saved entries are read once, when the dialog is built, so entries saved later only
      // show up in a newly created dialog.
      JList databases = new JList();
      databases.setListData(DatabaseConfig.loadAll());
      databases.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            DatabaseConfig dbc = (DatabaseConfig) ((JList) e.getSource()).getSelectedValue();
            
            // In edit mode the name is left unchanged, so picking an entry only replaces driver,
            // URL, user and password of the connection being edited; in new mode the entry's name
            // is copied as well.
            if (mode == 0)
            {
               setValue("name", dbc.name);
            }
            setValue("driver", dbc.driver);
            setValue("url", dbc.url);
            setValue("user", dbc.user);
            setValue("password", dbc.password);
         }
      });
      
      // A fixed 120 pixel divider keeps the list narrow and leaves the rest of the width to the
      // form.
      splitPane.setDividerLocation(120);
      splitPane.setLeftComponent(new JScrollPane(databases));
      splitPane.setRightComponent(rightPanel);
      
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(splitPane, BorderLayout.CENTER);
      return panel;
   }
   
   public void openNew()
   {
      // Mode 0 makes the list listener copy names and makes confirm build a fresh PoolConfig.
      mode = 0;
      setTitle("\u521b\u5efa\u8fde\u63a5");
      ((SearchTextField) findItem("name").component).setEditable(true);
      setVisible(true);
   }
   
   /**Implementation of {@linkplain BaseDialog#save()}*/
   public void confirm()
   {
      // With an empty name nothing is stored and super.confirm() is not reached.
      if (getValue("name").length() == 0) return;
      
      // New mode: minConn and maxConn are parsed with a default of 0, so a blank or non-numeric
      // value such as "abc" becomes 0.
      if (mode == 0)
      {
         connection = new PoolConfig(getValue("name"), getValue("driver"), 
         getValue("url"), getValue("user"), getValue("password"),
         ValueConverter.toInt(getValue("minConn"), 0), ValueConverter.toInt(getValue("maxConn"), 0));
      }
      else
      {
         // Edit mode changes the caller's object in place, so the caller sees the result through
         // its own reference; driver, url, user and password go to label, value, description and
         // extra, the same mapping openEdit reads from.
         connection.name = getValue("name");
         connection.label = getValue("driver");
         connection.value = getValue("url");
         connection.description = getValue("user");
         connection.extra = getValue("password");
         
         connection.width = ValueConverter.toInt(getValue("minConn"), 0);
         connection.height = ValueConverter.toInt(getValue("maxConn"), 0);
      }
      
      // Only reached with a non-empty name, after connection has been set or updated.
      super.confirm();
   }
   
   public void openEdit()
   {
      // connection must already be set by the caller; a null value throws NullPointerException at
      // the first setValue below.
      mode = 1;
      setTitle("\u7f16\u8f91\u8fde\u63a5");
      setValue("name", connection.name);
      setValue("driver", connection.label);
      setValue("url", connection.value);
      setValue("user", connection.description);
      setValue("password", connection.extra);
      
      // width and height are written as decimal strings so that confirm's toInt reads the same
      // numbers back.
      setValue("minConn", String.valueOf(connection.width));
      setValue("maxConn", String.valueOf(connection.height));
      
      setVisible(true);
   }
   
   protected JPanel createButtonPanel()
   {
      JPanel panel = super.createButtonPanel();
         
      // The test button is appended to whatever buttons the base panel already holds.
      JButton testButton = new JButton("\u6d4b\u8bd5", Resource.getIcon("connection"));
      testButton.addActionListener(new ReferencedActionListener(this)
      {
         public void actionPerformed(ActionEvent e)
         {
            testConnection();
         }
      });
         
      panel.add(testButton);
      return panel;
   }
   
   protected void testConnection()
   {
      Connection conn = null;
      try
      {
         // Reads the live field values rather than the stored PoolConfig, so unsaved edits can be
         // tried out.
         conn = ConnectionOpener.connect(getValue("driver"), 
                                   getValue("url"), getValue("user"), getValue("password"));
         
         JOptionPane.showMessageDialog(this, "\u8fde\u63a5\u6210\u529f");
      }
      catch (Exception e)
      {
         showError(e);
      }
      finally
      {
         // Closing in finally releases a successful connection; when connect threw, conn is still
         // null and the exception from close ends in the empty catch.
         try
         {
            conn.close();
         }
         catch (Exception e) {}
      }
   }
   
}
