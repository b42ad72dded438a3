/*
 * Keeps a library of named format styles as StyleHolder entries backed by an XDoc. indexShapes
 * builds the entries from the document's shapes and paragraphs, storeEntry captures the current
 * format from context.R, and onEntriesChanged rebuilds the document from the entries and saves it.
 * Applying a style sets context.R.copiedFormat and drives the brush button: activating an item
 * applies it once, while the toolbar action toggles the brush. Entries can also be drawn as 50x50
 * previews or opened in a DocView.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

/**
 * 管理格式样式的面版。
 */
public class StyleLibEditor extends ComponentLibrary {
	/**
	 * Reads the selection with getSelectedPath(true), whereas onItemActivated passes false. It
	 * does nothing unless the path is a known entry, and the brush stays in its new state until it
	 * is toggled again.
	 */
	public void applyStyleToggle() {
		String path = getSelectedPath(true);
		if (path.length() > 0 && entries.containsKey(path)) {
			context.R.copiedFormat = (StyleHolder) entries.get(path);
			context.R.brushButton.setSelected(
					!context.R.brushButton.isSelected());
		}
	}
	
	public StyleLibEditor(DocBuilder context, String docPath1) {
		super(context, docPath1);
		autoExpand = false;
	}

	protected Object toTransferObject(String name) {
		return name;
	}

	protected void initUi() {
		super.initUi();
		toolBar.add(new ObjectAction("设置格式", Resource.getIcon("brush"), this) {
			public void actionPerformed(ActionEvent e) {
				applyStyleToggle();
			}
		});
	}
	
	/**
	 * Selects the brush only long enough for applyIfSelected to apply the style, then clears it,
	 * so activation applies the style once.
	 */
	protected void onItemActivated() {
		String path = getSelectedPath(false);
		if (path.length() > 0 && entries.containsKey(path)) {
			context.R.copiedFormat = (StyleHolder) entries.get(path);
			context.R.brushButton.setSelected(true);
			context.R.applyIfSelected();
			context.R.brushButton.setSelected(false);
		}
	}

	protected String getDragKey() {
		return "styleLib";
	}

	protected String getRootLabel() {
		return "格式库:" + docPath;
	}

	/**
	 * The shape and paragraph lists are rebuilt in entryNames order. A DocElement goes to
	 * shapeList and any other element to paraList, and then the whole document is saved to
	 * docPath. Errors are shown, not thrown.
	 */
	protected void onEntriesChanged() {
		try {
			XDoc doc = document;
			doc.url = docPath;
			doc.shapeList.clear();
			doc.paraList.clear();
			for (int i = 0; i < entryNames.size(); i++) {
				StyleHolder holder = (StyleHolder) entries.get(entryNames.get(i));
				ElementLayout sr = holder.toElement(doc);
				if (sr instanceof DocElement) {
					doc.shapeList.add(sr);
				}
				else {
					doc.paraList.add(sr);
				}
			}
			XmlReader.save(doc);
		}
		catch (Exception e) {
			ErrorHandler.showError(e);
		}
	}
	
	/**
	 * In tree mode the selected folder and "/" prefix the name, so folder "a" and name "b" store
	 * "a/b". The default name is the model id of the active DocView. Cancelling the dialog does
	 * nothing, and an empty name throws.
	 */
	public void addEntry() throws HgException {
		String folder = "";
		if (treeMode) {
			folder = getSelectedPath(false);
			if (folder.length() > 0) {
				folder += "/";
			}
		}
		String defaultName = "";
		if (context.getActiveOrView() instanceof DocView) {
			defaultName = ((DocView) context.getActiveOrView()).model.id;
		}
		String name = JOptionPane.showInputDialog(toolBar, "名称:" + folder, defaultName);
		if (name != null) {
			if (name.length() > 0) {
				storeEntry(folder + name);
				refreshEntries();
				onEntriesChanged();
			}
			else {
				throw new HgException("名称不能为空");
			}
		}
	}
	
	/**
	 * Entries are keyed by holder text, so a later holder with the same text replaces an earlier
	 * one. Child runs of a paragraph that are TextRun2 get their own entries from index 1 on;
	 * child 0 is skipped.
	 */
	protected void indexShapes() {
		entries.clear();
		for (int i = 0; i < document.shapeList.size(); i++) {
			StyleHolder holder = new StyleHolder(
					(ShapeElement) document.shapeList.get(i));
			entries.put(holder.getText(), holder);
		}
		for (int i = 0; i < document.paraList.size(); i++) {
			TextParagraph para = (TextParagraph) document.paraList.get(i);
			StyleHolder holder = new StyleHolder(para);
			entries.put(holder.getText(), holder);
			for (int p = 1; p < para.children.size(); p++) {
				if (para.children.get(p) instanceof TextRun2) {
					holder = new StyleHolder((TextRun2) para.children.get(p));
					entries.put(holder.getText(), holder);
				}
			}
		}
	}
	
	protected void storeEntry(String name) throws HgException {
		StyleHolder holder = context.R.readFormat();
		holder.setText(document, name);
		entries.put(name, holder);
	}
	
	public DocView createStyledView(XDoc doc, String name) throws HgException {
		if (entries.containsKey(name)) {
			return new DocView(context, buildStyledShape(doc, name));
		}
		else {
			return new DocView(context, doc);
		}
	}
	
	/**
	 * A paragraph style is wrapped in a new DocElement that takes over its elementClass, so it can
	 * be shown as a shape; a shape style is returned as it is. name must be an existing entry.
	 */
	private DocElement buildStyledShape(XDoc doc, String name) {
		ElementLayout sr = ((StyleHolder) entries.get(name)).toElement(doc);
		if (sr instanceof TextParagraph) {
			DocElement ds = new DocElement(doc);
			ds.children.add(sr);
			ds.elementClass = sr.elementClass;
			return ds;
		}
		else {
			return (DocElement) sr;
		}
	}

	/**
	 * Draws a 50x50 preview on a white background by sizing the styled shape to the image.
	 * tag.toString() must name an existing entry.
	 */
	public BufferedImage render(Object tag) {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		Rectangle r = new Rectangle(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.white);
		g.fill(r);
		DocElement shape = buildStyledShape(document, tag.toString());
		shape.width = img.getWidth();
		shape.height = img.getHeight();
		shape.paint2(g);
		g.dispose();
		return img;
	}
}
