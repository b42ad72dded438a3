/*
 * The designer's main Swing component assembles the menu bar, toolbars, document tabs, side panels
 * and mode bar, and routes open, save, print and close through the page in the selected tab. Each
 * document lives in a tab whose component is a JScrollPane with a PageEditor as its viewport view.
 * When the tab changes, that page's document is pushed into the parameter, XML, outline and format
 * panels. A CardLayout swaps the design split for preview, run, XML and server panels, which are
 * created on first use when a mode button is clicked. activeObject tracks the focused sub-editor
 * and decides which dock toolbars and property page show. Options are read from Config at startup
 * and written back by saveSettings.
 */
package com.hg.doc;

import com.hg.doc.outline.DocNode;
import com.hg.doc.outline.OutlinePanel;
import com.hg.doc.outline.OutlineWrapper;
import com.hg.doc.tree.ExtraNode;
import com.hg.doc.tree.TreeOptions;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.ExtensionFileFilter2;
import com.hg.swing.ImagePreview;
import com.hg.swing.ObjectAction;
import com.hg.swing.PopupUtil;
import com.hg.swing.Resource;
import com.hg.swing.StatusPanel;
import com.hg.swing.TabCloseHeader;
import com.hg.swing.XmlViewPane;
import com.hg.util.DateUtil;
import com.hg.util.FilePath;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MessageSink;
import com.hg.util.SpillableByteArrayOutputStream;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * As the server connection listener, onOpen and onClose set up and clear fonts, system properties
 * and database connections when the server view connects or disconnects. As a MessageSink, accept
 * puts the received text in the status bar.
 */
public class DocBuilder
    extends JComponent implements ServerConnection.ConnectionListener, MessageSink {

  /** File chooser accessory that previews documents. */
  private class DocFilePreview extends ImagePreview {
    /**
     * Adds nothing to ImagePreview. openFileDialog reuses one instance across dialogs and points
     * its fileChooser field at each new chooser.
     */
    DocFilePreview(JFileChooser chooser) {
      super(chooser);
    }
  }

  /**
   * Built by toolMenu and shown only while the active object is a TableEditor; setActiveObject
   * toggles it.
   */
  public JToolBar mainToolBar;
  /**
   * The left side holds the document-data tabs above the library tabs, and the right side holds
   * the editing area. saveSettings stores its divider location as splitLocation.
   */
  private JSplitPane mainSplit;
  /**
   * Created the first time run mode (index 2) is entered. switchMode shows an empty XDoc in it
   * whenever another mode is chosen.
   */
  private DocPrintPanel runPanel;
  /**
   * Created the first time preview mode (index 1) is entered, and emptied with a blank XDoc when
   * another mode is chosen.
   */
  private DocPrintPanel previewPanel;

  public JMenuBar menuBar;
  /**
   * Has two fields. Field 1 holds the "line/column" text from setStatusPosition; the title shows
   * messages from setStatusText, showStatus and accept.
   */
  public StatusPanel statusBar;


  /**
   * Decides what closeWindow does. When true it asks about saving every tab and then exits the
   * process; when false it only hides the frame. openDesigner sets it on its first call.
   */
  private boolean standalone = false;


  /**
   * Offers the alignment steps 1 to 10. Its listener copies the selected value into alignStep.
   */
  private ChoiceBox stepCombo;

  /**
   * Alignment step in logical units. getAlignPx scales it by the zoom, and saveSettings stores it
   * as step.
   */
  private int alignStep = 4;
  private PrintSettings printSettings;


  /**
   * Loaded from the showGuide setting. While it is true, newDocument opens the data source wizard
   * for each new document once the designer is on screen.
   */
  private boolean showGuide = false;

  private JToggleButton pageViewButton;

  /**
   * Keys such as "new", "save" and "refresh" map to the ObjectAction instances built in
   * createActions. The menu bar, the file toolbar and the key bindings all take the same instances
   * from here, so createActions has to run before any of them is built.
   */
  private HashMap actions = new HashMap();

  /**
   * Assumes a tab is selected and that every tab component is a JScrollPane whose viewport holds a
   * PageEditor, which is how addTab inserts them.
   */
  public PageEditor getActiveView() {
    return (PageEditor)
        ( (JScrollPane) docTabs.getSelectedComponent()).getViewport().getView();
  }

  public void setStatusPosition(int line, int column) {
    statusBar.setButtonText(1, line + "/" + column);
  }

  public void setStatusText(String text) {
    statusBar.setTitle(text);
  }

  /** 格式刷 */
  public FormatBrush R;

  /**
   * The path editor, its dialog and pathElement are created on the first setEditorElement call and
   * reused. pathElement is the element the Apply button writes the edited path back to.
   */
  private PathEditor pathEditor;
  private javax.swing.JDialog pathDialog;
  private PathElement pathElement;

  /** 页边距(控制点宽度) */
  public int margin() {
    // After setScale this equals toPixels(4), so the margin grows with the zoom.
    return getHandleSize();
  }

  /** 文档逻辑单位换算为像素 */
  public int toUnits(int value) {
    // Multiplies by the current zoom and truncates, exactly as toPixels does.
    return toPixels(value);
  }

  public PageEditor getDocPane() {
    return getActiveView();
  }

  /**
   * This accessor and the ones below all return getActiveOrView. That is the active sub-editor
   * while it is still attached to a component tree, and otherwise the selected tab's page.
   */
  public DocEditor2 getTextPane() {
    return getActiveOrView();
  }

  public DocEditor2 getActiveEditor() {
    return getActiveOrView();
  }

  public DocEditor2 getCurrentEditor() {
    return getActiveOrView();
  }

  public void setCurrentEditor(DocEditor2 e) {
    setActiveObject(e);
  }

  public DocEditor2 getEditor() {
    return getActiveOrView();
  }

  public DocEditor2 getSelected() {
    return getActiveOrView();
  }

  public void refresh() {
    // Refreshes the undo history of the selected page through refreshView.
    refreshView();
  }

  /** 当前的表格编辑器; 不是表格时为null */
  public TableEditor getTableEditor() {
    return getActiveOrView() instanceof TableEditor ? (TableEditor) getActiveOrView() : null;
  }

  public void showStatus(String text) {
    setStatusText(text);
  }

  /** 当前文档已修改 */
  public void markModified() {
    // The editing flag is what confirmSave checks before a tab closes or the designer quits. The
    // undo history is notified of the change as well.
    getActiveView().editing = true;
    getActiveView().undoHistory.changed();
  }

  /** 图形的属性改变后重画并刷新属性页 */
  public void refreshShape(DocView view, boolean showProperties) {
    // Bounds are recomputed before the repaint so the repaint covers the new size. The inspector
    // reloads the view only when the caller asks for it.
    view.updateBounds();
    view.repaint();
    markModified();
    if (showProperties) {
      inspector.showObject(view);
    }
  }

  public ImagePickerDialog getIconChooser() {
    // Returns the lazily created ImagePickerDialog that getRecentFiles shares.
    return getRecentFiles();
  }

  /** 在路径编辑器中编辑路径图形, 应用后写回 */
  public void setEditorElement(PathElement element) {
    // The dialog, the editor and the Apply button are built only once. Later calls just switch
    // pathElement and reload the path text, so Apply always targets the most recently passed
    // element.
    pathElement = element;
    if (pathDialog == null) {
      pathEditor = new PathEditor();
      pathDialog = new javax.swing.JDialog(frame, "路径编辑");
      pathDialog.getContentPane().add(pathEditor, BorderLayout.CENTER);
      JButton apply = new JButton("应用");
      apply.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (pathElement != null) {
            // The element becomes the active object before applyPath receives this builder
            // together with the editor's path as SVG text.
            setActiveObject(pathElement);
            PathElement.applyPath(DocBuilder.this, pathEditor.toSvgString());
          }
        }
      });
      pathDialog.getContentPane().add(apply, BorderLayout.SOUTH);
      pathDialog.setSize(400, 400);
    }
    // Loads the element's stored path attribute into the editor before the dialog is shown.
    pathEditor.loadPath(String.valueOf(element.cell.getAttribute("path")));
    pathDialog.setVisible(true);
  }

  public DocBuilder() {
    // R is assigned before initComponents builds the whole interface and opens the first new
    // document.
    R = new FormatBrush(this);
    initComponents();
  }

  public String getFontDir() {
    // FontLoader is pointed at this folder during initComponents.
    return AppPaths.getAppDir() + "/font";
  }

  /**
   * Builds the whole interface in a fixed order. Actions come first because the menu, toolbars and
   * key bindings look them up. The panels that receive the selected document come next. Last, a
   * first document is opened and the saved zoom is applied.
   */
  public void initComponents() {

    // editActions must exist before createKeyBindings and createMenuBar, which read its action map
    // and menu items, and before createFileToolBar appends its toolbar.
    editActions = new ExtraMenuBuilder(this);

    createActions();
    createKeyBindings();
    // These static settings apply to every document the designer loads.
    ShapeFactory.useImageCache = true;
    FontLoader.setFontDir(getFontDir());

    // Becomes the author entry of every new document; it is empty when the property is missing.
    userName = System.getProperty("user.name", "");
    setLayout(new BorderLayout());
    createMenuBar();

    JToolBar bar = createFileToolBar();
    add(bar, BorderLayout.NORTH);

    mainSplit = new JSplitPane();

    mainSplit.setOneTouchExpandable(true);

    mainSplit.setDividerLocation(200);
    // The saved splitLocation immediately replaces the 200 set just above. When nothing was saved,
    // the default text "0" gives location 0.
    mainSplit.setDividerLocation(ValueConverter.toIntOrZero(Config.getSettingOr("splitLocation", "0")));

    paramPanel = new ParamTreePanel(this);

    xmlEditor = new XmlRefPanel(this);

    JTabbedPane xTabs = new JTabbedPane();
    xTabs.addTab( "XML", xmlEditor);
    xTabs.addTab( "参数", paramPanel);

    outlinePanel = new OutlinePanel();


    JButton refreshButton = new JButton(Resource.getIcon("refresh"));
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Rebuilds the outline from syncDocument of the selected page, so nodes added since the
        // last load appear.
        outlinePanel.loadDoc(getActiveView().syncDocument());
      }
    });
    refreshButton.setToolTipText("刷新");

    outlinePanel.toolBar.add(refreshButton);
    // Both selecting a node and double-clicking it scroll the page. Double-clicking an already
    // selected node therefore still jumps to it, because selection alone fires no event then.
    outlinePanel.tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        selectOutlineNode();
      }
    });
    outlinePanel.tree.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2) {
          selectOutlineNode();
        }
      }

      public void mousePressed(MouseEvent me) {
      }

      public void mouseReleased(MouseEvent me) {
      }

      public void mouseEntered(MouseEvent me) {
      }

      public void mouseExited(MouseEvent me) {
      }
    });

    formatPanel = new FormatPanel(this);
    JPanel jPanelE = new JPanel(new BorderLayout());
    jPanelE.add(formatPanel.topBar, BorderLayout.NORTH);
    jPanelE.add(formatPanel, BorderLayout.CENTER);

    xTabs.addTab("格式", jPanelE);
    xTabs.addTab("大纲", outlinePanel);

    palette = new ComponentPalette();
    palette.setOrientation(JToolBar.VERTICAL);

    footerPanel = new ShapeToolBar(this);

    propertyPanel = new PropertyDock(this);

    assistToolBar = new AssistToolBar(this);
    propertyPanel.attachAssistBar(assistToolBar);

    fontBar = new FontToolBar(this);
    fontSelector = new ParagraphToolBar(this);
    fontBar.attachParagraphBar(fontSelector);

    JPanel jp1 = new JPanel();
    jp1.setLayout(new BorderLayout());
    jp1.add(fontBar, BorderLayout.NORTH);

    docTabs = new JTabbedPane();

    // Runs on every tab change, including the insertion and selection done by addTab. The
    // parameter, XML, outline and format panels, the page settings and the active object are all
    // moved to the selected page's document, so no panel keeps showing another tab's data.
    docTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        PageEditor pe = (PageEditor) ( (JScrollPane) docTabs.getSelectedComponent()).
            getViewport().getView();
        paramPanel.setDocument(pe.getDocument());
        xmlEditor.setDocument(pe.getDocument());
        getPrintSettings().setPaper(pe.getDocument().getPaper());
        setActiveObject(pe);
        outlinePanel.loadDoc(pe.getDocument());
        formatPanel.setDocument(pe.getDocument());
      }
    });
    // The loop only checks that the double click landed on some tab. closeCurrentTab then closes
    // the selected tab, which is the clicked one because pressing a tab selects it.
    docTabs.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2) {
          for (int i = 0; i < docTabs.getTabCount(); i++) {
            if (docTabs.getBoundsAt(i).contains(me.getX(), me.getY())) {
              closeCurrentTab();
              break;
            }
          }
        }
      }

      public void mousePressed(MouseEvent mouseEvent) {
      }

      public void mouseReleased(MouseEvent mouseEvent) {
      }

      public void mouseEntered(MouseEvent mouseEvent) {
      }

      public void mouseExited(MouseEvent mouseEvent) {
      }
    });

    inspector = new ElementPropertyPanel(this);

    // 属性页开始时取它的首选宽度; 否则编辑区的首选宽度放不下时, 分隔条退到最小尺寸而把属性页挤没.
    JSplitPane jsp = new JSplitPane() {
      public void doLayout() {
        // A negative location means no divider has been placed yet. Once the split has a width,
        // the divider leaves the right component its preferred width. For example, width 1000,
        // divider size 8 and preferred width 180 give location 1000 - 8 - 180 = 812.
        if (getDividerLocation() < 0 && getWidth() > 0) {
          setDividerLocation(getWidth() - getDividerSize() - getRightComponent().getPreferredSize().width);
        }
        super.doLayout();
      }
    };

    jsp.setOneTouchExpandable(true);
    // A resize weight of 1 gives all extra width to the editing area, so the inspector keeps its
    // size when the window grows.
    jsp.setResizeWeight(1);
    JPanel jp2 = new JPanel(new BorderLayout());
    // The dock holds the table, polygon and path toolbars. setActiveObject shows only the one that
    // matches the active object and hides the dock when none does.
    dockToolBar = new JToolBar();
    dockToolBar.setFloatable(false);
    toolMenu = new ToolMenu(this);
    mainToolBar = toolMenu.createToolBar();
    dockToolBar.add(mainToolBar);
    formToolBar = new ShapeToolBar2(this);
    dockToolBar.add(formToolBar);
    shapeToolBar = new PathToolBar(this);
    dockToolBar.add(shapeToolBar);
    jp2.add(dockToolBar, BorderLayout.SOUTH);
    jp2.add(docTabs, BorderLayout.CENTER);
    jp2.add(palette, BorderLayout.WEST);
    jp2.add(propertyPanel, BorderLayout.EAST);

    jsp.setLeftComponent(jp2);
    inspector.panel.setMinimumSize(new Dimension(0, 0));
    // The 180-pixel preferred width is what the doLayout override reads. The zero minimum lets the
    // divider collapse the inspector completely.
    inspector.panel.setPreferredSize(new Dimension(180, 0));
    jsp.setRightComponent(inspector.panel);
    jp1.add(jsp, BorderLayout.CENTER);
    jp1.add(footerPanel, BorderLayout.SOUTH);

    libraryTabs = new JTabbedPane();
    dataPanel = new TreeOptions(this);

    libraryTabs.addTab("数据项", dataPanel);
    // The library files default to the application directory. saveSettings later replaces a
    // default with the path reported by a library that was opened.
    String dir = AppPaths.getAppDir() + "/";
    Config.setDefault("compLib", dir + "元件库.xdoc");
    Config.setDefault("gshapeLib", dir + "图形库.xdoc");
    Config.setDefault("styleLib", dir + "样式库.xdoc");

    // Tabs 1 to 3 start without a component and are filled by the listener below when first
    // selected, so a library file is read only when its tab is opened.
    libraryTabs.addTab("元件库", null);
    libraryTabs.addTab("图形库", null);
    libraryTabs.addTab("格式库", null);
    libraryTabs.setMinimumSize(new Dimension(0, 0));
    // Index 0 is the data item tree, which is built at once. For indices 1, 2 and 3 the matching
    // library is built once from its configured path and put into the tab. If the library already
    // exists, panel stays null and the tab is left unchanged.
    libraryTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent changeEvent) {
        int index = libraryTabs.getSelectedIndex();
        ComponentLibrary panel = null;
        if (index == 1) {
          if (componentLib == null) {
            panel =
                componentLib = new ComponentLibrary(DocBuilder.this,
                                                    Config.getSetting("compLib"));
          }
        }
        else if (index == 2) {
          if (shapeLib == null) {
            panel = shapeLib = new ImageFillPanel(DocBuilder.this,
                                                  Config.getSetting("gshapeLib"));
          }
        }
        else if (index == 3) {
          if (styleLib == null) {
            panel = styleLib = new StyleLibEditor(DocBuilder.this,
                Config.getSetting("styleLib"));
          }
        }
        if (panel != null) {
          libraryTabs.setComponentAt(index, panel);
        }
      }
    });

    xTabs.setMinimumSize(new Dimension(0, 0));
    // The top part holds the XML, parameter, format and outline tabs, and the bottom holds the
    // libraries. getRightPanel and setRightPanel swap out the bottom component.
    leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    leftSplit.setMinimumSize(new Dimension(0, 0));
    leftSplit.setOneTouchExpandable(true);
    leftSplit.setBorder(null);
    leftSplit.setDividerLocation(320);

    leftSplit.add(xTabs, "top");
    leftSplit.add(libraryTabs, "bottom");
    mainSplit.add(leftSplit, "left");
    jp1.setMinimumSize(new Dimension(0, 0));
    mainSplit.add(jp1, "right");
    // Card names are mode indices written as strings. Card "0" is the design split; switchMode
    // adds the cards for the other modes as they are first used.
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    cardPanel.add(mainSplit, "0");

    add(cardPanel, BorderLayout.CENTER);
    add(createModeBar(), BorderLayout.SOUTH);
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    // F5 runs the shared refresh action from anywhere in the focused window.
    mainSplit.registerKeyboardAction( (ObjectAction) actions.get("refresh"),
                                     key,
                                     JComponent.WHEN_IN_FOCUSED_WINDOW);
    showGuide = Config.getSettingOr("showGuide", "false").equals("true");
    // At this point the component is not yet showing, so newDocument skips the guide for this
    // first document.
    newDocument();
    // setScale also selects the percentage in the zoom box, which runs the zoom listener. For
    // example, a saved scale of "1.5" selects "150".
    setScale(Double.parseDouble(Config.getSettingOr("scale", "1")));
    setLinkText("让文档自动化成为一种时尚", "http://www.docmaker.example");
  }

  /**
   * Each button's position in the array is its mode index: 0 design, 1 preview, 2 run, 3 XML, 4
   * server. switchMode and getSelectedModeIndex rely on this order, and the mnemonic array must
   * match it in order and length.
   */
  private Component createModeBar() {
    JToolBar modeBar = new JToolBar();
    modeBar.setRollover(true);
    modeBar.setFloatable(false);

    modeBar.setBorder(BorderFactory.createEmptyBorder());
    String[][] modes = {
        {
        "设计(D)", "qrybld"}
        , {
        "预览(P)", "print"}
        , {
        "运行(R)", "run"}
        , {
        "查看XML", "xml"}
        , {
        "服务器(S)", "server"}
    };
    // The group keeps exactly one mode selected. Every button runs switchMode, which reads the
    // selection back.
    ButtonGroup group = new ButtonGroup();
    modeButtons = new JToggleButton[modes.length];
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        switchMode();
      }
    };
    char[] charMnemonics = {
        'D', 'P', 'R', 'X', 'S'};
    JToggleButton modeButton;
    for (int i = 0; i < modes.length; i++) {
      modeButton = new JToggleButton(modes[i][0],
                                     Resource.getIcon(modes[i][1]));
      modeButtons[i] = modeButton;
      group.add(modeButton);
      modeButton.addActionListener(listener);
      modeButton.setMnemonic(charMnemonics[i]);
      modeBar.add(modeButton);
    }
    // Design mode starts out selected without running the listener. The design card is already the
    // one shown, because it was added first.
    modeButtons[0].setSelected(true);

    modeBar.addSeparator();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(modeBar, BorderLayout.WEST);
    // Two labels, 120 and 60 pixels wide; the second starts at "0/0" and is updated by
    // setStatusPosition.
    statusBar = new StatusPanel(new EtchedLabel[] {
                                        new EtchedLabel("", 120),
                                        new EtchedLabel("0/0" , 60)
    });
    panel.add(statusBar, BorderLayout.CENTER);
    // A width of 0 does no harm because the bar sits in the south region, which BorderLayout
    // stretches across; 22 fixes its height.
    panel.setPreferredSize(new Dimension(0, 22));
    return panel;
  }

  /**
   * Runs after every mode button click, including the clicks made by selectMode. Panels for modes
   * 1 to 4 are created and added as cards the first time they are needed. Then the card is shown,
   * the panels of the other modes are emptied, and the chosen mode's panel is filled from the
   * selected page.
   */
  protected void switchMode() {

    int index = getSelectedModeIndex();

    if (index == 1 && previewPanel == null) {
      previewPanel = new DocPrintPanel();
      cardPanel.add(previewPanel, String.valueOf(index));
    }
    if (index == 2 && runPanel == null) {
      runPanel = new DocPrintPanel();
      cardPanel.add(runPanel, String.valueOf(index));
    }
    if (index == 4 && dataView == null) {
      dataView = new MainFrame();
      dataView.owner = this;
      dataView.principal.owner = this;
      dataView.serverConnection.listener = this;
      cardPanel.add(dataView, String.valueOf(index));
    }
    if (index == 3 && xmlView == null) {
      xmlView = new XmlViewPane();
      cardPanel.add(xmlView, String.valueOf(index));
    }
    cardLayout.show(cardPanel, String.valueOf(index));
    // Leaving a mode empties its panel, so no view keeps an old copy of the document while it is
    // hidden.
    if (index != 3 && xmlView != null) {
      xmlView.showDocument(null);
    }
    if (index != 1 && previewPanel != null) {
      previewPanel.display(new XDoc()); // 清空预览
    }
    if (index != 2 && runPanel != null) {
      runPanel.display(new XDoc()); // 清空预览
    }

    if (index == 1) {
      // Preview shows the current state of the selected page, taken from syncDocument.
      previewPanel.display(getActiveView().syncDocument());
    }
    else if (index == 2) {
      // The parameter settings are reloaded and TextUtil.rowLimit is set from the max rows box.
      // The finally block sets the limit back to 0 whatever the run's outcome.
      ParamSettings.loadSettings();
      applyMaxRows();
      try {
        XDoc doc = getActiveView().syncDocument();
        // A document with parameters asks for values first, seeding the dialog with its stored
        // paramVals or with a new empty map when none are stored. Confirming builds the run output
        // with the values entered.
        if (doc.params.size() > 0) {
           ParamInputDialog dialog = new ParamInputDialog(doc.getOrderParams(), doc);
           if (doc.paramVals.size() == 0) {
             doc.setParamVals(new HashMap<>());
           }
           dialog.setParamValues(
                      doc.paramVals);
           dialog.setVisible(true);
           if (dialog.confirmed) {
             runPanel.display(
                TextUtil.buildDoc(null, doc, dialog.getParamValues()));
           }
           else {
             // Cancelling clicks the design button, which runs switchMode again with index 0
             // before this call returns.
             selectMode(0);
           }
        }
        else {
          runPanel.display(TextUtil.buildDoc(null, doc, new HashMap()));
        }
      }
      catch (HgException ex) {
        // On a build failure the designer first returns to design mode and then shows the error.
        selectMode(0);
        ErrorHandler.showError(null, ex);
      }
      finally {
        TextUtil.rowLimit = 0;
      }
    }
    else if (index == 3) {
      XDoc doc = getActiveView().syncDocument();
      // The XML view shows the page's document converted to a dom4j document by XmlReader.
      xmlView.showDocument(XmlReader.toDocument(doc));
    }
    else if (index == 4) {
      // Fetches the server view's contents again each time this mode is entered.
      dataView.refresh();
    }
  }

  /**
   * File actions are added in the order they appear. The second toolbar holds the options:
   * parameters, the default-template button, zoom, max rows, four toggles, step, grid, look and
   * feel and the about action. The editActions toolbar and the options bar are appended to the
   * overflowing file bar.
   */
  private JToolBar createFileToolBar() {

    OverflowToolBar bar = new OverflowToolBar("文件");

    bar.setRollover(true);
    bar.add( (ObjectAction) actions.get("new"));
    bar.add( (ObjectAction) actions.get("openNew"));
    bar.add( (ObjectAction) actions.get("open"));
    bar.add(createRecentButton());
    bar.add( (ObjectAction) actions.get("openUrl"));
    bar.add( (ObjectAction) actions.get("close"));
    bar.add( (ObjectAction) actions.get("save"));
    bar.add( (ObjectAction) actions.get("saveas"));
    bar.add( (ObjectAction) actions.get("pageSetup"));
    bar.add( (ObjectAction) actions.get("print"));
    bar.add( (ObjectAction) actions.get("guide"));
    bar.add( (ObjectAction) actions.get("sqlhub"));
    bar.add( (ObjectAction) actions.get("mail"));
    // The quit button stays hidden until openDesigner shows it for the framed designer.
    quitButton = new JButton( (ObjectAction) actions.get("quit"));
    quitButton.setText("");
    quitButton.setVisible(false);
    bar.add(quitButton);

    JToolBar opBar = new JToolBar("选项");
    opBar.setRollover(true);

    JButton c = new JButton(Resource.getIcon("uinfo"));
    c.setToolTipText(("业务参数..."));
    c.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ParamSettings.editParams();
      }
    });

    opBar.add(c);

    c = new JButton(Resource.getIcon("openNew"));
    c.setToolTipText("设置为缺省模板");
    c.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // The saved file is template.xdoc in the application directory, which newDocument reads
          // as the starting point for every new document.
          DocLoader2.saveDocument(getActiveView().syncDocument(),
                                    AppPaths.getAppDir() + "/template.xdoc");
          setStatusText("设置成功");
        }
        catch (Exception ex) {
          ErrorHandler.showError(ex);
        }
      }
    });
    opBar.add(c);
    zoomCombo = new ChoiceBox();
    zoomCombo.setToolTipText("显示比例%");

    zoomCombo.setEditable(true);
    zoomCombo.addItem("500");
    zoomCombo.addItem("200");
    zoomCombo.addItem("150");
    zoomCombo.addItem("125");
    zoomCombo.addItem("100");
    zoomCombo.addItem("75");
    zoomCombo.addItem("50");
    zoomCombo.addItem("25");
    zoomCombo.addItem("10");
    zoomCombo.setPreferredSize(new Dimension(60, PopupUtil.getButtonHeight()));
    zoomCombo.setMaximumSize(new Dimension(60, PopupUtil.getButtonHeight()));
    // Every page first syncs its shapes at the old zoom, then the zoom changes, then every page
    // recomputes its layout at the new one. The originally selected tab is selected again at the
    // end. Text that is not a number throws inside the try and is shown as an error; zero or a
    // negative number only shows a message. For example, "150" gives setScale(1.5).
    zoomCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          if (Integer.parseInt(zoomCombo.getSelectedItem().toString()) > 0) {
            int index = docTabs.getSelectedIndex();

            for (int i = 0; i < docTabs.getTabCount(); i++) {
              ( (PageEditor) ( (JScrollPane) docTabs.getComponentAt(i)).getViewport().
               getView()).syncShapes();
            }
            setScale(Integer.parseInt(zoomCombo.getSelectedItem().toString()) /
                     100.0);
            for (int i = 0; i < docTabs.getTabCount(); i++) {
              ( (PageEditor) ( (JScrollPane) docTabs.getComponentAt(i)).getViewport().
               getView()).refreshScale();
            }
            docTabs.setSelectedIndex(index);

          }
          else {
            JOptionPane.showMessageDialog(null, "显示比例不能为0");
          }
        }
        catch (Exception ex) {
          ErrorHandler.showError(null, ex);
        }
      }
    });
    opBar.add(zoomCombo);

    // Entries are ChoiceItems keyed by row count; key "0" means all rows. applyMaxRows converts
    // the selection to the row limit used by run mode.
    maxRowsCombo = new ChoiceBox();
    maxRowsCombo.setEditable(true);
    maxRowsCombo.addItem(new ChoiceItem("100", "100"));
    maxRowsCombo.addItem(new ChoiceItem("200", "200"));
    maxRowsCombo.addItem(new ChoiceItem("500", "500"));
    maxRowsCombo.addItem(new ChoiceItem("0", "全部"));
    maxRowsCombo.setToolTipText("运行最大记录数");
    maxRowsCombo.setPreferredSize(new Dimension(60, PopupUtil.getButtonHeight()));
    maxRowsCombo.setMaximumSize(new Dimension(60, PopupUtil.getButtonHeight()));
    maxRowsCombo.setSelectedItem(Config.getSettingOr("maxRows", "0"));
    opBar.add(maxRowsCombo);

    simpleRefButton = new JToggleButton(Resource.getIcon("simple"));
    simpleRefButton.setToolTipText("简化引用");
    simpleRefButton.setSelected(Config.getSettingOr("simpleRef", "true").equals(
        "true"));
    opBar.add(simpleRefButton);
    antialiasButton = new JToggleButton(Resource.getIcon("anti"));
    antialiasButton.setToolTipText("抗锯齿");
    antialiasButton.setSelected(Config.getSettingOr("antialias", "true").equals(
           "true"));
    opBar.add(antialiasButton);
    pageViewButton = new JToggleButton(Resource.getIcon("pview"));
    pageViewButton.setToolTipText("页面视图");
    pageViewButton.setSelected(Config.getSettingOr("pageView", "true").equals(
        "true"));
    // Switches every open tab, not only the selected one, between page view and continuous view.
    pageViewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        for (int i = 0; i < docTabs.getTabCount(); i++) {
          PageEditor view = (PageEditor)((JScrollPane)docTabs.getComponentAt(i)).getViewport().getView();

          view.setPaged(pageViewButton.isSelected());
        }
      }
    });
    opBar.add(pageViewButton);

    embedFontButton = new JToggleButton(Resource.getIcon("ef"));
    embedFontButton.setToolTipText("嵌入字体");
    embedFontButton.setSelected(Config.getSettingOr("embedFont", "false").equals(
        "true"));
    // DocPrinter2.defaultEmbedFont is a static default kept in line with this toggle: first from
    // the saved setting, then on every click.
    DocPrinter2.defaultEmbedFont = embedFontButton.isSelected();

    embedFontButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
          DocPrinter2.defaultEmbedFont = embedFontButton.isSelected();
      }
    });
    opBar.add(embedFontButton);
    stepCombo = new ChoiceBox();
    // The listener is attached before the items are added, so it also runs while the box is
    // filled. The saved step then replaces alignStep, and the box is set to show that value.
    stepCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        alignStep = ValueConverter.toIntOrZero(stepCombo.getSelectedItem());
      }
    });
    stepCombo.setToolTipText("对齐精度");
    for (int i = 1; i <= 10; i++) {
      stepCombo.addItem(String.valueOf(i));
    }
    stepCombo.setMaximumSize(PopupUtil.getPopupSize(stepCombo));

    alignStep = ValueConverter.toIntOrZero(Config.getSettingOr("step", "4"));
    stepCombo.setSelectedItem(String.valueOf(alignStep));
    opBar.add(stepCombo);

    gridCombo = new ChoiceBox();
    gridCombo.setToolTipText("显示网格");
    gridCombo.addItem("无");
    gridCombo.addItem("像素");
    gridCombo.addItem("厘米");
    gridCombo.addItem("英寸");
    // The grid index is 0 none, 1 pixels, 2 centimetres or 3 inches, matching the item order. Its
    // listener stores the index in gridMode and repaints the selected page.
    gridMode = ValueConverter.toIntOrZero(Config.getSettingOr("grid", "0"));
    gridCombo.setSelectedIndex(gridMode);
    gridCombo.setMaximumSize(PopupUtil.getPopupSize(gridCombo));
    gridCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        gridMode = gridCombo.getSelectedIndex();
        getActiveView().repaint();
      }
    });
    opBar.add(gridCombo);
    ChoiceBox lfBox = new ChoiceBox();
    lfBox.setToolTipText("外观主题");
    lfBox.addItem(new ChoiceItem("", "默认"));
    lfBox.addItem(new ChoiceItem("cross", "Java"));
    lfBox.addItem(new ChoiceItem("system", "操作系统"));
    String[][] pairs = {
        {"com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel", "Nimbus"} ,
        {"com.sun.java.swing.plaf.motif.MotifLookAndFeel", "Motif"},
        {"com.birosoft.liquid.LiquidLookAndFeel", "苹果"}
    };
    // Class names starting with com.sun. are offered only when FeatureCheck finds the class at run
    // time; the remaining entry is added without a check.
    for (int i = 0; i < pairs.length; i++) {
       if (pairs[i][0].startsWith("com.sun.")) {
         if (FeatureCheck.isClassPresent(pairs[i][0])) {
           lfBox.addItem(new ChoiceItem(pairs[i][0], pairs[i][1]));
         }
       }
       else {
         lfBox.addItem(new ChoiceItem(pairs[i][0], pairs[i][1]));
       }
    }
    lfBox.setMaximumSize(PopupUtil.getPopupSize(lfBox));

    lfBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Items are normally ChoiceItems, whose key is the value stored. Any other object falls
        // back to its text.
        Object tt = ( (ChoiceBox) e.getSource()).getSelectedItem();
        String sel;
        if (tt instanceof ChoiceItem) {
          sel = ( (ChoiceItem) tt).key;
        }
        else {
          sel = tt.toString();
        }
        // The choice is saved, then set as the userLookAndFeel system property that launch also
        // sets before SysManager.init. Only this component's tree is redrawn now, which is why the
        // message asks for a restart.
        Config.setSetting("lookAndFeel", sel);
        System.setProperty("userLookAndFeel", sel);
        SysManager.initLookAndFeel();

        SwingUtilities.updateComponentTreeUI(DocBuilder.this);

        ErrorHandler.showMessage(DocBuilder.this, "外观主题已经修改\n重新打开设计器完全生效！");
      }
    });
    opBar.add(lfBox);

    opBar.add( (ObjectAction) actions.get("about"));
    bar.appendToolBar(editActions.createToolBar());
    bar.appendToolBar(opBar);
    return bar;
  }

  public boolean isEmbedFont() {
    return embedFontButton.isSelected();
  }

  /**
   * recentMenu must exist before rebuildRecentMenu clears and refills it. The button opens the
   * menu just below itself on click, and PopupUtil attaches the same menu to the button.
   */
  public JButton createRecentButton() {
     recentMenu = new JPopupMenu();
     rebuildRecentMenu();

    JButton floatButton = new JButton(Resource.getIcon("adown"));
    floatButton.setToolTipText("最近打开文档");
    ActionListener clickListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        JButton button = (JButton) event.getSource();
        recentMenu.show(button, 0, button.getHeight());
      }
    };
    floatButton.addActionListener(clickListener);

    PopupUtil.setPopupMenu(floatButton, recentMenu);
    return floatButton;
  }
  /**
   * The accelerators shown here repeat the window-wide bindings that createKeyBindings registers,
   * so the menu labels match the active keys.
   */
  private void createMenuBar() {
    menuBar = new JMenuBar();

    JMenu mn = new JMenu("文件(F)");

    mn.setMnemonic('F');
    mn.add( (ObjectAction) actions.get("new")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
    mn.add( (ObjectAction) actions.get("openNew"));
    mn.add( (ObjectAction) actions.get("open")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
    mn.add( (ObjectAction) actions.get("openUrl")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
    mn.add( (ObjectAction) actions.get("close")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_MASK));
    mn.add( (ObjectAction) actions.get("save")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
    mn.add( (ObjectAction) actions.get("saveas")).setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_F12,
                               0));
    mn.add( (ObjectAction) actions.get("pageSetup"));
    mn.add( (ObjectAction) actions.get("print")).setAccelerator(KeyStroke.
        getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));

    mn.add( (ObjectAction) actions.get("quit")).setMnemonic('X');
    menuBar.add(mn);

    JMenu editMenu = new JMenu("编辑(E)");

    editMenu.setMnemonic('E');
    // The edit menu's items come from editActions in the order it returns them.
    ArrayList menuItems = editActions.createMenuItems();
    for (int i = 0; i < menuItems.size(); i++) {
      editMenu.add( (JMenuItem) menuItems.get(i));
    }
    menuBar.add(editMenu);

    mn = new JMenu("工具(T)");
    mn.setMnemonic('T');
    mn.add( (ObjectAction) actions.get("guide"));
    mn.add( (ObjectAction) actions.get("sqlhub"));
    mn.add( (ObjectAction) actions.get("addjar"));
    mn.add( (ObjectAction) actions.get("mail"));

    // The menu item is kept in a field; Ctrl+R is also bound for the whole window in
    // createKeyBindings.
    captureItem = mn.add( (ObjectAction) actions.get("capture"));
    captureItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.
        CTRL_MASK));

    menuBar.add(mn);

    JMenu menu = new JMenu("帮助(H)");
    menu.setMnemonic('H');
    menu.add( (ObjectAction) actions.get("about"));

    menuBar.add(menu);

    // The link label sits at the right edge of a borderless toolbar placed in the menu bar.
    // setLinkText stores the target in the label's name, and a click opens that name in the
    // browser.
    linkLabel = new JLabel();
    JToolBar openBar = new JToolBar();
    openBar.setBorder(null);
    openBar.setLayout(new BorderLayout());
    openBar.setFloatable(false);
    openBar.setRollover(true);
    openBar.add(linkLabel, BorderLayout.EAST);

    linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    linkLabel.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent me) {
        FileUtil.openInBrowser(linkLabel.getName());
      }

      public void mousePressed(MouseEvent me) {
      }

      public void mouseReleased(MouseEvent me) {
      }

      public void mouseEntered(MouseEvent me) {
      }

      public void mouseExited(MouseEvent me) {
      }
    });

    menuBar.add(openBar);
  }

  protected void selectOutlineNode() {
    // Nodes that carry a DocNode scroll the page to that node's paragraph. Any other selected node
    // scrolls to the page's top-left corner.
    TreePath path = outlinePanel.tree.getSelectionPath();
    if (path != null) {
      Object sel = ( (OutlineWrapper) path.getLastPathComponent()).getUserObject();
      if (sel instanceof DocNode) {
         getActiveView().scrollToPara(((DocNode)sel).doc.paragraph);
      }
      else {
        getActiveView().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
      }
    }
  }

  /**
   * Reloads the library panels, element definitions and default styles after a document change.
   * Any exception is shown in an error dialog instead of being passed to the caller.
   */
  protected void releaseResources() {
    try {
      shapeLib.onDocChanged();
      ExtEleElement.loadDefinitions();
      componentLib.onDocChanged();
      ExtraNode.constDocument = null;
      LayoutWizard.loadDefaultStyles();
    }
    catch (Exception ex) {
      ErrorHandler.showError(this, ex);
    }
  }

  private JButton quitButton;
  private JToggleButton embedFontButton;

  /**
   * changeRunPath is passed to openDocument as newDoc. With true the file opens as a template with
   * an empty url, so it is not added to the recent files and the first save asks for a name.
   */
  protected void openFileDialog(boolean changeRunPath) {
    JFileChooser fileChooser = new javax.swing.JFileChooser();
    fileChooser.setDialogTitle("打开");
    ExtensionFileFilter filter = new ExtensionFileFilter(DocLoader2.
        getSupportedFormats());
    fileChooser.setFileFilter(filter);
    // lastPath holds the previously chosen file, or the directory left on cancel, so each dialog
    // starts where the last one ended.
    fileChooser.setSelectedFile(new File(lastPath));
    if (previewAccessory == null) {
      previewAccessory = new DocFilePreview(fileChooser);
    }
    // The single preview accessory is attached to this new chooser and listens to its property
    // changes to update the preview.
    previewAccessory.fileChooser = fileChooser;
    fileChooser.addPropertyChangeListener(previewAccessory);
    fileChooser.setAccessory(previewAccessory);
      int choice = fileChooser.showOpenDialog(DocBuilder.this);
      if (choice == JFileChooser.APPROVE_OPTION) {
        try {
          lastPath = fileChooser.getSelectedFile().getPath();
          openDocument(lastPath, changeRunPath);
        }
        catch (HgException ex) {
          ErrorHandler.showError(DocBuilder.this, ex);
        }
      }
      else {
        lastPath = fileChooser.getCurrentDirectory().getPath();
      }
    }

    public void openFile() {
      openFileDialog(false);
    }

    /**
     * The recent menu passes the item's text, which is the stored path, and the file opens under
     * that path.
     */
    public void openRecent( String url)
    throws HgException {
      openDocument(url, false);
    }

    /**
     * Names ending in .zdoc or .xdoc, in any letter case, are read by XmlReader; other formats go
     * through DocLoader2, with any exception wrapped in HgException. For example, "a.XDOC" goes to
     * XmlReader. A null result opens no tab.
     */
    public void openDocument(String url, boolean newDoc)
    throws HgException {
      XDoc doc;
      if (url.toLowerCase().endsWith(".zdoc") || url.toLowerCase().endsWith(".xdoc")) {
        doc = XmlReader.read(url);
      }
      else {
        try {
          doc = DocLoader2.openDocument(url);
        }
        catch (Exception ex) {
          throw new HgException(ex);
        }
      }
      if (doc != null) {
        if (newDoc) {
          // The empty url makes the document count as unsaved, so save asks for a file name
          // instead of overwriting the template.
          doc.url = "";
        }
        else {
          doc.url = url;
          Config.addRecentFile(doc.url);
          rebuildRecentMenu();
        }
        showDocument(doc);
      }
    }

    public void showDocument(XDoc doc) {
      showDocumentWith(doc, null);
    }

    /**
     * template is the SubDocElement that a plain save writes the page back into instead of a file.
     * The tab is added before the panels are updated, so getActiveView, selectMode and
     * updateTabTitle all see the new page.
     */
    public void showDocumentWith(XDoc doc, SubDocElement template) {
      PageEditor jp = new PageEditor(this, pageViewButton.isSelected());
      jp.subDocElement = template;
      // The document takes the designer's current zoom before the page lays it out.
      doc.scale = getScale();
      addTab(jp.scrollPane);
      paramPanel.setDocument(doc);
      xmlEditor.setDocument(doc);
      // The design button is clicked even when design mode is already active, so switchMode runs
      // and empties the preview, run and XML panels.
      selectMode(0);
      jp.setDocument(doc);
      jp.undoHistory.refresh();
      // editing is cleared after setDocument, so loading the document does not count as an unsaved
      // change.
      jp.editing = false;
      outlinePanel.loadDoc(doc);
      formatPanel.setDocument(doc);
      updateTabTitle();
    }


    /**
     * Each item's text is the path it reopens; empty entries in the recent list are skipped.
     */
    private void rebuildRecentMenu() {
      ActionListener clickListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          JMenuItem item = (JMenuItem) event.getSource();
          try {
            openRecent(item.getText());
          }
          catch (HgException ex) {
            ErrorHandler.showError(ex);
          }
        }
      };
      ArrayList list = Config.recentFiles;
      recentMenu.removeAll();

      for (int i = 0; i < list.size(); i++) {
        if ( ( (String) list.get(i)).length() > 0 && recentMenu != null) {
          JMenuItem item = new JMenuItem( (String) list.get(i));
          recentMenu.add(item);
          item.addActionListener(clickListener);
        }

      }
    }

    /**
     * Passed to each tab's close header in addTab, so the close button behaves like closing from
     * the menu, save prompt included.
     */
    private ActionListener closeTabListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeCurrentTab();
      }
    };

    /**
     * With force set, the save prompt is skipped. When only one tab is left, a new document is
     * first inserted after it and selected, and then the old tab 0 is removed, so the pane is
     * never empty.
     */
    public void closeTab(boolean force) {
      if (force || confirmSave()) {
        if (docTabs.getTabCount() > 1) {
          docTabs.remove(docTabs.getSelectedIndex());
        }
        else {
          newDocument();
          docTabs.remove(0);
          updateTabTitle();
        }
      }
    }

    public void closeCurrentTab() {
      closeTab(false);
    }


    /**
     * Nothing happens unless a default print service exists. The request is filled from the page
     * settings, the user confirms it in the print dialog, and any media and printable area the
     * dialog leaves are written back into the page settings and the page. The document is then
     * printed at 100% zoom.
     */
    public void printDocument() {

      PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();

      DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

      PrintService[] pss = PrintServiceLookup.lookupPrintServices(flavor, pras);

      PrintService ps = PrintServiceLookup.lookupDefaultPrintService();

      if (ps != null) {
        // The job is named after the document's url, or the placeholder word "未命名" ("untitled")
        // when the url is empty.
        pras.add(new JobName("".equals(getActiveView().getDocument().url) ? "未命名" :
                             getActiveView().getDocument().url, Locale.getDefault()));
        PrintSettings ps2 = getPrintSettings();

        PageSize size1 = ps2.getPaperSize();

        // Page sizes and margins are kept in pixels at DocLoader2.dpi, and dividing by dpi gives
        // inches. For example, at 96 dpi a width of 816 is 8.5 in. findMedia may match no standard
        // size; the media attribute is then left out.
        MediaSizeName msn = MediaSize.findMedia(size1.width / DocLoader2.dpi,
          size1.height / DocLoader2.dpi, MediaPrintableArea.INCH);

        if (msn != null) {
          pras.add(msn);
        }

        if (getPrintSettings().landscapeRadio.isSelected()) {
          pras.add(OrientationRequested.LANDSCAPE);
        }
        else {
          pras.add(OrientationRequested.PORTRAIT);
        }
        PageSize mg = ps2.getMargins();

        // Each value becomes inches by dividing by the dpi. For example, at 96 dpi a left margin
        // of 96 starts the area at 1 in, and a width of 816 minus margins of 96 and 96 leaves 624,
        // which is 6.5 in.
        pras.add(new MediaPrintableArea(mg.getLeftMargin() / DocLoader2.dpi, mg.getTopMargin() / DocLoader2.dpi,
            (size1.width - mg.getLeftMargin() - mg.getRightMargin()) / DocLoader2.dpi,
            (size1.height - mg.getTopMargin() - mg.getBottomMargin()) / DocLoader2.dpi,
            MediaPrintableArea.INCH));

        // Shows the dialog at 200,200 with all services that can print this flavor and the default
        // one preselected. A null result means the user cancelled, and nothing is printed.
        PrintService service = ServiceUI.printDialog(null, 200, 200,
            pss, ps, flavor, pras);

        if (service != null) {
          try {
            DocPrintJob pj = service.createPrintJob();

            HashDocAttributeSet das = new HashDocAttributeSet();

            // Each attribute category class is looked up once by name and cached in a static
            // field, then used as the key for pras.get.
            Class mediaCategory = mediaClass;
            if (mediaCategory == null) {
              try {
                mediaCategory = (mediaClass = Class.forName("javax.print.attribute.standard.Media"));
              } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
              }
            }

            MediaSize size = MediaSize.getMediaSizeForName( (MediaSizeName)
                pras.
                get(mediaCategory));

            Class mediaPrint = printableAreaClass;
            if (mediaPrint == null) {
              try {
                mediaPrint = (printableAreaClass = Class.forName("javax.print.attribute.standard.MediaPrintableArea"));
              } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
              }
            }
            MediaPrintableArea area = (MediaPrintableArea) pras.get(mediaPrint);

            // The page settings change only when the dialog left both a media size and a printable
            // area in the request; otherwise the existing page is printed unchanged.
            if (size != null && area != null) {
              PageSize ps1 = getPrintSettings().pageSize;

              // Inches go back to pixels by multiplying by the dpi. The right and bottom margins
              // are what the paper leaves beyond the area. For example, 8.5 - 1 - 6.5 = 1 in,
              // which is 96 at 96 dpi.
              ps1.width = (int) (size.getX(MediaPrintableArea.INCH) * DocLoader2.dpi);

              ps1.height = (int) (size.getY(MediaPrintableArea.INCH) * DocLoader2.dpi);

              ps1.leftMargin = ( (int) (area.getX(MediaPrintableArea.INCH) *
                            DocLoader2.dpi));

              ps1.topMargin = ( (int) (area.getY(MediaPrintableArea.INCH) *
                           DocLoader2.dpi));

              ps1.rightMargin = ( (int) ( (size.getX(MediaPrintableArea.INCH) -
                             area.getX(MediaPrintableArea.INCH) -
                             area.getWidth(MediaPrintableArea.INCH)) * DocLoader2.dpi));

              ps1.bottomMargin = ( (int) ( (size.getY(MediaPrintableArea.INCH) -
                              area.getY(MediaPrintableArea.INCH) -
                              area.getHeight(MediaPrintableArea.INCH)) * DocLoader2.dpi));

              Class clz = orientationClass;
              if (clz == null) {
                try {
                  clz = (orientationClass = Class.forName("javax.print.attribute.standard.OrientationRequested"));
                }
                catch (ClassNotFoundException e) {
                  throw new NoClassDefFoundError(e.getMessage());
                }
              }
              OrientationRequested oran = (OrientationRequested) pras.
                  get(clz);


              // Width and height are taken from the media again and swapped for landscape. For
              // example, a 816×1056 page becomes 1056×816, and the orientation radios are updated
              // to match the dialog's choice.
              ps1.width = (int) (size.getX(MediaPrintableArea.INCH) * DocLoader2.dpi);

              ps1.height = (int) (size.getY(MediaPrintableArea.INCH) *
                                  DocLoader2.dpi);

              if (oran != null &&
                  oran.getValue() == OrientationRequested.LANDSCAPE.getValue()) {
                int t = ps1.width;
                ps1.width = ps1.height;
                ps1.height = t;

                getPrintSettings().landscapeRadio.setSelected(true);
              }
              else {
                getPrintSettings().portraitRadio.setSelected(true);
              }

              getPrintSettings().setPageSize(ps1);
              getActiveView().setPaper(ps1);
              // Once the page holds the chosen margins, the request's printable area becomes the
              // whole page, starting at 0,0.
              pras.add(new MediaPrintableArea(0, 0, ps1.width / DocLoader2.dpi,
                                              ps1.height / DocLoader2.dpi,
                                              MediaPrintableArea.INCH));

            }
            // The zoom is forced to 100 for printing. restoreScale in the finally block puts the
            // previous zoom back even when printing throws.
            selectPrintScale();
            try {
              SimpleDoc document;
              // In run mode the run panel itself is printed. Otherwise a DocPrinter renders the
              // synced document at scale 72/dpi, which maps pixels to 1/72-inch print units; at 96
              // dpi the scale is 0.75.
              if (getSelectedModeIndex() == 2) {
                document = new SimpleDoc(runPanel, flavor, das);
              }
              else {
                XDoc doc = getActiveView().syncDocument();
                doc.scale = 72.0F / DocLoader2.dpi;
                document = new SimpleDoc(new DocPrinter(doc), flavor, das);
              }
              pj.print(document, pras);
            }
            finally {
              restoreScale();
            }
          }
          catch (Exception ex) {
            ErrorHandler.showError(DocBuilder.this, ex);
          }
        }
      }
    }

    private void selectPrintScale() {
      // Keeps the zoom text for restoreScale. Selecting "100" runs the zoom listener, which
      // rescales every tab.
      savedScale = (String) zoomCombo.getSelectedItem();
      if (!savedScale.equals("100")) {
        zoomCombo.setSelectedItem("100");
      }
    }

    private void restoreScale() {
      if (!savedScale.equals("100")) {
        zoomCombo.setSelectedItem(savedScale);
      }
    }

    public void showPageSetup() {
      getPrintSettings().setVisible(true);

      // When the dialog is confirmed, the page takes the margins and refreshes. Selecting the
      // current zoom entry again runs the zoom listener, so every tab recomputes its layout.
      if (getPrintSettings().confirmed) {
        getActiveView().setPaper(getPrintSettings().getMargins());
        refreshView();
        zoomCombo.setSelectedIndex(zoomCombo.getSelectedIndex());
      }

    }

    /**
     * Each action gets a label, an icon and this builder. The map keys are the names the menu,
     * file toolbar and key bindings use to find them.
     */
    private void createActions() {
      ObjectAction newAction = new ObjectAction("新建",
                                                Resource.getIcon("new"),
                                                this) {
        public void actionPerformed(ActionEvent e) {
          newDocument();

        }
      };

      actions.put("new", newAction);

      ObjectAction openModeAction = new ObjectAction("由模板创建",
                                                Resource.getIcon("openNew"),
                                                this) {
        public void actionPerformed(ActionEvent e) {
          // With true, the chosen file opens as a template with no url instead of as the file
          // itself.
          openFileDialog(true);
        }
      };
      actions.put("openNew", openModeAction);
      ObjectAction openAction = new ObjectAction("打开", Resource.getIcon("open"),
                                                 this) {
        public void actionPerformed(ActionEvent e) {
          openFile();
        }
      };
      actions.put("open", openAction);
      ObjectAction openUrlAction = new ObjectAction("打开URL",

          Resource.getIcon("openurl"), this) {
        public void actionPerformed(ActionEvent e) {
          openUrlDialog();
        }
      };
      actions.put("openUrl", openUrlAction);
      ObjectAction closeAction = new ObjectAction("关闭",
                                                  Resource.getIcon("close"),
                                                  this) {
        public void actionPerformed(ActionEvent e) {
          closeCurrentTab();
        }
      };
      actions.put("close", closeAction);

      ObjectAction saveAction = new ObjectAction("保存", Resource.getIcon("save"),
                                                 this) {
        public void actionPerformed(ActionEvent e) {
          save(false);
        }
      };
      actions.put("save", saveAction);
      ObjectAction saveAsAction = new ObjectAction("另存为",
                                                   Resource.getIcon("saveas"),
                                                   this) {
        public void actionPerformed(ActionEvent e) {
          save(true);
        }
      };
      actions.put("saveas", saveAsAction);

      ObjectAction printAction = new ObjectAction("打印",
                                                  Resource.getIcon("print"),
                                                  this) {
        public void actionPerformed(ActionEvent e) {
          printDocument();
        }
      };
      actions.put("print", printAction);

      ObjectAction pageSettingAction = new ObjectAction("页面设置",
                                                        Resource.getIcon(
          "setup"), this) {
        public void actionPerformed(ActionEvent e) {

          showPageSetup();

        }
      };
      actions.put("pageSetup", pageSettingAction);

      ObjectAction guideAction = new ObjectAction("XDOC向导",
          Resource.getIcon("guide"), this) {
        public void actionPerformed(ActionEvent e) {

          showGuideForDoc();
        }
      };

      actions.put("guide", guideAction);
      ObjectAction laservicesAction = new ObjectAction("SQLHUB管理器",
            Resource.getIcon("sqlhub"), this) {
        public void actionPerformed(ActionEvent e) {
          com.hg.hub.SqlhubFrame.showFrame();
        }
      };

      actions.put("sqlhub", laservicesAction);

      actions.put("refresh", new ObjectAction("刷新", Resource.getIcon("refresh"), this) {
        public void actionPerformed(ActionEvent e) {
          refreshView();
        }
      });

      ObjectAction addJarAction = new ObjectAction("加载java程序库",
          Resource.getIcon("addjar"), this) {
        public void actionPerformed(ActionEvent e) {
          ImageExtension.addLib();
        }
      };

      actions.put("addjar", addJarAction);

      ObjectAction screenAction = new ObjectAction("屏幕截图",
          Resource.getIcon("capture"), this) {
        public void actionPerformed(ActionEvent e) {
          initWindow();
        }
      };

      actions.put("capture", screenAction);

      ObjectAction mailAction = new ObjectAction("协助改进",
          Resource.getIcon("mail"), this) {
        public void actionPerformed(ActionEvent e) {
          new FeedbackDialog().setVisible(true);
        }
      };

      actions.put("mail", mailAction);

      ObjectAction quitAction = new ObjectAction("退出", Resource.getIcon("quit"),
                                                 this) {
        public void actionPerformed(ActionEvent e) {
          closeWindow();
        }
      };
      actions.put("quit", quitAction);

      ObjectAction aboutAction = new ObjectAction("关于", Resource.getIcon("about"),
                                                  this) {
        public void actionPerformed(ActionEvent e) {
          showAbout();
        }
      };
      actions.put("about", aboutAction);

    }

    private ShapeToolBar2 formToolBar;
    private PathToolBar shapeToolBar;
    public ImageFillPanel shapeLib;

    protected void openUrlDialog() {
      Object[] inputs = new Object[2];
      ChoiceBox href = new ChoiceBox();
      href.setEditable(true);
      href.addItem("");

      try {
        if (linkUrls == null) {
          Document xdoc = XmlUtil.createSAXReader().read(
              "http://www.docmaker.example/demo/xdoc.xml");
          List list = xdoc.getRootElement().selectNodes("xdoc/@url");
          linkUrls = new String[list.size()];
          for (int i = 0; i < list.size(); i++) {
            linkUrls[i] = ( (Node) list.get(i)).getText();

          }
        }
      }
      catch (Exception ex) {
      }
      if (linkUrls != null) {
        for (int i = 0; i < linkUrls.length; i++) {
          href.addItem(linkUrls[i]);
        }
      }

      inputs[0] = href;
      ChoiceBox format = new ChoiceBox();
      format.addItem("xdoc");
      format.addItem("zdoc");
      format.addItem("htm");
      format.addItem("doc");
      format.addItem("docx");
      format.addItem("rtf");
      format.addItem("txt");
      inputs[1] = format;

      String[] options = {
          "确定", "取消"};

      int choice = JOptionPane.showOptionDialog(this, inputs, "打开URL", JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.INFORMATION_MESSAGE,
                                      null,
                                      options, options[0]);

      // The address is read even after a cancel, but it is opened only for the first option (index
      // 0) and non-empty text; closing the dialog returns -1.
      String url = ( (ChoiceBox) inputs[0]).getSelectedItem().toString();
      if (choice == 0 && url.length() > 0) {
        openUrl(url, ( (ChoiceBox) inputs[1]).getSelectedItem().toString());
      }
    }

    /**
     * FilePath opens the stream, and the url is passed along with the format. Any failure appears
     * in an error dialog, and no tab is added.
     */
    public void openUrl(String url, String format) {
      try {
        showDocument(DocLoader2.readDocumentFromStream( (new FilePath(url)).openStream(),
          format, url));
      }
      catch (Exception ex) {
        ErrorHandler.showError(DocBuilder.this, ex);
      }
    }

    /**
     * saveAs false reuses the document's path. For a sub-document page, the synced page is written
     * back into its SubDocElement and nothing goes to disk. In run mode the run panel's document
     * is saved instead of the page. An empty path, or Save As, asks for a name: first a server
     * name when logged in, otherwise or after a cancelled prompt through the file chooser.
     */
    public void save(boolean saveAs) {
      String title = saveAs ? "另存为" : "保存";
      String fileName = "";
      String prevPath = "";
      if (!saveAs) {
        if (getSelectedModeIndex() == 2) {
          prevPath = runPanel.getDoc().url;
        }
        else {
          if (getActiveView().subDocElement != null) {
            getActiveView().subDocElement.document =
                getActiveView().syncDocument();
            return;
          }
          else {
            prevPath = getActiveView().getDocument().url;
          }
        }
      }
      boolean state;
      if (prevPath.length() == 0) {
        state = false;
        if (isServerConnected()) {
          Object name = JOptionPane.showInputDialog(DocBuilder.this, "名称",
              "保存到服务器", JOptionPane.QUESTION_MESSAGE, null, null, "xdoc.xdoc");
          if (name != null && name.toString().length() > 0) {
            // Server names are written as "$:" plus the server directory, a slash and the entered
            // name, for example "$:dir/xdoc.xdoc".
            fileName = new StringBuilder().append("$:").append(dataView.
                getServerDir()).append("/").append(name).toString();
            state = true;
          }
        }
        if (!state) {
          JFileChooser fileChooser = AppPaths.createFileChooser();
          fileChooser.setSelectedFile(new File(lastPath));
          fileChooser.setDialogTitle(title);
          if (fileChooser.showSaveDialog(DocBuilder.this) ==
              JFileChooser.APPROVE_OPTION) {
            fileName = fileChooser.getSelectedFile().getPath();
            lastPath = fileName;
            // A name without a dot gets the text of the chosen ExtensionFileFilter2 appended as
            // its extension; other filters leave the name as typed.
            if (fileChooser.getSelectedFile().getName().indexOf(".") < 0) {
              if (fileChooser.getFileFilter() instanceof ExtensionFileFilter2) {
                fileName = new StringBuilder().append(fileName).append(fileChooser.
                    getFileFilter().toString()).
                    toString();
              }
            }
          }
          else {
            lastPath = fileChooser.getCurrentDirectory().getPath();
          }
        }
      }
      else {
        fileName = prevPath;
      }

      if (fileName.length() > 0) {
        XDoc save;
        if (getSelectedModeIndex() == 2) {
          save = runPanel.getDoc();
        }
        else {
          save = getActiveView().syncDocument();
          // The page count is copied from the page view into the document before saving.
          save.pageCount = getActiveView().getPageCount();
        }
        // Only .xdoc and .zdoc names become the document's url and a recent entry. Saving to any
        // other format leaves the url, so the tab keeps pointing at its previous file.
        if (fileName.toLowerCase().endsWith(".xdoc") ||
            fileName.toLowerCase().endsWith(".zdoc")) {
          save.url = fileName;
          Config.addRecentFile(fileName);
          rebuildRecentMenu();
        }
        try {
          // The "$:" prefix marks a server path. The document is written to a memory stream that
          // can spill to disk and uploaded under the path with the prefix removed.
          if (fileName.startsWith("$:")) {
            SpillableByteArrayOutputStream memStream = new
                SpillableByteArrayOutputStream();

            XmlReader.writeXdoc(save, memStream);
            dataView.saveToServer(memStream.toInputStream(),
                                  fileName.substring(2));
            getActiveView().editing = false;
          }
          else {
            DocLoader2.saveDocument(save, fileName);

            // After a file save the unsaved flag clears only for .xdoc or .zdoc in design mode, so
            // saving in another format still prompts on close.
            if ( (fileName.toLowerCase().endsWith(".xdoc") ||
                  fileName.toLowerCase().endsWith(".zdoc")) &&
                getSelectedModeIndex() == 0) {
              getActiveView().editing = false;
            }
          }
          setStatusText("保存完毕");
          updateTabTitle();
        }
        catch (Exception e) {
          ErrorHandler.showError(DocBuilder.this, e);
        }
    }

  }

    /**
     * Returns the index of the selected mode button, or 0 if none is selected.
     */
    private int getSelectedModeIndex() {
      for (int i = 0; i < modeButtons.length; i++) {
        if (modeButtons[i].isSelected()) {
          return i;
        }
      }
      return 0;
    }

    public boolean isServerConnected() {

      // False until the server view has been created by entering mode 4 and its principal reports
      // a login.
      return (dataView != null && dataView.principal.isLoggedIn());
    }

    protected void initWindow() {
      // The overlay is owned by the frame set in openDesigner.
      ScreenCapture.showCaptureOverlay(frame, this);
    }

    public boolean isSimpleRef() {
      return simpleRefButton.isSelected();
    }

    public boolean isAntialias() {
      return antialiasButton.isSelected();
    }

    /**
     * The tooltip keeps the full path and the title shows only the file name. An untitled tab is
     * named with "文档" plus the current tab count; for example, with three tabs open the new one is
     * "文档3".
     */
    private void updateTabTitle() {
      String tabTitle = getActiveView().getDocument().url;

      if (tabTitle.length() == 0) {
        tabTitle = "文档" + docTabs.getTabCount();
      }

      docTabs.setToolTipTextAt(docTabs.getSelectedIndex(), tabTitle);

      docTabs.setTitleAt(docTabs.getSelectedIndex(),
                         FileUtil.getFileName(tabTitle));
    }

    /**
     * keys and strokes are parallel arrays in which entry i of one pairs with entry i of the
     * other, so both must change together. WHEN_IN_FOCUSED_WINDOW makes the bindings work
     * whichever child component has focus.
     */
    private void createKeyBindings() {
      ActionMap amap = getActionMap();

      String keys[] = { "new", "open", "openUrl", "close", "save", "saveas", "print", "capture" };

      InputMap imap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

      KeyStroke[] strokes = {
        KeyStroke.getKeyStroke( KeyEvent.VK_N, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_O, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_U, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_F4, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_S, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0),
        KeyStroke.getKeyStroke( KeyEvent.VK_P, InputEvent.CTRL_MASK),
        KeyStroke.getKeyStroke( KeyEvent.VK_R, InputEvent.CTRL_MASK),
      };

      for( int i = 0 ; i < keys.length ; i++ )
      {
        amap.put( keys[i], (Action) actions.get(keys[i]) );

        imap.put( strokes[i], keys[i] );
      }

    // The action map is read from the editActions field before the local array of the same name
    // hides that field.
    HashMap aMap2 = editActions.getActions();
    String[] editActions = {
     "undo", "redo", "copy", "paste", "cut", "search", "selectAll",
     "inout", "edit", "group", "ungroup", "inbox", "outbox"
   };
   // Entries pair with the names above by position. For example, Ctrl+G is group and Ctrl+Shift+G
   // ungroup, and Ctrl+B and Ctrl+Shift+B map to inbox and outbox.
   KeyStroke[] ks2 = {
     KeyStroke.getKeyStroke( KeyEvent.VK_Z, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_Y, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_I, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_E, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_G, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_G, InputEvent.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_B, InputEvent.CTRL_MASK),
     KeyStroke.getKeyStroke( KeyEvent.VK_B, InputEvent.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK),
   };
   for( int i = 0 ; i < editActions.length ; i++ )
          {
          amap.put( editActions[i], (Action) aMap2.get(editActions[i]) );
          imap.put( ks2[i], editActions[i] );
          }
    }

    private OutlinePanel outlinePanel;

    /**
     * Built on first call and reused afterwards.
     */
    public TextEditDialog getTemplateManager() {
     if (textEditDialog == null) {
       textEditDialog = new TextEditDialog();
     }
     return textEditDialog;
    }

    /**
     * Built on first call with this builder and reused for later searches.
     */
    public FindReplaceDialog getDataSource() {
     if (findReplaceDialog == null) {
       findReplaceDialog = new FindReplaceDialog(this);
     }
     return findReplaceDialog;
    }

    /**
     * Built on first call; showGuideForDoc and saveSettings both use the same instance.
     */
    public DataSourceWizard getGuideView() {
      if (guideView == null) {
        guideView = new DataSourceWizard(this);
      }
      return guideView;
    }

    public void refreshRuler() {
      palette.resetIfNotContinuous();
    }

    public int getHandleSize() {
      return handleSize;

    }

    /**
     * Unless initial is true, the zoom box shows the percentage; for example, 1.25 becomes "125".
     * Any exception while reaching the selected page's document is ignored, and the builder's
     * scale still changes. The button size of 80×24 and the handle size of 4 are then scaled; at
     * 1.5 the handle becomes 6 pixels.
     */
    public void setScale(double sc, boolean initial) {
      if (!initial) {
        zoomCombo.setSelectedItem(String.valueOf(Math.round(sc * 100)));
      }
      try {
        getActiveView().getDocument().scale = sc;
      }
      catch (Exception ex) {

      }
      scale = sc;
      buttonSize = new Dimension(toPixels(80), toPixels(24));
      handleSize = toPixels(4);
    }

    public void setScale(double sc) {
      setScale(sc, false);
    }

    /**
     * Truncates toward zero; for example, 3 at zoom 1.25 gives 3.75, which becomes 3.
     */
    public int toPixels(double value) {
      return (int) (value * scale);
    }

    /**
     * Reverses toPixels with truncation; for example, 10 pixels at zoom 1.5 gives 6.
     */
    public int toLogical(int value) {
      return (int) (value / scale);
    }

    /**
     * Works only when the XML panel's document has XML data. It derives an XPath from the field
     * text and selects the matching node in the XML tree.
     */
    public void updateXmlSelection(DocEditor2 e, String fieldName) {
      XmlRefPanel xmlEditor = this.xmlEditor;
      if (xmlEditor.doc.xdata != null) {
        String xpath = "";
        // For a data element whose SQL text starts with "from xs('", the XPath is the text after
        // that nine-character prefix with its last character removed.
        if (fieldName.equals("{%xv()%") && e instanceof DocView && ((DocView) e).cell instanceof DocData) {
          if ( ( (DocData) ( (DocView) e).cell).sqlText.startsWith("from xs('")) {
           String xv =  ( (DocData) ( (DocView) e).cell).sqlText.substring(9);
           xpath = xv.substring(0, xv.length() - 1);
          }
        }
        else {

          String xv = fieldName;

          // An image component with an empty field text uses its image URL as the text to match.
          if (fieldName.length() == 0 && e instanceof ImageComponent) {
             xv = ((ImageElement)((ImageComponent)e).model).imageUrl;

          }
          // The six-character "{%xv('" and the four-character "')%}" are removed. For example,
          // "{%xv('/r/item')%}" gives "/r/item".
          if (xv.startsWith("{%xv('") && xv.endsWith("')%}")) {
            xpath = xv.substring(6, xv.length() - 4);
          }
        }
        if (xpath.length() > 0) {
          xmlEditor.treePanel.selectNode(xmlEditor.doc.xdata.selectSingleNode(xpath));
        }
      }
    }

    /**
     * Builds the list of containers from the view up to its PageEditor, outermost first, so the
     * view must sit inside a PageEditor. When the outermost container is the page's back pane or
     * front pane, it is dropped and the id becomes 4 or 3; otherwise the id is 5. The data tree
     * selects that path and its tab is brought forward.
     */
    public void revealComponent(DocView e) {
      ArrayList list = new ArrayList();
      list.add(e);
      Container c = e;
      int pid = 5;
      while (!(c.getParent() instanceof PageEditor)) {
        c = c.getParent();
        list.add(0, c);
      }
      if (c.equals(( (PageEditor) c.getParent()).backPane)) {
        list.remove(0);
        pid = 4;
      }
      else if (c.equals(( (PageEditor) c.getParent()).frontPane)) {
        list.remove(0);
        pid = 3;
      }
      dataPanel.selectPath(list, pid);
      libraryTabs.setSelectedIndex(0);

    }

    public boolean isRulerVisible() {
      return palette.isInsertMode();
    }

    public boolean hasDataItems() {
      return dataPanel.isTotalChecked();
    }

    public boolean hasDataSelected() {
      return dataPanel.isBorderChecked();
    }

    public void showAbout() {
      StringBuilder sb = new StringBuilder();
      sb.append("<html><body><b>XDOC设计器</b><br>");
      sb.append("版本：6.9.7<br>");
      sb.append("网址：<a href=\"http://www.docmaker.example\">http://www.docmaker.example</a><br>");
      sb.append("邮箱：<a href=\"mailto:support@docmaker.example\">support@docmaker.example</a><br>");
      sb.append("DocMaker 版权所有（2005~2010）</body></html>");
      // The text is HTML, so the dialog renders the bold title, line breaks and links.
      ErrorHandler.showAbout(this, sb.toString());
    }

    public void setLinkText(String text, String url) {
       // Does nothing before createMenuBar has built the label. The url is stored as the label's
       // name, which its click handler opens.
       if (linkLabel != null) {
         linkLabel.setText("<html><a href='#'>" + text + "</a>&nbsp;</html>");
         linkLabel.setName(url);
       }
    }

    public void accept(String text) {
      // Messages sent to this builder as a MessageSink are shown in the status bar.
      setStatusText(text);
    }

    /**
     * Runs when the server view's connection opens. The connection becomes DocLoader2's resource
     * store. Server environment values are copied into system properties, and the matching caches
     * (element definitions, image filters, image libraries) are reset. Each listed database gets a
     * remote connection. Any failure is shown as an error.
     */
    public void onOpen(ServerConnection conn) {
   try {
       DocLoader2.resourceStore = conn;

      Properties prop = conn.getEnvironment();
      String fontNames = prop.getProperty("doc.sFont", "");
      // doc.sFont is a comma list, for example "A,B" gives two names. An empty value still passes
      // a one-element array with an empty name but skips refreshing the font boxes.
      FontLoader.setFontNames(fontNames.split(","));
      if (fontNames.length() > 0) {
        fontBar.fillFontNames();
        inspector.refreshFontCombos();
      }

      SysManager.setProperty("doc.sextele", prop.getProperty("doc.sextele", ""));
      ExtEleElement.definitions = null;
      SysManager.setProperty("doc.sxImgFilter",
                             prop.getProperty("doc.sxImgFilter", ""));
      FilterRegistry.imageFilters = null;
      SysManager.setProperty("doc.sxImgLib",
                             prop.getProperty("doc.sxImgLib", ""));
      ShapeFactory.resetImgLibs();
      SysManager.setProperty("doc.sxShapeLib",
                             prop.getProperty("doc.sxShapeLib", ""));
      // The cache is cleared first so only this server's connections remain. Empty entries, from
      // an empty property or a doubled comma, are skipped.
      final String[] dbUrls = prop.getProperty("doc.dbConns", "").split(",");
      Map dbViews = DocCache2.getCache();
      dbViews.clear();
      for (int i = 0; i < dbUrls.length; i++) {
        if (dbUrls[i].length() > 0) {
          dbViews.put(dbUrls[i], new DocConn(new RmtConnection(conn, dbUrls[i])));
        }
      }
    }
    catch (Exception ex) {
      ErrorHandler.showError(this, ex);
    }
  }

  private String[] linkUrls;

  /**
   * Undoes onOpen: clears the resource store, the server font names, the cached database
   * connections and the copied properties, then refreshes the font boxes.
   */
  public void onClose(ServerConnection conn) {
    try {
      DocLoader2.resourceStore = null;
      FontLoader.setFontNames( (String[]) null);
      fontBar.fillFontNames();
      inspector.refreshFontCombos();
      DocCache2.getCache().clear();
      SysManager.setProperty("doc.sextele", "");
      SysManager.setProperty("doc.sxImgFilter", "");
      SysManager.setProperty("doc.sxImgLib", "");
      SysManager.setProperty("doc.sxShapeLib", "");
    }
    catch (Exception ex) {
      ErrorHandler.showError(this, ex);
    }
  }

  public int getTabCount() {
    return docTabs.getTabCount();
  }

  public void selectTab(int index) {
  // An index at or past the tab count is ignored.
  if (docTabs.getTabCount() > index) {
    docTabs.setSelectedIndex(index);
  }
}

  public void setDocument(XDoc doc) {
    getActiveView().setDocument(doc);
  }

  public int getSelectedTab() {
    return docTabs.getSelectedIndex();
  }

  /**
   * The server view is created on the first entry to mode 4. Its connection reports to this
   * builder, so isServerConnected and save can reach it.
   */
  public MainFrame dataView;

  /**
   * Where the next open or save dialog starts: the last chosen file, or the directory left when a
   * dialog was cancelled.
   */
  private String lastPath = "";
  private ImagePreview previewAccessory;
  /**
   * Zoom text that selectPrintScale saves and restoreScale puts back.
   */
  private String savedScale = "100";

  public ComponentPalette palette;
  public ShapeToolBar footerPanel;
  public PropertyDock propertyPanel;
  public AssistToolBar assistToolBar;
  public FontToolBar fontBar;
  public ParagraphToolBar fontSelector;
  public TreeOptions dataPanel;
  private ChoiceBox zoomCombo;
  private ChoiceBox gridCombo;

  private CardLayout cardLayout;
  private JPanel cardPanel;
  protected ParamTreePanel paramPanel;
  private JToggleButton[] modeButtons;
  /**
   * Set by openDesigner; it owns the path dialog and the screen capture overlay.
   */
  public JFrame frame;
  public ChoiceBox maxRowsCombo;
  private JTabbedPane docTabs;
  private JTabbedPane libraryTabs;
  public ComponentLibrary componentLib;
  public StyleLibEditor styleLib;
  public XmlRefPanel xmlEditor;
  public ElementPropertyPanel inspector;

  private JToggleButton simpleRefButton;
  private JToggleButton antialiasButton;
  private JSplitPane leftSplit;
  private XmlViewPane xmlView;
  private JLabel linkLabel;
  private JMenuItem captureItem;
  private JPopupMenu recentMenu;
  private String userName;
  /**
   * The sub-editor passed to setActiveObject. getActiveOrView ignores it once it has no parent.
   */
  private DocEditor2 activeObject;

  /**
   * getRightPanel stores the divider here and setRightPanel restores it, so they must be called in
   * that order.
   */
  private int savedDivider = 0;

  public Component getRightPanel() {
    // The divider is recorded before the bottom component is handed out, so setRightPanel can put
    // a replacement back at the same height.
    savedDivider = leftSplit.getDividerLocation();
    return leftSplit.getRightComponent();
  }


  public void setRightPanel(Component comp) {
    leftSplit.setRightComponent(comp);
    leftSplit.setDividerLocation(savedDivider);
  }

  private double scale = 1.0;
  /**
   * One LayoutWizard for each index 0 to 6, built on demand by getPageView. Any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  private LayoutWizard[] sheetPanels = new LayoutWizard[7];


  private int handleSize;
  private Dimension buttonSize;
  /**
   * One frame for the whole process. Only the first openDesigner call builds it; later calls just
   * show it again.
   */
  private static JFrame sharedFrame;
  protected FormatPanel formatPanel;
  private ImagePickerDialog recentFiles;
  private TextEditDialog textEditDialog;
  private FindReplaceDialog findReplaceDialog;
  private DataSourceWizard guideView;
  protected ExtraMenuBuilder editActions;
  protected ToolMenu toolMenu;

  public LayoutWizard getPageView(int marginIndex) {
     if (sheetPanels[marginIndex] == null) {
       sheetPanels[marginIndex] = new LayoutWizard(this, marginIndex);
     }
     return sheetPanels[marginIndex];

  }

  public DocEditor2 getActiveOrView() {
    // activeObject counts only while it still has a parent. Once it is removed from its container,
    // the selected tab's page is used instead.
    return activeObject != null && activeObject.getParent() != null ? activeObject : getActiveView();
  }

  public void setActiveObject(DocEditor2 e) {
    activeObject = e;
    // Each dock toolbar shows only for its own editor type, and the dock hides when all three are
    // hidden. The inspector then follows getActiveOrView.
    mainToolBar.setVisible(e instanceof TableEditor);
    formToolBar.setVisible(e instanceof PolygonTool);
    shapeToolBar.setVisible(e instanceof PathElement);
    dockToolBar.setVisible(mainToolBar.isVisible() || formToolBar.isVisible() || shapeToolBar.isVisible());
    updatePropertyPanel(getActiveOrView(), false);
  }

  public void setActiveObjectAndRefresh(DocEditor2 e, boolean showSel) {
    // Unlike setActiveObject, this leaves the toolbars alone; showSel forces the inspector to
    // reload even for the same view.
    activeObject = e;
    updatePropertyPanel(getActiveOrView(), showSel);
  }

  private void updatePropertyPanel(DocEditor2 e, boolean showSel) {
    if (e instanceof DocView) {
      // The same DocView is shown again only when showSel is set, so activating the same view
      // again does not refill the page. A PageEditor clears the inspector, and any other type
      // leaves it unchanged.
      if (inspector.currentObject == null || !inspector.currentObject.equals((DocView) e) || showSel) {
        inspector.showObject( (DocView)e);
      }
    }
    else if (e instanceof PageEditor) {
      inspector.showObject(null);
    }
  }

  private JToolBar dockToolBar;

  /**
   * The grid combo's index: 0 none, 1 pixels, 2 centimetres, 3 inches. saveSettings stores it as
   * grid.
   */
  protected int gridMode;

  public int getRulerStep() {
    // Returns the palette's current index.
    return palette.currentIndex;
  }

  public double getScale() {
    return scale;
  }

  public double getAlignPx() {
    // For example, a step of 4 at zoom 1.5 gives 6 pixels.
    return toPixels(alignStep);
  }

  public PrintSettings getPrintSettings() {
    // Built once and shared by page setup, printing and tab switches, so they all see the same
    // paper and margins.
    if (printSettings == null) {
      printSettings = new PrintSettings();
    }
    return printSettings;
  }

  public void writeDocument(OutputStream out) throws HgException {
    XmlReader.writeXdoc(getActiveView().syncDocument(), out);
  }

  public DocView findComponent(String idName) {
    // Searches only the selected page for a shape with this name.
    return getActiveView().findShapeByName(idName);
  }

  public boolean canDiscard() {
    // Returns false only when insert mode is off and a drag kind is set that is not one of these:
    // "editor"; "xml" while the XML editor is text type; "varTree" while the border check is off.
    // For example, kind "xml" with a text-type editor returns true.
    if (!palette.isInsertMode() && !DragState.dragKind.equals("") &&
        !DragState.dragKind.equals("editor") &&
        (!DragState.dragKind.equals("xml") || !xmlEditor.isTextType()) &&
        (!DragState.dragKind.equals("varTree") || dataPanel.isBorderChecked())) {
      return false;
    }
    return true;
  }

  public void applyMaxRows() {
    // A non-numeric selection becomes 0. Selecting 500 limits the run to 500 rows, and the "0"
    // entry (all) leaves it at 0. switchMode sets the limit back to 0 after each run.
    TextUtil.rowLimit = ValueConverter.toInt(maxRowsCombo.getSelectedItem(), 0);
  }

  public void newDocument() {

    XDoc doc;
    try {
      // Starts from template.xdoc in the application directory. If reading throws anything, a
      // blank document holding one paragraph with one empty text run is built instead.
      doc = XmlReader.read(AppPaths.getAppDir() + "/template.xdoc");
    }
    catch (Throwable ex) {
      doc = new XDoc();
      TextParagraph np = new TextParagraph(doc, new HashMap());
      np.children.add(new TextRun2(doc));
      doc.paraList.add(np);
    }
    doc.metaMap.put("author", userName);
    doc.metaMap.put("createDate", DateUtil.nowDateTime());
    doc.scale = getScale();
    // The empty url marks the document as unsaved, so the first save asks for a name.
    doc.url = "";
    PageEditor jp = new PageEditor(this, pageViewButton.isSelected());
    // addTab selects the new page before the panels are updated, so getActiveView returns it from
    // here on.
    addTab(jp.scrollPane);

    getPrintSettings().setPaper(doc.getPaper());
    paramPanel.setDocument(doc);
    xmlEditor.setDocument(doc);

    // Switches back to design mode only if another mode is active.
    if (getSelectedModeIndex() != 0) {
      selectMode(0);
    }

    inspector.showObject(null);
    jp.setDocument(doc);
    jp.undoHistory.refresh();

    jp.editing = false;
    outlinePanel.loadDoc(doc);
    formatPanel.setDocument(doc);
    updateTabTitle();
    // The guide appears only once the component is on screen, so it is skipped while the designer is
    // still being built; it waits for the new page's layout, which the tab change has queued.
    if (showGuide && isShowing()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showGuideForDoc();
        }
      });
    }

  }

  private void selectMode(int index) {
    // doClick fires the button's action, so switchMode runs with this index.
    modeButtons[index].doClick();
  }

  final void showGuideForDoc() {
    getGuideView().showForNewDoc(getActiveView().getDocument());
  }

  private void addTab(JScrollPane sp) {
    // The new tab goes right after the selected one, or at index 0 when none is selected (-1 + 1),
    // and is selected at once, which runs the tab change listener.
    int selIndex = docTabs.getSelectedIndex();
    docTabs.insertTab("", null, sp, null, selIndex + 1);
    docTabs.setSelectedIndex(selIndex + 1);
    try {
      // setTabComponentAt is looked up by reflection to give the tab a close header. If the method
      // is missing or the call fails, the tab keeps its plain title.
      docTabs.getClass().getMethod("setTabComponentAt", new Class[] {
                                   int.class, componentClass == null ? (componentClass = Class.forName("java.awt.Component")):componentClass}).invoke(
          docTabs, new Integer(docTabs.getSelectedIndex()),
          new TabCloseHeader(docTabs, closeTabListener));
    }
    catch (Exception ex) {
    }
  }

  /**
   * Class objects cached for the attribute lookups in printDocument and the reflective call in
   * addTab.
   */
  static Class mediaClass;
  static Class printableAreaClass;
  static Class orientationClass;
  static Class unusedClass;
  static Class componentClass;

  private boolean confirmSave() {
    // Asks only when the selected page has unsaved edits. Yes saves in place through save(false),
    // and Cancel returns false so the caller stops closing.
    if (getActiveView().editing) {
      int options =
          JOptionPane.showConfirmDialog(null,
                                        "文档\"" +
                                        docTabs.getTitleAt(docTabs.
          getSelectedIndex()) + "\"已经修改，是否保存?", "保存", JOptionPane.YES_NO_CANCEL_OPTION);
      if (options==JOptionPane.YES_OPTION) {
        save(false);

      }
      else if (options==JOptionPane.CANCEL_OPTION) {
        return false;
      }
    }
    return true;
  }

    public void showElementProperties() {
      // Shows in the inspector the current item of the active sub-editor, or of the page.
      inspector.showObject(getActiveOrView().getCurrentItem());

  }

  public void showSelectedData() {
    inspector.showObject(getActiveOrView().getCurrentItem());
  }

  public void refreshView() {
    // Refreshes only the selected page's undo history.
    getActiveView().undoHistory.refresh();
  }

  

  public Dimension getButtonSize() {
    // An 80×24 size in logical units, scaled by the last setScale.
    return buttonSize;
  }

  public static void openDesigner() {
    openDesigner(null, false);
  }
  
  public static void openDesigner(boolean standalone) {
            openDesigner(null, standalone);

 }
  
  /**
   * Only the first call builds the frame and the builder. On later calls params and standalone are
   * ignored, and the existing frame is just shown and maximized. Standalone mode also makes this
   * frame PopupUtil's default frame.
   */
  public static void openDesigner(final String[] params, final boolean standalone) {
      if (sharedFrame == null) {
      sharedFrame = new JFrame();
      if (standalone) {
        PopupUtil.frame = sharedFrame;
      }
      sharedFrame.setIconImage(Resource.getIcon("xdoc").getImage());
      sharedFrame.setTitle("XDOC设计器 6.9.7");
      // The window's close button does nothing by itself; the listener below routes it through
      // closeWindow, which may ask questions or refuse.
      sharedFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      final DocBuilder builder = new DocBuilder();
      builder.frame = sharedFrame;
      builder.quitButton.setVisible(true);
      sharedFrame.addWindowListener(new WindowListener() {
      public void windowOpened(WindowEvent e) {
      }

      public void windowClosing(WindowEvent e) {
        builder.closeWindow();
      }

      public void windowClosed(WindowEvent e) {
      }

      public void windowIconified(WindowEvent e) {
      }

      public void windowDeiconified(WindowEvent e) {
      }

      public void windowActivated(WindowEvent e) {
      }

      public void windowDeactivated(WindowEvent e) {
      }
    });

      sharedFrame.getContentPane().add( builder);
      sharedFrame.setJMenuBar(builder.menuBar);
      sharedFrame.setBounds(0, 0, 800, 600);

      // The first argument is opened as a document, as the open command does.
      if (params != null && params.length > 0) {

        try {
          builder.openDocument(params[0], false);
        }
        catch (Exception ex) {
          ErrorHandler.showError(ex);
        }
      }

      // Focus is requested on the selected page before the frame becomes visible.
      builder.getActiveView().requestFocus();
      builder.standalone = standalone;
    }

    sharedFrame.setVisible(true);
    sharedFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
  }

  public static void launch(String[] args) {
    // The saved look and feel is placed in the userLookAndFeel property before SysManager.init,
    // the same property the look-and-feel box sets.
    System.setProperty("userLookAndFeel", Config.getSettingOr("lookAndFeel", ""));
    SysManager.init();
    DocBuilder.openDesigner(args, true);
  }

  public ImagePickerDialog getRecentFiles() {
    // Built on first call; getIconChooser returns the same dialog.
    if (recentFiles == null) {
      recentFiles = new ImagePickerDialog(DocBuilder.this);
    }
    return recentFiles;
  }

  public void clearFontCache() {
    FontLoader.loadFonts();
  }

  public void closeWindow() {
    // In standalone mode each tab is selected in turn and offered a save, and Cancel on any tab
    // stops the exit. Settings are stored before the final confirmation, so they persist even if
    // the user stays. Otherwise the frame is only hidden, and its documents stay open for the next
    // openDesigner.
    if (standalone) {
      for (int i = 0; i < docTabs.getTabCount(); i++) {
        selectTab(i);
        if (!confirmSave()) {
          return;
        }

      }
      saveSettings();
      if (JOptionPane.showConfirmDialog(null, "确实要退出吗?", "退出",
                                      JOptionPane.YES_NO_OPTION) ==
          JOptionPane.YES_OPTION) {
    System.exit(0);
  }
}
      else {
        if (frame != null) {

        frame.setVisible(false);
      }
    }
  }

  /**
   * Copies every persistent option into Config and then saves them. Library paths are written only
   * for libraries that were opened, so the others keep their configured paths. showGuide takes the
   * wizard's checkbox value when the wizard exists.
   */
  public void saveSettings() {
    Config.setSetting("maxRows", maxRowsCombo.getSelectedItem().toString());
    Config.setSetting("scale", String.valueOf(getScale()));
    if (guideView != null) {
      showGuide = guideView.showOnNewCheck.isSelected();
    }
    Config.setSetting("showGuide", String.valueOf(showGuide));

    Config.setSetting("simpleRef", String.valueOf(simpleRefButton.isSelected()));
    Config.setSetting("antialias", String.valueOf(antialiasButton.isSelected()));
    if (componentLib != null) {
      Config.setSetting("compLib", componentLib.path);
    }
    if (shapeLib != null) {
      Config.setSetting("gshapeLib", shapeLib.path);
    }
    if (styleLib != null) {
      Config.setSetting("styleLib", styleLib.path);
    }
    Config.setSetting("splitLocation",
                      String.valueOf(mainSplit.getDividerLocation()));
    Config.setSetting("step", stepCombo.getSelectedItem().toString());
    Config.setSetting("grid", String.valueOf(gridCombo.getSelectedIndex()));
    Config.setSetting("insertState", String.valueOf(palette.isInsertMode()));
    Config.setSetting("pageView", String.valueOf(pageViewButton.isSelected()));
    Config.setSetting("fontName",
                      fontBar.fontNameBox.getSelectedItem().toString());
    Config.setSetting("fontSize",
                      fontBar.fontSizeBox.getSelectedItem().toString());
    Config.setSetting("embedFont", String.valueOf(embedFontButton.isSelected()));

    Config.saveSettings();
  }

}
