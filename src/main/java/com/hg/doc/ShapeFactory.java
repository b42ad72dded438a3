/*
 * Loads images for documents, converts their pixels, and converts between Shape objects and text
 * path commands. loadImageFor is the main entry point. It reads the prefixes of a name ("$" for
 * two-colour output, "?" for library images through loadImage, ":" or "<" for linked elements,
 * "BASE64:" for inline data, anything else as a resource path through readCachedImage), then
 * passes the result through thresholdColors or flattenOnWhite. loadImage sends names starting with
 * "x" to the static imgLibs list, which initImgLibs builds once and resetImgLibs discards. The
 * threshold and edge functions share a grey-level mask step, and parsePathData reads the M L Q C Z
 * text that pathToString writes.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ConnectionCloser;
import com.hg.util.ConnectionManager;
import com.hg.util.Log;
import com.hg.util.Reflect;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;
import com.hg.xdoc.XImgLib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * 图形相关处理(滤镜/图形化文字/图片处理)
 */
public class ShapeFactory {
	
	/**
	 * 图片库
	 */
	private static ArrayList imgLibs = null;
	/**
	 * 是否启用图片缓存(300s有效)
	 */
	public static boolean useImageCache=false;
	/**
	 * Created lazily by readCachedImage, and only while useImageCache is true; keys are resource
	 * paths and values are images wrapped in ConnectionCloser, built with the argument 300000.
	 */
	private static ConnectionManager imageCache=null;
	
	/**
	 * @param name 图片名称
	 * @return 返回指定名称的图片
	 */
	public static BufferedImage loadImage(String name) {
		BufferedImage bi = null;
		// Names starting with "x" take the form "x<lib>_<image>". For example, "xfoo_bar" asks the
		// library named "foo" for "bar". The first library whose name matches wins, and exceptions
		// thrown by a library are swallowed so the loop moves on.
		if (name.startsWith("x")) {
			initImgLibs();
			name=name.substring(1);
			for (int I = 0; I < imgLibs.size(); I++) {
				try {
					XImgLib imgLib = (XImgLib) imgLibs.get(I);
					
					if (name.startsWith(imgLib.getName() + "_")) {
						name = name.substring(imgLib.getName().length() + 1);
						bi = ((XImgLib) imgLibs.get(I)).getImg(name);
						break;
					}
				} catch (Throwable e) {
				}
			}
		} else {
			boolean ImgLibNotExistFlag = false;
			try {
				// Reflection keeps com.hg.img.ImgLib optional: any failure, including the class
				// being absent, leaves bi null.
				bi=(BufferedImage)Reflect.invokeStatic("com.hg.img.ImgLib", "getImg", new Class[]{String.class}, new Object[]{name});
			} catch (Exception e) {
				ImgLibNotExistFlag = true;
			}
			if (ImgLibNotExistFlag) {
				bi=null;
			}
		}
		// A missing image becomes a blank 16x16 transparent image, so this method never returns
		// null.
		if (bi == null) {
			bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
		return bi;
	}
	
	/**
	 * 初始化图片库
	 */
	public static void initImgLibs() {
		// Built only on the first call; later calls reuse the list until resetImgLibs nulls it. A
		// non-empty doc.sxImgLib overrides doc.xImgLib. Each comma-separated class name is created
		// with its no-argument constructor and cast to XImgLib; a class that fails is logged and
		// skipped, so the list can be shorter than the property.
		if (imgLibs == null) {
			imgLibs = new ArrayList();
			String sxImgLibNames;
			if (SysManager.getProperty("doc.sxImgLib", "").length()>0) {
				sxImgLibNames=SysManager.getProperty("doc.sxImgLib", "");
			} else {
				sxImgLibNames=SysManager.getProperty("doc.xImgLib", "");
			}
			if (sxImgLibNames.length() > 0) {
				String[] ImgLibNames = sxImgLibNames
						.split(",");
				for (int I = 0; I < ImgLibNames.length; I++) {
					try {
						imgLibs.add((XImgLib) Class.forName(
								ImgLibNames[I]).newInstance());
					} catch (Throwable e) {
						Log.error("初始化扩展图片库" + ImgLibNames[I]
								+ "失败:" + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Returns null instead of throwing when reading fails. With caching off it reads straight
	 * through; with caching on, a failed lookup counts as a miss.
	 */
	private static BufferedImage readCachedImage(String path) {
		BufferedImage image=null;
		try {
			if (!useImageCache) {
				return readImage(path);
			}
			if (imageCache==null) {
				imageCache=new ConnectionManager(300000L);
			}
			try {
				image = (BufferedImage)imageCache.get(path);
			} catch (Exception e) {
			}
			if (image == null) {
				try {
					image = readImage(path);
					imageCache.put(path, new ConnectionCloser(image));
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
		}
		return image;
	}

	private static BufferedImage readImage(String path) throws Exception {
		// The stream is closed in finally even when ImageIO.read throws; ImageIO.read returns null
		// when no reader recognises the data.
		InputStream in = DocLoader2.openResource(path);
		try {
			return ImageIO.read(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * 加载图片,如果指定的图片不存在则返回null
	 * @param imgName 图片名称(以?开头则加载图片库中的图片,以$开头则按前景色/背景色二值化)
	 * @param foreColor 前景色
	 * @param backGroundColor 背景色
	 * @param transparentWhite 是否将白色替换为透明色
	 * @return 返回加载完毕的BufferedImage
	 */
	public static BufferedImage loadImageFor(XDoc doc, ElementLayout ef,
			String imgName, Color foreColor,
			Color backGroundColor, boolean transparentWhite) {
		// An empty or null name yields null, and missing colours default to black on white.
		if (imgName == null || imgName.length() == 0) {
			return null;
		}
		if (foreColor==null)
			foreColor=Color.BLACK;
		if (backGroundColor==null)
			backGroundColor=Color.WHITE;
		boolean doRender=false;
		// "$" must come before any other prefix; for example "$?logo" renders library image "logo"
		// in the two given colours.
		if (imgName.startsWith("$")) {
			imgName=imgName.substring(1);
			doRender=true;
		}
		BufferedImage bi = null;
		if (imgName.startsWith("?")) {
			// Because loadImage never returns null, a "?" name always returns from this branch, at
			// worst with the blank 16x16 image.
			BufferedImage pi = ShapeFactory.loadImage(imgName.substring(1));
			if (pi != null) {
				if (doRender) {
					return thresholdColors(pi,foreColor,backGroundColor);
				} else {
					return ShapeFactory.flattenOnWhite(pi);
				}
			}
		}
		// 取item链接图片
		if (doc != null && (imgName.startsWith(":") || imgName.startsWith("<"))) {
			// The equality check stops an element from using itself as its own image source.
			DocElement linked = DocLoader2.findElement(doc, imgName);
			if (linked != null && !linked.equals(ef)) {
				bi = ShapeElement.renderImage(linked);
			}
		}
		if (imgName.startsWith("BASE64:")) {
			bi = decodeBase64Image(imgName);
		}
		// Falls back to a resource path only when nothing has resolved yet. Names containing "{%"
		// or starting with ":" are never read as paths, and only images loaded by path get white
		// made transparent.
		if (bi==null && imgName.length()>0 && imgName.indexOf("{%")<0 && !imgName.startsWith(":")) {
			try {
				bi=readCachedImage(imgName);
				if (bi!=null && transparentWhite) {
					bi=replaceColorWithTransparent(bi,Color.WHITE);
				}
			} catch(Exception e) {
			}
		}
		if (bi != null) {
			if (doRender) {
				bi=thresholdColors(bi,foreColor,backGroundColor);
			} else {
				bi= ShapeFactory.flattenOnWhite(bi);
			}
		}
		return bi;
	}
	
	/**
	 * Images of a type other than INT_RGB or INT_ARGB are painted onto an opaque white INT_RGB
	 * canvas, so their transparency becomes white. INT_RGB and INT_ARGB images are returned as the
	 * same object.
	 */
	private static BufferedImage flattenOnWhite(BufferedImage inImage) {
		if (inImage != null && inImage.getType() != BufferedImage.TYPE_INT_RGB
				&& inImage.getType() != BufferedImage.TYPE_INT_ARGB) {
			BufferedImage imgN = new BufferedImage(inImage.getWidth(), inImage
					.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = imgN.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, inImage.getWidth(), inImage.getHeight());
			g.drawImage(inImage, 0, 0, null);
			inImage = imgN;
		}
		return inImage;
	}
	
	/**
	 * 计算选定的两色通过渐验法转换图片
	 * @param pi
	 * @param foreColor
	 * @param backGroundColor
	 * @return
	 */
	public static BufferedImage thresholdColors(BufferedImage pi,
			Color foreColor, Color backGroundColor) {
		// Always builds a new INT_RGB image of the same size; the input is left untouched.
		int wi=pi.getWidth();
		int he=pi.getHeight();
		BufferedImage an=new BufferedImage(wi,he,BufferedImage.TYPE_INT_RGB);
		int i,j;
		int rgb1;
		int r,g,b;
		int gver;
		for (i=0;i<wi;i++) {
			for (j=0;j<he;j++) {
				rgb1=pi.getRGB(i,j);
				r=rgb1>>16&255; g=rgb1>>8&255; b=rgb1&255;
				// The weights 77+151+28 sum to 256, so shifting right by 8 gives a grey level from
				// 0 to 255. For example, red (255,0,0) gives 19635>>8 = 76, below 128, so it
				// becomes foreColor. Alpha is ignored.
				gver=(r*77+g*151+b*28)>>8;
				if (gver<128) {
					an.setRGB(i,j,foreColor.getRGB());
				} else {
					an.setRGB(i,j,backGroundColor.getRGB());
				}
			}
		}
		return an;
	}
	
	/**
	 * @return 返回可用的图像名称列表
	 */
	public static String[] listImgNames() {
		String[] s=null;
		try {
			// Any reflection failure gives an empty array.
			s = (String[]) Class.forName(
					"com.hg.img.ImgLib").getDeclaredMethod(
					"getImgs", new Class[] {}).invoke(null, new Object[] {});
		} catch (Throwable e) {
			s = new String[0];
		}
		return s;
	}
	
	/**
	 * @return 返回加载完毕的图片库
	 */
	public static ArrayList getImgLibs() {
		// Returns the shared list itself, so changes made by a caller affect later loadImage
		// lookups.
		initImgLibs();
		return imgLibs;
	}
	
	/**
	 * 添加滤镜
	 * @param image
	 * @param filtername
	 * @param vals
	 * @return 返回处理后的图片
	 */
	public static BufferedImage applyFilter(BufferedImage image, String filtername, String vals) {
		// Everything, including how vals is parsed, is handled by FilterRegistry.
		return FilterRegistry.applyFilter(image, filtername, vals);
	}
	
	/**
	 * 将BufferedImage中oldColor的颜色全部替换为newColor
	 * @param bim 
	 * @param oldColor 要替换的颜色(只替换完全相同的颜色,JPG等图片中可能找不到)
	 * @param newColor
	 * @return 返回处理后的图片
	 */
	public static BufferedImage replaceColor(BufferedImage bim, Color oldColor, Color newColor) {
		BufferedImage imgN;
		// An INT_ARGB input is changed in place and returned; other types are copied into a new
		// ARGB image first. The match is on the exact 32-bit ARGB value, so a white pixel with
		// alpha 254 does not match Color.WHITE (0xFFFFFFFF).
		if (bim.getType()==BufferedImage.TYPE_INT_ARGB) {
			imgN=bim;
		} else {
			imgN=new BufferedImage(bim.getWidth(),bim.getHeight(),BufferedImage.TYPE_INT_ARGB);
			imgN.getGraphics().drawImage(bim,0,0,null);
		}
		for (int x=0; x<imgN.getWidth(); x++) {
			for (int y=0; y<imgN.getHeight(); y++) {
				if (imgN.getRGB(x, y)==oldColor.getRGB()) {
					imgN.setRGB(x, y, newColor.getRGB());
				}
			}
		}
		return imgN;
	}
	
	/**
	 * 将BufferedImage中的指定颜色替换成透明色(image将转换成ARGB类型图片)
	 * @param image 图像
	 * @param colorForReplace 要替换的颜色,如白底的通常为Color.WHITE
	 * @return 返回处理后的图片
	 */
	public static BufferedImage replaceColorWithTransparent(BufferedImage image, Color colorForReplace) {
		// The replacement is white with alpha 0.
		return replaceColor(
				image,
				colorForReplace,
				new Color(255,255,255,0));
	}
	
	/**
	 * A mask pixel of 1 (dark) becomes an edge when it lies on the image border or has a 0 among
	 * its eight neighbours.
	 */
	private static byte[][] edgeMask(BufferedImage inputImage, int threshold) {
		int wi=inputImage.getWidth();
		int he=inputImage.getHeight();
		byte[][] tempMat=toBinaryMask(inputImage, threshold);
		
		// findedge
		byte[][] outputMat=new byte[wi][he];
		int x,y;
		for (x=0;x<wi;x++) {
			for (y=0;y<he;y++) {
				if (tempMat[x][y]==1) {
					// The border tests come first and || short-circuits, so the neighbour lookups
					// never index outside the array.
					if (x==0 || x==wi-1 || y==0 || y==he-1
						 || (
							tempMat[x-1][y-1]==0
							 || tempMat[x-1][y-1]==0
							 || tempMat[x  ][y-1]==0
							 || tempMat[x+1][y-1]==0
							 || tempMat[x-1][y  ]==0
							 || tempMat[x+1][y  ]==0
							 || tempMat[x-1][y+1]==0
							 || tempMat[x  ][y+1]==0
							 || tempMat[x+1][y+1]==0)) {
						outputMat[x][y]=1;
					} else {
						outputMat[x][y]=0;
					}
				} else {
					outputMat[x][y]=0;
				}
			}
		}
		return outputMat;
	}
	
	private static byte[][] toBinaryMask(BufferedImage inputImage, int threshold) {
		int wi=inputImage.getWidth();
		int he=inputImage.getHeight();
		byte[][] tempMat=new byte[wi][he];
		int x,y;
		int rgb1;
		int r,g,b;
		int gver;
		for (x=0;x<wi;x++) {
			for (y=0;y<he;y++) {
				rgb1=inputImage.getRGB(x,y);
				r=rgb1>>16&255; g=rgb1>>8&255; b=rgb1&255;
				gver=(r*77+g*151+b*28)>>8;
				// A grey level equal to the threshold counts as dark. With threshold 128, grey 128
				// gives 1 and grey 129 gives 0. Arrays are indexed [x][y].
				if (gver>threshold) {
					tempMat[x][y]=0;
				} else {
					tempMat[x][y]=1;
				}
			}
		}
		return tempMat;
	}
	
	/**
	 * wi and he must match the mask's dimensions; a 1 is painted with fore and a 0 with back.
	 */
	private static BufferedImage maskToImage(byte[][] outputMat, int wi, int he, Color fore, Color back) {
		BufferedImage outputImage=new BufferedImage(wi,he,BufferedImage.TYPE_INT_RGB);
		int x,y;
		for (x=0;x<wi;x++) {
			for (y=0;y<he;y++) {
				if (outputMat[x][y]==1) {
					outputImage.setRGB(x,y,fore.getRGB());
				} else {
					outputImage.setRGB(x,y,back.getRGB());
				}
			}
		}
		return outputImage;
	}
	
	/**
	 * 提取像素边图像
	 * @param inputImage
	 * @param threshold --输出值小于此值为边
	 * @param fore --边颜色
	 * @param back --非边颜色
	 * @return 返回处理后的图片
	 */
	public static BufferedImage edgeImage(BufferedImage inputImage, int threshold, Color fore, Color back) {
		// Pixels at or below threshold form the shapes whose outlines are drawn in fore; every
		// other pixel gets back.
		int wi=inputImage.getWidth();
		int he=inputImage.getHeight();
		return maskToImage(edgeMask(inputImage,threshold),wi,he,fore,back);
	}
	
	/**
	 * 按指定的临界值提取图片(Mask图像,输出图片宽高为原图宽高)
	 * @param inputImage
	 * @param threshold
	 * @param fore
	 * @param back
	 * @return 返回处理后的图片
	 */
	public static BufferedImage thresholdImage(BufferedImage inputImage, int threshold, Color fore, Color back) {
		int wi=inputImage.getWidth();
		int he=inputImage.getHeight();
		return maskToImage(toBinaryMask(inputImage,threshold),wi,he,fore,back);
	}
	
	/**
	 * 将SVG路径文本转换为Shape
	 * @param data
	 * @return
	 */
	public static Shape parsePathData(String data) {
		// Lowercasing makes "M" and "m" alike, and every coordinate is read as absolute. Numbers
		// collect until the next command letter, which flushes the previous command. For example,
		// "M 0 0 L 10 0 20 10 Z" gives moveTo(0,0), lineTo(10,0), lineTo(20,10) and closePath. The
		// first flush runs with pathHead ' ', which matches no command, so numbers before the
		// first letter are dropped.
		int i=0;
		GeneralPath path=new GeneralPath();
		StringBuffer buffer=new StringBuffer();
		data=data.toLowerCase();
		ArrayList lastPars=new ArrayList();
		char pathHead=' ';
		while (i<data.length()) {
			char c=data.charAt(i);
			if (c=='m' || c=='l' || c=='q' || c=='c' || c=='z') {
				if (buffer.length()>0) {
					lastPars.add(new Double(ValueConverter.toDoubleOrZero(buffer.toString())));
				}
				buffer.setLength(0);
				flushPathCommand(path,pathHead,lastPars);
				pathHead=c;
			} else if (Character.isSpaceChar(c) || c=='\n' || c==',') {
				if (buffer.length()>0) {
					lastPars.add(new Double(ValueConverter.toDoubleOrZero(buffer.toString())));
				}
				buffer.setLength(0);
			} else {
				buffer.append(c);
			}
			i++;
		}
		if (buffer.length()>0) {
			lastPars.add(new Double(ValueConverter.toDoubleOrZero(buffer.toString())));
		}
		// The last command has no letter after it, so it must be flushed here.
		flushPathCommand(path,pathHead,lastPars);
		return path;
	}
	
	private static void flushPathCommand(GeneralPath path, char pathHead, ArrayList lastPars) {
		if (pathHead=='m') {
			int i=0;
			// Extra coordinate pairs repeat the command, and a trailing incomplete group is
			// discarded; q and c below work the same way with groups of 4 and 6.
			while (i+1<lastPars.size()) {
				path.moveTo(((Double)lastPars.get(i)).floatValue(),((Double)lastPars.get(i+1)).floatValue());
				i=i+2;
			}
		} else if (pathHead=='l') {
			int i=0;
			while (i+1<lastPars.size()) {
				path.lineTo(((Double)lastPars.get(i)).floatValue(),((Double)lastPars.get(i+1)).floatValue());
				i=i+2;
			}
		} else if (pathHead=='q') {
			int i=0;
			while (i+3<lastPars.size()) {
				path.quadTo(
						((Double)lastPars.get(i)).floatValue(),((Double)lastPars.get(i+1)).floatValue(),
						((Double)lastPars.get(i+2)).floatValue(),((Double)lastPars.get(i+3)).floatValue());
				i=i+4;
			}
		} else if (pathHead=='c') {
			int i=0;
			while (i+5<lastPars.size()) {
				path.curveTo(
						((Double)lastPars.get(i)).floatValue(),((Double)lastPars.get(i+1)).floatValue(),
						((Double)lastPars.get(i+2)).floatValue(),((Double)lastPars.get(i+3)).floatValue(),
						((Double)lastPars.get(i+4)).floatValue(),((Double)lastPars.get(i+5)).floatValue());
				i=i+6;
			}
		}  else if (pathHead=='z') {
			// Any numbers given after z are ignored.
			path.closePath();
		}
		// Cleared so the next command starts with no parameters.
		lastPars.clear();
	}
	
	/**
	 * 将Shape转换为SVG路径文本(M L Q C Z语法)
	 * @param shape
	 * @return 
	 */
	public static String pathToString(Shape shape) {
		StringBuffer buffer=new StringBuffer();
		// Uppercase letters and default double formatting, e.g. "M 0.0 0.0 L 10.0 0.0 Z".
		// parsePathData lowercases its input, so it can read this text back; the winding rule is
		// not written.
		PathIterator pi = shape.getPathIterator(null);
		double coords[] = new double[6];
		while (!pi.isDone()) {
			if (buffer.length()>0) {
				buffer.append(" ");
			}
			switch (pi.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				buffer.append("M "+coords[0]+" "+coords[1]);
				break;
			case PathIterator.SEG_LINETO:
				buffer.append("L "+coords[0]+" "+coords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				buffer.append("Q "+coords[0]+" "+coords[1]+" "+coords[2]+" "+coords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				buffer.append("C "+coords[0]+" "+coords[1]+" "+coords[2]+" "+coords[3]+" "+coords[4]+" "+coords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				buffer.append("Z");
				break;
			}
			pi.next();
		}
		return buffer.toString();
	}
	
	/**
	 * 将Shape转换为仅M L C Z四种数据的整数SVG路径文本
	 * @param shape
	 * @return 返回SVG路径文本
	 */
	public static String pathToIntString(Shape shape) {
		StringBuffer buffer=new StringBuffer();
		PathIterator pi = shape.getPathIterator(null);
		double coords[] = new double[6];
		// The current point is tracked because converting a quadratic to a cubic needs the
		// segment's start point.
		double curX=0, curY=0, startX=0, startY=0;
		while (!pi.isDone()) {
			if (buffer.length()>0) {
				buffer.append(" ");
			}
			switch (pi.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				buffer.append("M "+(int)coords[0]+" "+(int)coords[1]);
				curX=coords[0]; curY=coords[1]; startX=curX; startY=curY;
				break;
			case PathIterator.SEG_LINETO:
				buffer.append("L "+(int)coords[0]+" "+(int)coords[1]);
				curX=coords[0]; curY=coords[1];
				break;
			case PathIterator.SEG_QUADTO:
				// A quadratic with start P0, control Q and end P2 becomes a cubic with controls
				// P0+2/3(Q−P0) and P2+2/3(Q−P2). For example, P0=(0,0), Q=(30,30), P2=(60,0) gives
				// "C 20 20 40 20 60 0". The int casts truncate toward zero rather than round.
				double c1x=curX+2.0/3.0*(coords[0]-curX), c1y=curY+2.0/3.0*(coords[1]-curY);
				double c2x=coords[2]+2.0/3.0*(coords[0]-coords[2]), c2y=coords[3]+2.0/3.0*(coords[1]-coords[3]);
				buffer.append("C "+(int)c1x+" "+(int)c1y+" "+(int)c2x+" "+(int)c2y+" "+(int)coords[2]+" "+(int)coords[3]);
				curX=coords[2]; curY=coords[3];
				break;
			case PathIterator.SEG_CUBICTO:
				buffer.append("C "+(int)coords[0]+" "+(int)coords[1]+" "+(int)coords[2]+" "+(int)coords[3]+" "+(int)coords[4]+" "+(int)coords[5]);
				curX=coords[4]; curY=coords[5];
				break;
			case PathIterator.SEG_CLOSE:
				buffer.append("Z");
				// After a close, the current point returns to the start of the subpath, matching
				// how PathIterator continues.
				curX=startX; curY=startY;
				break;
			}
			pi.next();
		}
		return buffer.toString();
	}
	
	/**
	 * 展开指定字符集的字符,将字体路径输出
	 * @param fontname
	 * @param charSet
	 */
	public static void dumpGlyphOutlines(String fontname, String charSet) {
		// Prints one line of path text to standard output for each character, using outlines at
		// size 1000; any exception ends the dump silently.
		BufferedImage bi=new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);
		try {
			Graphics2D g=(Graphics2D)bi.getGraphics();
			FontRenderContext frc = g.getFontRenderContext();
			for (int i=0; i<charSet.length(); i++) {
				Font f=FontLoader.getFont(fontname,Font.PLAIN,1000.0f);
				GlyphVector gv=f.createGlyphVector(frc, charSet.substring(i,i+1));
				System.out.println(pathToString(gv.getOutline()));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 将图像数据通过Base64编码成文本
	 * @param image 图像
	 * @return 返回已编码的字符串
	 */
	public static String encodeToBase64(Image image) {
		ByteArrayOutputStream bas=new ByteArrayOutputStream();
		RenderedImage rendImage;
		// An Image that is not a RenderedImage is drawn into a new ARGB buffer before writing. If
		// the write fails, the result is "BASE64:" plus the encoding of whatever bytes were
		// written, possibly none.
		if (image instanceof RenderedImage) {
			rendImage = (RenderedImage)image;
		} else {
			rendImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			((BufferedImage)rendImage).getGraphics().drawImage(image,0,0,null);
		}
		try {
			ImageIO.write(rendImage, "png", bas);
		} catch (Exception e)
		{
		}
		return "BASE64:"+Base64Codec.encodeBase64(bas.toByteArray());
	}
	
	/**
	 * 启用高质量显示
	 * @param g
	 */
	public static void enableHighQualityRendering(Graphics2D g) {
		// The hints stay on the given context and affect everything drawn with it afterwards.
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}
	
	/**
	 * 加载Base64编码的图片信息
	 * @param imagestring
	 * @return 返回图片
	 */
	public static BufferedImage decodeBase64Image(String imagestring) {
		try {
			// substring(7) skips the 7-character "BASE64:" prefix written by encodeToBase64. Any
			// exception yields a blank 20x20 ARGB image.
			return ImageIO.read(new ByteArrayInputStream(
					Base64Codec.decodeBase64(imagestring.substring(7))));
		} catch (Exception e) {
			return new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		}
	}
	
	/**
	 * 将指定路径的图片对象编码成Base64文本,如果错误或图片文件不存在,则原样返回路径
	 * @param filename 图片文件路径
	 * @return 返回已编码的Base64字符串
	 */
	public static String imageFileToBase64(String filename) {
        try {
        	// Only files on the local filesystem are read. For a missing file or any error, the
        	// input is returned unchanged, so a caller can pass text that is already encoded.
        	if (new File(filename).exists()) {
        	    return ShapeFactory.encodeToBase64(ImageIO.read(new File(filename)));
        	} else {
        		return filename;
        	}
        } catch (Throwable e) {
    		return filename;
        }
	}
	
	/**
	 * 刷新图片库
	 */
	public static void resetImgLibs() {
		// The next loadImage or getImgLibs call rebuilds the list from the current properties.
		imgLibs=null;
	}
	
}
