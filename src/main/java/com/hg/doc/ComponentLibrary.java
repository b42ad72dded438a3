/*
 * Keeps a library of reusable document elements in one document file and turns entries into
 * editable views, drag payloads and thumbnails. onDocChanged loads the file into document,
 * indexShapes fills the inherited entries map from it, and refreshEntries updates the panel.
 * storeEntry captures the active editor's selection as a new entry, and onEntriesChanged writes
 * all entries back to the file in entryNames order. The entries map and the document field are
 * shared state, so the file must be loaded before the other calls can find anything.
 */
package com.hg.doc;

import com.hg.util.FilePath;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ComponentLibrary
    extends LibraryPanel {
  public ComponentLibrary(DocBuilder ctx, String documentPath) {
    super(ctx, documentPath);
  }

  protected XDoc document;

  /**
   * A known key yields a view built from ElementLayout.copyTree of the stored element into doc; an
   * unknown key yields an empty view on doc instead of null.
   */
  public DocView findComponent(XDoc doc, String key) throws Exception {
    if (entries.containsKey(key))
      return DocView.fromElement(context, (DocElement) ElementLayout.copyTree(doc,
          (DocElement) entries.get(key)));
    else
      return new DocView(context, doc);
  }

  /**
   * An unknown key falls back to a new empty DocElement of the library document, so the drag
   * payload is always XML text.
   */
  protected Object toTransferObject(String key) {
    ElementLayout me = (ElementLayout) entries.get(key);
    if (me == null) {
      me = new DocElement(document);
    }
    return XmlReader.toElement(me)
        .asXML();
  }

  /**
   * 新建一个部件
   * @param id String
   * @throws HgException
   */
  protected void storeEntry(String id) throws HgException {
    // The source shape is picked in order: the editor's own selection, then the parent editor's
    // selection when the active view is a DocView, otherwise the current item after collecting its
    // text run or marking it dirty.
    DocView component;
    if (context.getActiveOrView().hasSelection())
      component = context.getActiveOrView().createSelectionShape(true, true);
    else if (context.getActiveOrView() instanceof DocView) //选中的小部件而不是编辑器
      component = ( (DocEditor2) context.getActiveOrView().getParent()).
          createSelectionShape(false, true);
    else {
      DocEditor2 ot = context.getActiveOrView();
      if (ot.getCurrentItem() instanceof TextRun)
        ot.collectTextRun(true);
      else
        ( (DocView) ot.getCurrentItem()).dirty = true;
      component = ot.createSelectionShape(true, true);
    }
    // Tables and leaf items pass 4 as the last replaceText argument; all other shapes pass 3.
    if (component instanceof TableDocItem || component instanceof DocLeaf) {
      component.replaceText(component.getName(), id, 4);
    }
    else { //文本或其他单一样图形
      component.replaceText(component.getName(), id, 3);
    }
    ElementLayout me = component.syncToModel();
    // A model holding exactly one DocElement child is unwrapped, so the stored entry is that
    // element rather than its container.
    if (me.children.size() == 1 && me.children.get(0) instanceof DocElement)
      me = (ElementLayout) me.children.get(0);
    // The id is set before the put so the map key equals the element's id; reusing an id replaces
    // the earlier entry.
    me.id = id;
    ( (DocElement) me).updateSize();
    entries.put(me.id, me);
  }

  protected void onEntriesChanged() {
    try {
      document.url = docPath;
      document.shapeList.clear();
      // shapeList is rebuilt from scratch in entryNames order, so the saved file follows the
      // panel's order and drops removed entries.
      for (int j = 0; j < entryNames.size(); j++) {
        document.shapeList.add(entries.get(entryNames.get(j)));
      }
      XmlReader.save(document);
    } catch (Exception ex) {
      // Save failures are shown to the user and not rethrown.
      com.hg.swing.ErrorHandler.showError(ex);
    }
  }

  protected void indexShapes() {
    // Only DocElement shapes are indexed, keyed by id; when two share an id, the later one in
    // shapeList wins.
    entries.clear(); //indexing
    XDoc doc = this.document;
    for (int j = 0; j < doc.shapeList.size(); j++) {
      if (doc.shapeList.get(j) instanceof DocElement) {
        DocElement de = (DocElement) doc.shapeList.get(j);
        entries.put(de.id, de);
      }
    }
  }

  public void onDocChanged() {
    try {
      // Any read or parse failure leaves an empty XDoc, so indexing and refresh still run and show
      // an empty library.
      FilePath rawFp = new FilePath(docPath);
      document = XmlReader.read(rawFp.openStream(),
                                       docPath.toLowerCase().endsWith(".zdoc"));
    } catch (Exception ex) {
      document = new XDoc();
    }
    indexShapes();
    refreshEntries();
  }

  protected String getRootLabel() {
    return "元件库:" + docPath;
  }

  /**
   * Draws a 50x50 white thumbnail scaled by 50/(size+1) per axis; for example a 99-wide element is
   * scaled by 0.5, and the +1 avoids dividing by zero for zero-size items. Entries that are not
   * DocElements are drawn as ChartPainters.
   */
  public BufferedImage render(Object o) {
    BufferedImage bufImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
    Graphics2D big = (Graphics2D) bufImage.getGraphics();
    Rectangle bigR = new Rectangle(0, 0, bufImage.getWidth(), bufImage.getHeight());
    big.setColor(Color.WHITE);
    big.fill(bigR);
    if(entries.get(o) instanceof DocElement) {
      DocElement de = (DocElement) entries.get(o);
      big.scale(50. / (de.width + 1), 50. / (de.height + 1));
      de.paint2(big);
    }else{
      ChartPainter chart = (ChartPainter)entries.get(o);
      Rectangle r = ChartPainter.getBounds(chart);
      big.scale(50./(r.width + 1), 50./(r.height + 1));
      chart.paint(big, 0, 0);
    }
    big.dispose();
    return bufImage;
  }
  
  protected String getDragKey(){
    return "compLib";
  }
  
}
