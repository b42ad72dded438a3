/*
 * Loads one page's drawing operations from the document and replays them for painting, hit
 * testing, bookmarks and sliced image rendering. The constructor reads every operation up front;
 * paintPage and prepareSlices then make a pass over that list, and whichever runs first also
 * records the hotspot and link areas that findHotspot and findLink search. Sliced rendering needs
 * an order of calls: prepareSlices builds the slice rectangles, setScale renders the page into a
 * base image plus one image per slice, and paintSlices draws those images.
 */
package com.hg.docviewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PageLayer {

	protected ArrayList ops = new ArrayList();
	public JpdDocument document;
	public int pageIndex;
	public ArrayList transforms = new ArrayList();
	private HashMap imageCache = new HashMap();

	private ArrayList hitAreas = null;
	private ArrayList linkAreas = null;
	
	private ArrayList imageSlices = null;
	private boolean hasSlices = false;
	
	private boolean parsed = false;
	private HashMap sliceRects;
	private double lastScaleX;
	private double lastScaleY;

	public PageLayer(JpdDocument doc, int index) {
		document = doc;
		pageIndex = index;

		// The page's operation stream is the document entry named by the 1-based page number, so
		// page index 0 reads entry "1".
		OpReader reader = new OpReader(openStream(String.valueOf(pageIndex+1)), this);
		while (reader.hasNext()) {
			ops.add(reader.next());
		}
	}
	
	/**
	 * Returns null, not an empty list, when the page has no annotation operations, so callers must
	 * check for null.
	 */
	public ArrayList getHotspots() {
		ArrayList hotspots = null;
		for(int i=0;i<ops.size();i++) {
			DrawOp op = (DrawOp)ops.get(i);
			// 61: annotation
			if(op.type == 61) {
				if(hotspots == null) {
					hotspots = new ArrayList();
				}
				hotspots.add(new Annotation((String)op.args[0], (Rectangle)op.args[1], (String)op.args[2], (Map)op.args[3]));
			}
		}
		return hotspots;
	}
	
	/**
	 * Stays null until paintPage or prepareSlices has filled hitAreas; when areas overlap, the
	 * first one recorded wins.
	 */
	public Object[] findHotspot(int x, int y) {
		Object[] hotspot = null;
		if(hitAreas != null){
			for(int i=0;i<hitAreas.size();i++) {
				if(((Shape)((Object[])hitAreas.get(i))[1]).contains(x, y)) {
					hotspot = (Object[])hitAreas.get(i);
					break;
				}
			}
		}
		return hotspot;
	}
	
	/**
	 * Link areas take priority over hotspot areas at the same point; the hitAreas null check also
	 * covers linkAreas because both lists are created together.
	 */
	public Object[] findLink(int x, int y) {
		Object[] hotspot = null;
		if(hitAreas != null){
			//First check the link areas.
			for(int i=0;i<linkAreas.size();i++) {
				if(((Shape)((Object[])linkAreas.get(i))[1]).contains(x, y)) {
					hotspot = (Object[])linkAreas.get(i);
					break;
				}
			}
			//Then, the hotspot areas.
			if(hotspot == null) {
				for(int i=0;i<hitAreas.size();i++) {
					if(((Shape)((Object[])hitAreas.get(i))[1]).contains(x, y)) {
						hotspot = (Object[])hitAreas.get(i);
						break;
					}
				}
			}
		}
		return hotspot;
	}
	
	public InputStream openStream(String name) {
		return document.openEntry(name);
	}
	
	/**
	 * Images are cached by index and read from the entry "img" plus that index. A failed read is
	 * replaced by a 1x10 grey image, and that image is cached too, so the read is not retried.
	 */
	public BufferedImage getImage(int index) {
		String name = String.valueOf(index);
		if(imageCache.containsKey(name)) {
			return (BufferedImage)imageCache.get(name);
		}
		BufferedImage img;
		try {
			img = ImageIO.read(openStream(new StringBuffer("img").append(name).toString()));
		}
		catch (IOException e) {
			img = new BufferedImage(1,10,BufferedImage.TYPE_BYTE_GRAY);
		}
		imageCache.put(String.valueOf(name), img);
		return img;
	}

	public void paint(Graphics2D g) {
		paintPage(g, true);
	}

	/**
	 * The state stack starts with the caller's graphics, and each operation's apply works on that
	 * stack.
	 */
	public void paintPage(Graphics2D g, boolean drawAnnotations) {
		transforms.clear();
		ArrayList stateStack = new ArrayList();
		stateStack.add(g);
		
		/*
		 * Hotspot and link areas are collected only on the first pass.
		 */
		boolean needParse = false;
		if(hitAreas == null) {
			hitAreas = new ArrayList();
			linkAreas = new ArrayList();
			needParse = true;
		}
		for(int index = 0; index < ops.size(); index++) {
			DrawOp op = (DrawOp)ops.get(index);
			// 57: hotspot, 60: link
			if (op.type == 57) {
				if(needParse) {
					// Each area is stored as a {name, shape} pair, with the shape looked up in the
					// document's shared shape list by the operation's integer argument.
					hitAreas.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
				}
			}
			else if (op.type == 60) {
				if(needParse) {
					linkAreas.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
				}
			}
			else {
				op.apply(stateStack, this, document.shapes);
			}
		}

		if (drawAnnotations) {
			ArrayList annotations = document.getPageItems(pageIndex, true);
			if(annotations != null){
				for (int i = 0; i < annotations.size(); i++) {
					Annotation a = (Annotation) annotations.get(i);
					// Layout moves the component, so its bounds are saved here and put back after
					// painting.
					Rectangle r = a.getComponent2().getBounds();

					a.layout(null, 0, 0, 1);
					
					// Each annotation paints into a child graphics clipped and translated to its
					// bounds.
					Graphics gNew = g.create(a.bounds.x, a.bounds.y, a.bounds.width, a.bounds.height);
					Annotation.paintTree(gNew, a.getComponent2());
					
					a.getComponent2().setBounds(r);
				}
			}
		}
		
		// The canvas is replayed last, so its drawing lands on top of the page and its
		// annotations.
		Canvas canvas = document.getCanvas(pageIndex);
		if (canvas != null) {
			canvas.replay(g);
		}
	}
	
	/**
	 * Needs setScale to have filled imageSlices first. A slice's frame is drawn at the translation
	 * stored in pageWidth and pageHeight. The method returns false if any slice is not yet loaded
	 * past currentChunk.
	 */
	public boolean paintSlices(Graphics2D g, int currentChunk, int currentBatch) {
		boolean isLoaded = true;
		
		for (int i = 0; i < imageSlices.size(); i++) {
			PageImages pageImages = (PageImages)imageSlices.get(i);
			BufferedImage frame = pageImages.getFrame(currentChunk, currentBatch);
			if(frame != null) {
				g.drawImage(frame, pageImages.pageWidth, pageImages.pageHeight, null);
			}
			if(!pageImages.isBeyondLoaded(currentChunk)) {
				isLoaded = false;
			}
		}

		return isLoaded;
	}
	
	/**
	 * Runs its scan only once; later calls return the cached result.
	 */
	public boolean prepareSlices() {
		
		if(parsed == false) {
			boolean prepareAreas = false;
			if(hitAreas == null) {
				hitAreas = new ArrayList();
				linkAreas = new ArrayList();
				prepareAreas = true;
			}
			sliceRects = new HashMap();
			ArrayList bounds = new ArrayList();
			
			for(int index = 0; index < ops.size(); index++) {
				DrawOp op = (DrawOp)ops.get(index);
				// 57: hotspot, 60: link, 24: state save, 59: slice bounds
				if (op.type == 57) {
					if(prepareAreas) {
						hitAreas.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
					}
				}
				else if (op.type == 60) {
					if(prepareAreas) {
						linkAreas.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
					}
				}
				else if(op.type == 24) {
					// Only the count matters here: bounds.size() is the number of state saves seen
					// so far, and it keys the slice rectangle of any slice operation that follows.
					bounds.add(null);
				}
				else if (op.type == 59) {
					int argIndex = 0;
					// The four values become loadState, chunkIndex, batchSize and batchCount in
					// setScale.
					int[] rect = new int[] {
							((Integer)op.args[argIndex++]).intValue(),
							((Integer)op.args[argIndex++]).intValue(),
							((Integer)op.args[argIndex++]).intValue(),
							((Integer)op.args[argIndex++]).intValue()
					};
					// A load state of -2, or a zero batch size or batch count, means the bounds
					// define no slice.
					if((rect[0] != -2) && (rect[2] != 0) && (rect[3] != 0)) {
						sliceRects.put(Integer.valueOf(bounds.size()), rect);
						hasSlices = true;
					}
				}
			}
			parsed = true;
		}
		
		return hasSlices;
	}
	
	/**
	 * Skips the work when the scale is unchanged. It reads sliceRects, so prepareSlices must have
	 * run first.
	 */
	public void setScale(double scaleX, double scaleY) {
		if((lastScaleX == scaleX) && (lastScaleY == scaleY)) {
			return;
		}
		
		lastScaleX = scaleX;
		lastScaleY = scaleY;
		
		BufferedImage image = new BufferedImage((int)(document.pageWidth * scaleX),(int)(document.pageHeight * scaleY),BufferedImage.TYPE_INT_ARGB);
		transforms.clear();

		ArrayList stateStack = new ArrayList();
		ArrayList imageStack = new ArrayList();
		
		Graphics2D g = (Graphics2D)image.getGraphics();
		JpdDocument.setRenderingHints(g);
		g.scale(scaleX, scaleY);
		imageStack.add(image);
		stateStack.add(g);
		
		// Holds pairs of (graphics, slice rectangle or null) in the same order as imageStack, so
		// pair i sits at indices i*2 and i*2+1.
		ArrayList graphicsContexts = new ArrayList();
		graphicsContexts.add(g);
		graphicsContexts.add(null);

		for(int index = 0; index < ops.size(); index++) {
			DrawOp op = (DrawOp)ops.get(index);
			// 24: state save
			if (op.type == 24) {
				//Check if slice info is present
				Graphics2D gNew;
				// A state save at a stack depth that has a slice rectangle starts a fresh
				// full-page image, so everything drawn under that state goes to the slice. Any
				// other save just creates a child of the referenced state.
				if(sliceRects.containsKey(Integer.valueOf(stateStack.size()))) {
					image = new BufferedImage((int)(document.pageWidth * scaleX),(int)(document.pageHeight * scaleY),BufferedImage.TYPE_INT_ARGB);
					imageStack.add(image);
					gNew = (Graphics2D)image.getGraphics();
					graphicsContexts.add(gNew);
					graphicsContexts.add(sliceRects.get(Integer.valueOf(stateStack.size())));
				}
				else {
						Graphics2D gOP = (Graphics2D)stateStack.get(op.stateIndex);
					gNew = (Graphics2D) gOP.create();
				}
				JpdDocument.setRenderingHints(gNew);
				// Both branches copy the transform of the state named by op.stateIndex, so a new
				// slice image keeps the current scale and position.
				gNew.setTransform(((Graphics2D)stateStack.get(op.stateIndex)).getTransform());
				stateStack.add(gNew);
			}
			else {
				op.apply(stateStack, this, document.shapes);
			}
		}
		
		Canvas canvas = document.getCanvas(pageIndex);
		if (canvas != null) {
			canvas.replay(g);
		}

		BufferedImage pageImage = null;
		
		imageSlices = new ArrayList();
		Graphics2D contextOfSlice;
		int[] rect;
		for (int i = 0; i < imageStack.size(); i++) {
			image = (BufferedImage)imageStack.get(i);
			contextOfSlice = (Graphics2D)graphicsContexts.get(i * 2);
			PageImages pageImages = new PageImages();
			imageSlices.add(pageImages);
			rect = (int[])graphicsContexts.get(i * 2 + 1);
			if(rect != null) {
				// The slice image is cropped to its context's clip size, scaled, by drawing the
				// full image shifted by minus the context's translation. That translation is then
				// kept in pageWidth and pageHeight as the draw position used by paintSlices.
				Rectangle clipBounds = contextOfSlice.getClipBounds();
				if(clipBounds != null) {
					BufferedImage clippedImage = new BufferedImage(
							(int)(clipBounds.width*scaleX), (int)(clipBounds.height*scaleY),
							BufferedImage.TYPE_INT_ARGB);
					clippedImage.getGraphics().drawImage(image, 
					(int)-contextOfSlice.getTransform().getTranslateX(),
					(int)-contextOfSlice.getTransform().getTranslateY(), null);
					pageImages.baseImage = clippedImage;
					pageImages.pageWidth = (int)contextOfSlice.getTransform().getTranslateX();
					pageImages.pageHeight = (int)contextOfSlice.getTransform().getTranslateY();
				}
				pageImages.loadState = rect[0];
				pageImages.chunkIndex = rect[1];
				pageImages.batchSize = rect[2];
				pageImages.batchCount = rect[3];
			}
			else {
				pageImages.baseImage = image;
			}
		}

		pageImage = null;

		// Largest batch size per chunk index, skipping slices whose load state is -2.
		HashMap map = new HashMap();
		PageImages pageImages = null;
		for (int i = 0; i < imageSlices.size(); i++) {
			pageImages = (PageImages)imageSlices.get(i);
			if(pageImages.loadState != -2) {
				if(map.containsKey(Integer.valueOf(pageImages.chunkIndex))) {
					if(pageImages.batchSize > ((Integer)map.get(Integer.valueOf(pageImages.chunkIndex))).intValue()) {
						map.put(Integer.valueOf(pageImages.chunkIndex), Integer.valueOf(pageImages.batchSize));
					}
				}
				else {
					map.put(Integer.valueOf(pageImages.chunkIndex), Integer.valueOf(pageImages.batchSize));
				}
			}
		}

		ArrayList keys = new ArrayList();
		keys.addAll(map.keySet());
		Collections.sort(keys);
		int nextStart;
		// Batch starts begin after the first slice's batch size and grow chunk by chunk in sorted
		// order. If the first batch size is B and chunks 0 and 1 have largest batch sizes 3 and 5,
		// chunk 0 slices start at B and chunk 1 slices start at B+3.
		nextStart = ((PageImages)imageSlices.get(0)).batchSize;
		for(int i=0;i<keys.size();i++) {
			for (int k = 0; k < imageSlices.size(); k++) {
				pageImages = (PageImages)imageSlices.get(k);
				if(pageImages.loadState != -2) {
					if(pageImages.chunkIndex == ((Integer)keys.get(i)).intValue()) {
						pageImages.batchStart = nextStart;
					}
				}
			}
			nextStart = nextStart + ((Integer)map.get(keys.get(i))).intValue();
		}

	}
	
	public ArrayList getBookmarks() {
		ArrayList bookmarks = new ArrayList();
		
		for(int index = 0; index < ops.size(); index++) {
			DrawOp op = (DrawOp)ops.get(index);
			// 5 and 56: outline entries
			if(op.type == 5 || op.type == 56) {
				// The bookmark's y value is argument 4 minus argument 5; for example, 700.0 and 12
				// give 688.
				bookmarks.add(new Bookmark((String)op.args[0], pageIndex, ((Float)op.args[3]).intValue(), ((Float)op.args[4]).intValue() - ((Integer)op.args[5]).intValue()));
			}
		}
		
		return bookmarks;
	}
	
	public ArrayList getPageLinks() {
		return document.getFonts();
	}

	/**
	 * Returns the recorded transform at the given index, or null if the index is out of range.
	 */
	public AffineTransform getTransform2(int index) {
		if(index < 0 || index >= transforms.size()) {
			return null;
		}
		else {
			return (AffineTransform)transforms.get(index);
		}
	}

	/**
	 * Membership uses equals, so a transform equal to one already recorded is not added again and
	 * indices from getTransform2 stay stable within a pass.
	 */
	public void addTransform(AffineTransform t2) {
		if (transforms.indexOf(t2) < 0) {
			transforms.add(t2);
		}
	}
}
