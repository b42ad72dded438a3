/*
 * Builds a paged document. Each addPage call opens a numbered entry and hands out a StreamWriter
 * graphics that writes to it; the writer also receives this Jpd, so it can reach the protected
 * shapes, images, fonts, glyphs and links collections. close serializes the document info,
 * headings, shapes, fonts and one entry per image, so it must come after the last page. Entries go
 * into a supplied ZipOutputStream or, with the public constructor, into in-memory buffers held in
 * entries. setViewer hands the result to a JpdDocument for display.
 */
package com.hg.docviewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Jpd {
	/**
	 * Type codes passed to setAnimate; the two negative values stand for no animation and a random
	 * one.
	 */
	public static final int atype_none = -2;
	public static final int atype_random = -1;
	public static final int atype_left = 0;
	public static final int atype_right = 1;
	public static final int atype_top = 2;
	public static final int atype_bottom = 3;
	public static final int atype_box = 4;
	public static final int atype_shutterx = 5;
	public static final int atype_shuttery = 6;
	public static final int atype_convolute1 = 7;
	public static final int atype_convolute2 = 8;
	public static final int atype_convolute3 = 9;
	public static final int atype_convolute4 = 10;
	public static final int atype_convolute8 = 11;
	public static final int atype_move_left = 12;
	public static final int atype_move_right = 13;
	public static final int atype_move_top = 14;
	public static final int atype_move_bottom = 15;
	public static final int atype_move_lt = 16;
	public static final int atype_move_rt = 17;
	public static final int atype_move_lb = 18;
	public static final int atype_move_rb = 19;
	public static final int atype_rotate = 21;
	
	private ZipOutputStream zipOut;
	private String docId;
	
	/**
	 * Counts pages and also names each page entry; close writes it into the info entry.
	 */
	protected int pageCount = 0;
	private int docType = 0;
	private int docFlags = 0;
	private ArrayList headings = new ArrayList();
	/**
	 * shapes and images hold byte arrays and fonts holds Shape objects; close writes them out in
	 * list order, so a list index is a stable reference into the saved entries.
	 */
	protected ArrayList shapes = new ArrayList();
	protected ArrayList images = new ArrayList();
	protected ArrayList fonts = new ArrayList();
  protected HashMap links = new HashMap();
	// Glyphs of embedded fonts: font and character -> index in fonts
	protected HashMap glyphs = new HashMap();
	private String title = "", author = "";
	private String description = "", organization = "";
	private boolean embedFont = false;
	public boolean hasForm = false;
	/**
	 * Each document gets its own random id, which close writes into the info entry.
	 */
	private String docUuid = uuid();
	private static volatile SecureRandom random = null;

	/**
	 * Create a random (unique) uuid.
	 */
	public static String uuid() {
		// The volatile field is read once into a local; the generator is created on the first call
		// and then shared by all later calls.
		SecureRandom r = random;
		if (r == null) {
			random = r = new SecureRandom();
		}
		byte[] buf = new byte[16];
		r.nextBytes(buf);
		// Sets the version nibble of byte 6 to 4 and the top two bits of byte 8 to binary 10, the
		// layout of a random version 4 UUID in RFC 4122.
		buf[6] &= 0x0f;
		buf[6] |= 0x40;
		buf[8] &= 0x3f;
		buf[8] |= 0x80;
		long l1 = 0, l2 = 0;
		// The 16 bytes are packed big-endian into two longs: bytes 0-7 into l1 and bytes 8-15 into
		// l2.
		for (int i = 0; i < 8; i++) {
			l1 = (l1 << 8) | (buf[i] & 0xff);
		}
		for (int i = 8; i < 16; i++) {
			l2 = (l2 << 8) | (buf[i] & 0xff);
		}
		// Produces the 8-4-4-4-12 hex groups: l1's top 32 bits, its bits 16-31, its low 16 bits,
		// l2's top 16 bits and l2's low 48 bits.
		return toHexPart(l1 >> 32, 8) + "-" + toHexPart(l1 >> 16, 4) + "-"
				+ toHexPart(l1, 4) + "-" + toHexPart(l2 >> 48, 4) + "-"
				+ toHexPart(l2, 12);
	}

	/**
	 * Keeps the low len hex digits of part and pads them with zeros: part 0xabc with len 4 gives
	 * mask 0x10000, so 0x10abc prints as "10abc" and becomes "0abc" once the leading 1 is cut.
	 */
	private static String toHexPart(long part, int len) {
		long mask = (1L << (4 * len));
		return Long.toHexString(mask | (part & (mask - 1))).substring(1);
	}
	
	/**
	 * Format version, written as the first int of the info entry.
	 */
	private static final int version = 0x20;
	/**
	 * Makes a second call to close do nothing.
	 */
	private boolean closed = false;
	
	/**
	 * With a zip stream, every entry goes to that one stream under com/hg/jpd/<docId>/ and
	 * putNextEntry errors are thrown as IOException; without one, each entry is buffered in memory in entries
	 * under its name.
	 */
	private OutputStream openEntry(String entry) throws IOException {
		if (zipOut != null){
			try{
				zipOut.putNextEntry(new ZipEntry("com/hg/jpd/"+docId+"/"+entry));
			}catch(Exception ex){
				// Any failure, not only an IOException, is rethrown as an IOException that keeps
				// the original cause; a null message becomes the text "null".
				throw (IOException)new IOException(String.valueOf(ex.getMessage())).initCause(ex);
			}
			return zipOut;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Opening the same name again replaces the earlier buffer in the map.
		entries.put(String.valueOf(entry), out);
		return out;
	}
	
	/**
	 * Zip mode: docId becomes part of every entry path.
	 */
	protected Jpd(ZipOutputStream zipOut, String docId, int type, int flag){
		this.zipOut = zipOut;
		this.docId = docId;
		docType = type;
		docFlags = flag;
	}
	
	/**
	 * In-memory mode: with no zip stream, every entry is buffered in the entries map.
	 */
	public Jpd(int type, int flags){
		docType = type;
		docFlags = flags;
	}
	
	public void setEmbedFont(boolean b){
		embedFont = b;
	}
	
	public boolean isEmbedFont(){
		return embedFont;
	}
	
	public String getAuthor(){
		return author;
	}
	
	public void setAuthor(String str){
		author = str;
	}
	
	public String getOrganization(){
		return organization;
	}
	
	public void setOrganization(String str){
		organization = str;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String str){
		description = str;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String str){
		title = str;
	}
	
	/**
	 * add an entry to the toc panel of the viewer window
	 * 
	 * @param level
	 * @param title
	 * @param page
	 * @param x
	 * @param y
	 */
	public void addHeading(int level, String title, int page, int x, int y){
		headings.add(new Heading(level, title, page, x, y));
	}
	
	public Graphics2D addPage() throws IOException{
		// The count is raised before the entry is opened, so pages are stored as entries "1", "2",
		// … while the writer gets the zero-based index pageCount-1.
		pageCount++;
		OutputStream tmp = openEntry(String.valueOf(pageCount));
		StreamWriter g = new StreamWriter(tmp, pageCount-1, new ArrayList(), this, new ArrayList());
		g.graphics = (Graphics2D)new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		JpdDocument.setRenderingHints(g.graphics);
		// The flag is copied when the page is created, so a later setEmbedFont call does not
		// change pages that were already added.
		g.embedFont = embedFont;
		return g;
	}
	
	/**
	 * Calls print with page index 0, 1, 2, … each time on a fresh page until it returns
	 * NO_SUCH_PAGE, and a PrinterException counts as NO_SUCH_PAGE. The page opened for that last
	 * call is taken back off the count, so a two-page printable makes three addPage calls and
	 * raises pageCount by 2.
	 */
	public void addPage(Printable printable, PageFormat pf) throws IOException{
		int pi = 0;
		while (true){
			Graphics gg = addPage();
			int k;
			try{
				k = printable.print(gg, pf, pi++);
			}catch(PrinterException ex){
				k = Printable.NO_SUCH_PAGE;
			}
			gg.dispose();
			if (k == Printable.NO_SUCH_PAGE) break;
		}
		pageCount--;
	}
	
	public void addPage(Pageable pg) throws IOException{
		int numberOfPages = pg.getNumberOfPages();
		if (numberOfPages != Pageable.UNKNOWN_NUMBER_OF_PAGES){
			for (int i = 0; i < numberOfPages; i++){
				Graphics2D gg = addPage();
				try{
					pg.getPrintable(i).print(gg, pg.getPageFormat(i), i);
				}catch(Exception ex){
					pageCount--;
					break;
				}
			}
		}else{
			// With an unknown count, pages are added until NO_SUCH_PAGE is returned or any
			// exception is thrown, and the last page opened is taken back off the count.
			int i = 0;
			while (true){
				Graphics2D gg = addPage();
				int k;
				try{
					k = pg.getPrintable(i).print(gg, pg.getPageFormat(i), i);
				}catch(Exception ex){
					k = Printable.NO_SUCH_PAGE;
				}
				if (k == Printable.NO_SUCH_PAGE){
					pageCount--;
					break;
				}
				i++;
			}
		}
	}
	
	/**
	 * Writes the info, heading, shape and font entries, then img0, img1, … in that order. Pages
	 * added after a completed close are not reflected in the info entry, since a second call
	 * returns at once.
	 */
	public void close() throws IOException{
		if (closed) return;
		/* info */
		DataOutputStream out = new DataOutputStream(openEntry("info"));
		// The field order here is the info format, so a reader must read the same sequence. title,
		// author, organization and description must be non-null for writeUTF.
		out.writeInt(version);
		out.writeInt(pageCount);
		out.writeInt(docType);
		out.writeInt(docFlags);
		out.writeUTF(title);
		out.writeUTF(author);
		out.writeUTF(organization);
		out.writeUTF(description);
		out.writeLong(System.currentTimeMillis());
		// The image count tells a reader how many img entries follow.
		out.writeInt(images.size());
		out.writeUTF(docUuid);
		out.writeBoolean(hasForm);
		
		/* headings */
		DataOutputStream out2 = new DataOutputStream(openEntry("heading"));
		// Headings carry no count prefix, so a reader reads records until the entry ends.
		for (int i = 0; i < headings.size(); i++){
			Heading h = (Heading)headings.get(i);
			out2.writeInt(h.level);
			out2.writeUTF(h.title);
			out2.writeInt(h.pageIndex);
			out2.writeInt(h.x);
			out2.writeInt(h.y);
		}
		out2.flush();
		
		/* shapes */
		out2 = new DataOutputStream(openEntry("shape"));
		// Each shape record is prefixed with its byte length.
		for (int i = 0; i < shapes.size(); i++){
			byte[] b = (byte[])shapes.get(i);
			out2.writeInt(b.length);
			out2.write(b);
		}
		out2.flush();
		/* fonts */
		out2 = new DataOutputStream(openEntry("font"));
		for (int i = 0; i < fonts.size(); i++){
			// Font shapes are converted to bytes only here, at close time, with the same length
			// prefix as shapes.
			byte[] b = StreamWriter.shapeBytes((Shape)fonts.get(i));
			out2.writeInt(b.length);
			out2.write(b);
		}
		out2.flush();
		/* images */
		for (int i = 0; i < images.size(); i++){
			byte[] b = (byte[])images.get(i);
			out2 = new DataOutputStream(openEntry("img"+i));
			out2.write(b);
			out2.flush();
		}
		closed = true;
	}
	
	/**
	 * Entry name to ByteArrayOutputStream; openEntry fills it only when there is no zip stream.
	 */
	protected HashMap entries = new HashMap();
	
	public void setViewer(JpdViewer v){
		v.setDocument(new JpdDocument(this));
	}
	
	/**
	 * Only acts on graphics handed out by addPage, and is a no-op for any other Graphics, so the
	 * same drawing code can run against screen or printer graphics.
	 */
	public static void addHref(Graphics g, String href, Shape bnds){
		if (g instanceof StreamWriter){
			((StreamWriter)g).addLink(href, bnds);
		}
	}
	
	public static void addToolTip(Graphics g, String href, Shape bnds){
		if (g instanceof StreamWriter){
			((StreamWriter)g).addTooltip(href, bnds);
		}
	}
	
	public static void setAnimate(Graphics g, int type, int duration, int delay, int rand){
		if (g instanceof StreamWriter){
			((StreamWriter)g).setAnimation(type, duration, delay, rand);
		}
	}
}
