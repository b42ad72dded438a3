/*
 * Swing tests of the document designer. Each test calls setUp, which builds a DocBuilder on the
 * event dispatch thread and takes its active PageEditor sized 800x600. The tests then drive
 * shapes, text, dialogs and the wizard through the same handler methods the UI calls. Helpers
 * create rectangle views, simulate drags with synthetic mouse events, search component trees by
 * class and by button text or tooltip, and poll for windows to appear. Anything that opens a modal
 * window is started with invokeLater and awaited with waitShowing, because a modal dialog blocks
 * the thread that shows it. Results are checked on the views, on the synced document model, or on
 * the XML written from it.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 编辑规则: 选择, 拖动移动与缩放, 属性写入元素, 文字的插入删除与分段, 必填项为空时不能确定.
 */
public class DocEditRulesTest {
	/**
	 * Both fields are assigned by setUp on the event thread. Every test calls setUp itself,
	 * because the class has no JUnit setup method.
	 */
	private DocBuilder builder;
	private PageEditor page;

	/**
	 * invokeAndWait blocks the test thread until r finishes on the event thread. An assertion
	 * failure inside r comes back wrapped in an InvocationTargetException, so the test still
	 * fails.
	 */
	private void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private void setUp() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				builder = new DocBuilder();
				page = builder.getActiveView();
				// The fixed size keeps the pixel coordinates used in the tests inside the page.
				page.setSize(800, 600);
			}
		});
	}

	/**
	 * Depth-first search that returns the first match in child order. With text null, any instance
	 * of type matches. Otherwise the component must also be an AbstractButton whose text or
	 * tooltip equals text, because && binds tighter than || and so holds both text alternatives
	 * inside the button check.
	 */
	private static Component find(Component c, Class type, String text) {
		if (type.isInstance(c) && (text == null || c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText())
				|| text.equals(((AbstractButton) c).getToolTipText())))) {
			return c;
		}
		if (c instanceof java.awt.Container) {
			Component[] cs = ((java.awt.Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				Component f = find(cs[i], type, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** 等模态对话框打开(模态框在事件线程上运行, 所以由 invokeLater 打开) */
	private Window waitShowing(final Class type) throws Exception {
		// A one-element array lets the anonymous Runnable hand back the window it finds.
		final Window[] w = new Window[1];
		// Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as a match is
		// found. The window list is read on the event thread.
		for (int n = 0; n < 100 && w[0] == null; n++) {
			Thread.sleep(100);
			onEdt(new Runnable() {
				public void run() {
					Window[] ws = Window.getWindows();
					for (int i = 0; i < ws.length; i++) {
						// If several showing windows match, the last one in getWindows order wins.
						if (type.isInstance(ws[i]) && ws[i].isShowing()) {
							w[0] = ws[i];
						}
					}
				}
			});
		}
		// Fails with the class name if no such window was showing within the limit.
		assertTrue(type.getName(), w[0] != null);
		return w[0];
	}

	/** 工具→XDOC向导 */
	private Window openGuide() throws Exception {
		// invokeLater rather than invokeAndWait, because the click opens the modal wizard, and
		// waiting for it would block until the wizard closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// getMenu returns null for menu-bar entries that are not JMenus, hence the guard.
				// The item is matched by its text or tooltip.
				for (int i = 0; i < builder.menuBar.getMenuCount(); i++) {
					Component item = builder.menuBar.getMenu(i) == null ? null
							: find(builder.menuBar.getMenu(i).getPopupMenu(), AbstractButton.class, "XDOC向导");
					if (item != null) {
						((AbstractButton) item).doClick();
					}
				}
			}
		});
		return waitShowing(DataSourceWizard.class);
	}

	/**
	 * There is no null check, so a missing button ends in a NullPointerException rather than an
	 * assertion message.
	 */
	private static void click(Component root, String text) {
		((AbstractButton) find(root, AbstractButton.class, text)).doClick();
	}

	private DocView box(int x, int y, int w, int h) {
		// A rectangle model is created in the page's own document and wrapped in a view, then
		// placed in pixel coordinates and added to the page.
		DocView v = DocView.createElement(builder, DocView.createModel(page.getDocument(), "rectangle", null));
		v.setBounds(x, y, w, h);
		page.addShape(v);
		return v;
	}

	private static void drag(DocView v, int x0, int y0, int x1, int y1) {
		// A press, a drag and a release at the given points. All three events are built by press
		// with the MOUSE_PRESSED id, and the handlers also receive the coordinates separately.
		v.handlePress(x0, y0, press(v, x0, y0));
		v.handleDrag(x1, y1, press(v, x1, y1));
		v.handleRelease(x1, y1, press(v, x1, y1));
	}

	private static MouseEvent press(DocView v, int x, int y) {
		return new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false);
	}

	@Test
	public void selectMoveResizeAndEditProperties() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				int hs = builder.getHandleSize();
				// a spans x 100 to 208 and b spans x 400 to 508, both at y 100 to 158.
				DocView a = box(100, 100, 108, 58);
				DocView b = box(400, 100, 108, 58);
				// 框选只选中完全在框内的图形
				page.handlePress(90, 90, new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, 0, 90, 90, 1, false));
				// The band covers x 90 to 240 and y 90 to 190. It fully contains a but misses b at
				// x 400, so only a becomes selected.
				page.rubberBand.setBounds(90, 90, 150, 100);
				page.rubberBand.setActive(true);
				page.handleRelease(240, 190, new MouseEvent(page, MouseEvent.MOUSE_RELEASED, 0, 0, 240, 190, 1, false));
				assertTrue(a.selected);
				assertFalse(b.selected);
				// 点中另一个图形时只选中它
				page.selectChildEditor(b);
				assertFalse(a.selected);
				assertTrue(b.selected);

				// 拖动图形内部(边框附近)移动, 拖动右下角缩放; 写回元素时去掉控制点边框
				drag(b, 20, 2, 40, 12);
				assertEquals(420, b.getX());
				assertEquals(110, b.getY());
				// Dragging the bottom-right pixel by (40,20) grows the view from 108x58 to 148x78.
				drag(b, b.getWidth() - 1, b.getHeight() - 1, b.getWidth() + 39, b.getHeight() + 19);
				assertEquals(148, b.getWidth());
				DocElement m = (DocElement) b.syncToModel();
				// The model excludes the handle border hs on each side. left is the logical
				// difference between 420+hs and hs, width is logical(148 - 2hs) and height is
				// logical(78 - 2hs).
				assertEquals(builder.toLogical(420 + hs) - builder.toLogical(hs), m.left);
				assertEquals(builder.toLogical(148 - hs * 2), m.width);
				assertEquals(builder.toLogical(78 - hs * 2), m.height);

				// 属性页的修改写入当前图形的元素
				builder.inspector.showObject(b);
				// The inspector writes the colour straight to the element behind b and leaves the
				// page in editing mode.
				builder.inspector.setPropValue("fillColor", "#ff0000");
				assertEquals(Color.RED, ((DocElement) b.cell).fillColor);
				assertTrue(page.editing);
				// 图形工具栏读入图形再写回时保留渐变的第二填充色
				((DocElement) b.cell).fillColor2 = Color.BLUE;
				builder.footerPanel.loadFrom(b);
				builder.footerPanel.saveTo(b);
				assertEquals(Color.BLUE, ((DocElement) b.cell).fillColor2);

				// 分页模式下存入文档的位置从页边距框算起(预览与打印按它画), 不是页面上的位置
				PageSize paper = page.getDocument().getPaper();
				// The box sits at the page MARGIN plus the paper margins in pixels plus (50,30),
				// less hs for the handle border. After syncDocument, the element's left and top
				// must equal logical 50 and 30.
				DocView c = box(PageEditor.MARGIN + builder.toPixels(paper.leftMargin) + 50 - hs,
						PageEditor.MARGIN + builder.toPixels(paper.topMargin) + 30 - hs, 108, 58);
				page.syncDocument();
				assertEquals(builder.toLogical(50), ((DocElement) c.cell).left);
				assertEquals(builder.toLogical(30), ((DocElement) c.cell).top);
			}
		});
	}

	@Test
	public void typingDeletingAndSplittingParagraphs() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				// The newline splits the text into two paragraphs, and getText joins them back
				// with a newline.
				page.insertText("ab\ncd");
				assertEquals(2, page.paragraphs.size());
				assertEquals("ab\ncd", page.getText());
				// 退格在段首时与上一段合并
				page.caret = page.fromParaOffset(1, 0);
				page.anchor = (DocEditor2.Position) page.caret.clone();
				page.deleteBackward();
				assertEquals("abcd", page.getText());
				assertEquals(1, page.paragraphs.size());
				// 选中的文字被输入的文字替换
				page.anchor = page.fromParaOffset(0, 1);
				page.caret = page.fromParaOffset(0, 3);
				page.insertText("X");
				assertEquals("aXd", page.getText());
				// findFirst selects the only "d"; findNext then finds no further match and returns
				// false.
				assertTrue(page.findFirst("d", false));
				assertEquals("d", page.getSelectedText());
				assertFalse(page.findNext("d", false));
			}
		});
	}

	@Test
	public void boldButtonAppliesToSelectedText() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				page.insertText("你好XDOC");
				// Offsets 2 to 4 select "XD" in "你好XDOC". After the bold button, the synced
				// paragraph's runs are printed with the bold runs in brackets, and the selection
				// must still be "XD".
				page.anchor = page.fromParaOffset(0, 2);
				page.caret = page.fromParaOffset(0, 4);
				click(builder.fontBar, "粗体");
				TextParagraph p = (TextParagraph) page.syncDocument().paraList.get(0);
				String bold = "";
				for (int i = 0; i < p.children.size(); i++) {
					TextRun2 run = (TextRun2) p.children.get(i);
					bold += run.font.isBold() ? "[" + run.text + "]" : run.text;
				}
				assertEquals("你好[XD]OC", bold);
				assertEquals("XD", page.getSelectedText());
			}
		});
	}

	@Test
	public void guideSetToShowOnNewDocumentIsNotOpenedWhileTheDesignerIsBuilt() throws Exception {
		// 向导里勾选了"新建文档时显示": 设计器建起来时页面还没排好, 向导不打开
		Config.setSetting("showGuide", "true");
		try {
			setUp();
			// An empty invokeAndWait lets every event queued on the event thread before it run
			// first, so a wizard opened during construction would be showing before the windows
			// are checked.
			onEdt(new Runnable() {
				public void run() {
				}
			});
		} finally {
			Config.setSetting("showGuide", "false");
		}
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++) {
			assertFalse(ws[i] instanceof DataSourceWizard && ws[i].isShowing());
		}
	}

	@Test
	public void emptyOrInvalidParameterNameIsRefused() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				// Turned off so the dialog never blocks the event thread if it gets shown.
				ParamDialog dialog = new ParamDialog(builder);
				dialog.setModal(false);
				// An empty name is refused: confirmed stays false and param stays null. '1月',
				// which starts with a digit, is refused as well.
				dialog.setValue("name", "");
				dialog.confirm();
				assertFalse(dialog.confirmed);
				assertNull(dialog.param);
				dialog.setValue("name", "1月");
				dialog.confirm();
				assertFalse(dialog.confirmed);
				// A valid name, together with the caption and value, confirms the dialog and
				// copies all three fields into param.
				dialog.setValue("name", "年份");
				dialog.setValue("caption", "年");
				dialog.setValue("value", "2024");
				dialog.confirm();
				assertTrue(dialog.confirmed);
				assertEquals("年份", dialog.param.name);
				assertEquals("年", dialog.param.caption);
				assertEquals("2024", dialog.param.value);
				dialog.dispose();
			}
		});
	}

	@Test
	public void guideInsertsQueryListIntoActiveDocument() throws Exception {
		setUp();
		// The document is captured before the wizard runs, so the connection check below applies
		// to this same document.
		final XDoc doc = page.getDocument();
		// The query yields two rows with the columns id and name; the generated cells are checked
		// below for NAME in upper case.
		final String query = "select 1 id, '甲' name union all select 2, '乙'";
		final Window wizard = openGuide();
		// "新建连接..." opens another modal dialog, so this block also runs with invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				click(wizard, "数据库");
				click(wizard, "下一步");
				// 新建连接, 存入当前文档
				click(wizard, "新建连接...");
			}
		});
		final ConnEditDialog conn = (ConnEditDialog) waitShowing(ConnEditDialog.class);
		onEdt(new Runnable() {
			public void run() {
				// The connection points at the built-in $RAM database, and confirming it stores
				// the connection under the name "ram".
				conn.setValue("name", "ram");
				conn.setValue("url", "jdbc:hg:loc:$RAM");
				conn.setValue("user", "hg");
				conn.setValue("password", "hg");
				conn.confirm();
			}
		});
		onEdt(new Runnable() {
			public void run() {
				((ConditionValueEditor) find(wizard, ConditionValueEditor.class, null)).setText(query);
				click(wizard, "下一步");
				click(wizard, "下一步");
				click(wizard, "列表(表格)");
				click(wizard, "下一步");
				click(wizard, "完成");
			}
		});
		// 连接存入当前文档; 列表按查询的字段插入当前文档, 数据行绑定连接与查询
		assertTrue(doc.connMap.get("ram") != null);
		XDoc synced = builder.getActiveView().syncDocument();
		assertEquals(1, synced.shapeList.size());
		Table table = (Table) synced.shapeList.get(0);
		String cells = "";
		TableCell data = null;
		// The loop joins the text of each cell's children for the header check, and takes the cell
		// whose sql attribute equals the query as the data row.
		for (int i = 0; i < table.children.size(); i++) {
			TableCell cell = (TableCell) table.children.get(i);
			cells += cell.children;
			if (query.equals(cell.getAttributes().get("sql"))) {
				data = cell;
			}
		}
		assertEquals("ram", data.getAttributes().get("conn"));
		// The cells must hold the header NAME and the field reference data.id + ".NAME", which
		// ties the column to the data row by its id.
		assertTrue(cells, cells.indexOf("NAME") >= 0 && cells.indexOf(data.id + ".NAME") >= 0);
	}

	@Test
	public void keysTypedIntoANewTableCellReachTheCell() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				TableEditor t = (TableEditor) DocView.createElement(builder, DocView.createModel(page.getDocument(), "table2", null));
				t.setBounds(100, 100, 240, 100);
				page.addShape(t);
				// 在选中的空单元格里打字: 打开单元格编辑器并输入
				t.handleKeyTyped(new KeyEvent(t, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
				t.handleKeyTyped(new KeyEvent(t, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b'));
				t.commitEditor();
				assertTrue(XmlReader.toXml(page.syncDocument()).indexOf("TEXT=\"ab\"") > 0);
			}
		});
	}

	/**
	 * Paints the view into an RGB image of its own size and returns the raw pixel array for
	 * comparison.
	 */
	private static int[] pixels(DocView v) {
		BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		v.paintComponent(g);
		g.dispose();
		return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
	}

	@Test
	public void textTypedIntoATextBoxIsPainted() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				// 画过的空框里输入的文字画出来, 与未画过的框里输入的相同
				DocView[] v = new DocView[2];
				for (int i = 0; i < 2; i++) {
					v[i] = DocView.createElement(builder, DocView.createModel(page.getDocument(), "text", null));
					v[i].setBounds(100, 100 + i * 100, 200, 60);
					page.addShape(v[i]);
				}
				// v[0] is painted while it is still empty, and v[1] is never painted before
				// typing. Equal pixels afterwards show that the earlier paint leaves nothing
				// behind in the rendered text.
				int[] empty = pixels(v[0]);
				v[0].insertText("TBOXZZ");
				v[1].insertText("TBOXZZ");
				int[] typed = pixels(v[0]);
				assertFalse(Arrays.equals(empty, typed));
				assertTrue(Arrays.equals(pixels(v[1]), typed));
			}
		});
	}

	@Test
	public void redoAfterAPropertyEdit() throws Exception {
		setUp();
		// The width field's component is kept in an array so the second Runnable can send focus
		// events to it.
		final Component[] width = new Component[1];
		onEdt(new Runnable() {
			public void run() {
				DocView v = DocView.createElement(builder, DocView.createModel(page.getDocument(), "text", null));
				v.setBounds(100, 100, 108, 58);
				page.addShape(v);
				builder.inspector.showObject(v);
				// 宽度改为330并回车
				width[0] = builder.inspector.findField("width").component;
				// Focus gained, a new value, then an action event together mimic a user typing 330
				// and pressing Enter.
				builder.inspector.focusGained(new FocusEvent(width[0], FocusEvent.FOCUS_GAINED));
				builder.inspector.setValue("width", "330");
				builder.inspector.actionPerformed(new ActionEvent(width[0], 0, ""));
			}
		});
		Thread.sleep(1200);
		onEdt(new Runnable() {
			public void run() {
				// 撤销后焦点离开未再改动的宽度框, 重做仍回到330
				click(builder, "撤销");
				// After the undo, focus leaves the width field without a new value, and redo must
				// still restore the width to 330.
				builder.inspector.focusLost(new FocusEvent(width[0], FocusEvent.FOCUS_LOST));
				click(builder, "重做");
				assertEquals(330, ((DocElement) builder.getActiveView().syncDocument().shapeList.get(0)).width);
			}
		});
	}

	@Test
	public void replaceAllReportsEveryReplacement() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				page.insertText("xa ya za wa");
				FindReplaceDialog d = builder.getDataSource();
				// "a" is replaced with "b" across four words; all four change, and the first
				// JLabel in the status bar must report the count of 4.
				d.setValue("str", "a");
				d.setValue("replace", "b");
				click(d, "全部替换");
				assertEquals("xb yb zb wb", page.getText());
				assertEquals("4个被替换", ((JLabel) find(builder.statusBar, JLabel.class, null)).getText());
			}
		});
	}

	@Test
	public void renamingAParameterLeavesLongerNames() throws Exception {
		setUp();
		onEdt(new Runnable() {
			public void run() {
				page.insertText("{%$p.x%} {%$p.xy%} {%$p.x.0%} {%p('x')%}");
				// With the parameter scope, x becomes y in $p.x, $p.x.0 and p('x'), but $p.xy is
				// left as it is because xy is a different, longer name.
				page.replaceText("x", "y", TemplateRewriter.SCOPE_PARAM);
				assertEquals("{%$p.y%} {%$p.xy%} {%$p.y.0%} {%p('y')%}", page.getText());
			}
		});
	}

	@Test
	public void guideBindsATableToXmlRows() throws Exception {
		setUp();
		// A temporary XML file with two person records. It is written as UTF-8 and deleted when
		// the JVM exits.
		final File xml = File.createTempFile("staff", ".xml");
		xml.deleteOnExit();
		java.nio.file.Files.write(xml.toPath(), "<staff><person><name>张三</name><age>30</age></person><person><name>李四</name><age>40</age></person></staff>".getBytes("UTF-8"));
		final Window wizard = openGuide();
		onEdt(new Runnable() {
			public void run() {
				click(wizard, "下一步");
				// After the first Next, the data address is set directly on the builder's XML
				// editor.
				builder.xmlEditor.setUrl(xml.getPath());
			}
		});
		// XML数据, 地址, 设计查询里选第二个person插入路径, 列表(表格), 完成; 运行后每行的每一列都有值
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				click(wizard, "设计查询");
			}
		});
		final com.hg.swing.SQLPanel query = (com.hg.swing.SQLPanel) waitShowing(com.hg.swing.SQLPanel.class);
		onEdt(new Runnable() {
			public void run() {
				// Row 2 of the XML tree is selected, and "插入路径" inserts its path into the query
				// before confirming.
				query.xmlView.tree.setSelectionRow(2);
				click(query, "插入路径");
				click(query, "确定");
			}
		});
		onEdt(new Runnable() {
			public void run() {
				click(wizard, "下一步");
				click(wizard, "下一步");
				click(wizard, "列表(表格)");
				click(wizard, "下一步");
				click(wizard, "完成");
				try {
					// buildDoc runs the template with no parameters; the XML output must contain
					// both 李四 and 40 from the second record. HgException is rethrown unchecked
					// because run cannot throw checked exceptions.
					String run = XmlReader.toXml(TextUtil.buildDoc(null, page.syncDocument(), new HashMap()));
					assertTrue(run, run.indexOf("TEXT=\"李四\"") > 0 && run.indexOf("TEXT=\"40\"") > 0);
				} catch (com.hg.util.HgException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
