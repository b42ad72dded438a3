/*
 * Records drawing operations instead of performing them. Each setter or draw method appends a
 * ColorUtil command that carries one of the codes listed on the commands field and keeps its
 * arguments in an Object array. replay later applies the whole list to a Graphics2D in insertion
 * order. The position of a font, color, paint or stroke setter in the list therefore decides which
 * later commands are replayed after it.
 */
package com.hg.docviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Canvas {
	// command codes: 0 font, 1 color, 2 paint, 3 stroke, 4 string, 5 draw shape, 6 fill shape, 7 image
	protected ArrayList commands = new ArrayList();
	public JpdViewer viewer;
	
	/**
	 * Each element is cast to ColorUtil, which holds for every command this class adds; an empty
	 * list leaves g untouched.
	 */
	protected void replay(Graphics2D g){
		for (int i = 0; i < commands.size(); i++){
			((ColorUtil)commands.get(i)).apply(g);
		}
	}
	
	public void clear(){
		commands.clear();
	}
	
	public void setFont(String name, String style, int size){
		int i = Font.PLAIN;
		// The style letters may appear anywhere and in any order: "ib" gives PLAIN + ITALIC + BOLD
		// = 0 + 2 + 1 = 3, while a style with neither letter stays PLAIN; style must not be null.
		if (style.indexOf("i")>=0) i += Font.ITALIC;
		if (style.indexOf("b")>=0) i += Font.BOLD;
		commands.add(new ColorUtil(0, 
				new Object[]{new Font(name, i, size)}));
	}
	
	public void setFont(Font font){
		commands.add(new ColorUtil(0, new Object[]{font}));
	}
	
	public void setColor(String style){
		commands.add(new ColorUtil(1,
				new Object[]{ColorUtil.parseColor(style, Color.BLACK)}));
	}
	
	public void setColor(Color c){
		commands.add(new ColorUtil(1, new Object[]{c}));
	}
	
	/**
	 * Three forms are accepted: a string starting with "#" is parsed into a color, one starting
	 * with ":" describes a gradient, and any other string is stored unparsed as the command
	 * argument.
	 */
	public void setPaint(String style){
		if (style.startsWith("#")){
			commands.add(new ColorUtil(2,
					new Object[]{ColorUtil.parseColor(style, Color.BLACK)}));
		}else if (style.startsWith(":")){
			// Fields after the colon are x1,y1,color1,x2,y2 with an optional color2 and cyclic
			// flag; ":0,0,c,100,0" yields a gradient from (0,0) to (100,0) whose second color is
			// WHITE and which is cyclic.
			String[] st = style.substring(1).split(",");
			// Fewer than five fields or a non-numeric coordinate throws inside this try, and the
			// empty catch means no paint command is added at all.
			try{
				int x1 = Integer.parseInt(st[0]);
				int y1 = Integer.parseInt(st[1]);
				Color c1 = ColorUtil.parseColor(st[2], Color.BLACK);
				int x2 = Integer.parseInt(st[3]);
				int y2 = Integer.parseInt(st[4]);
				Color c2 = Color.WHITE;
				if (st.length > 5) c2 = ColorUtil.parseColor(st[5], Color.WHITE);
				boolean b = true;
				// Boolean.valueOf is true only for "true" in any letter case, so any other text
				// makes the gradient acyclic.
				if (st.length > 6) b = Boolean.valueOf(st[6]).booleanValue();
				commands.add(new ColorUtil(2,
						new Object[]{new GradientPaint(x1, y1, c1, x2, y2, c2, b)}));
			}catch(Exception e){}
		}else{
			commands.add(new ColorUtil(2, new Object[]{style}));
		}
	}
	
	public void setPaint(Paint p){
		commands.add(new ColorUtil(2, new Object[]{p}));
	}
	
	public void setStroke(int width){
		commands.add(new ColorUtil(3, 
				new Object[]{new BasicStroke(width)}));
	}
	
	public void setStroke(int width, String dash){
		// A dash length below 1 is raised to 1 and one that cannot be parsed becomes 0, so
		// "4,x,0.5" gives {4, 0, 1}.
		String[] arr = dash.split(",");
		float[] dr = new float[arr.length];
		for (int i = 0; i < arr.length; i++){
			try{
				dr[i] = (float)Double.parseDouble(arr[i]);
				if (dr[i] < 1) dr[i] = 1;
			}catch(Exception ex){
				dr[i] = 0;
			}
		}
		BasicStroke bs;
		// BasicStroke rejects a dash array whose lengths are all zero, as from "a,b", so that case
		// falls back to a solid stroke with the same width, butt caps, miter joins and miter limit
		// 20.
		try{
			bs = new BasicStroke(width, 
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dr, 1);
		}catch(Exception ex){
			bs = new BasicStroke(width, 
					BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
		}
		commands.add(new ColorUtil(3, new Object[]{bs}));
	}
	
	public void setStroke(Stroke s){
		commands.add(new ColorUtil(3, new Object[]{s}));
	}
	
	public void drawString(String str, int x, int y){
		commands.add(new ColorUtil(4, 
				new Object[]{str, new Integer(x), new Integer(y)}));
	}
	
	public void drawLine(int x1, int y1, int x2, int y2){
		commands.add(new ColorUtil(5, 
				new Object[]{new Line2D.Double(x1, y1, x2, y2)}));
	}
	
	public void drawRect(int x, int y, int width, int height){
		commands.add(new ColorUtil(5, 
				new Object[]{new Rectangle2D.Double(x, y, width, height)}));
	}
	
	public void drawRoundRect(int x, int y, int width, int height, int radius){
		drawRoundRect(x, y, width, height, radius, radius);
	}
	
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight){
		commands.add(new ColorUtil(5, 
				new Object[]{new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight)}));
	}
	
	public void drawEllipse(int x, int y, int width, int height){
		commands.add(new ColorUtil(5, 
				new Object[]{new Ellipse2D.Double(x, y, width, height)}));
	}
	
	public void fillRect(int x, int y, int width, int height){
		commands.add(new ColorUtil(6, 
				new Object[]{new Rectangle2D.Double(x, y, width, height)}));
	}
	
	public void fillRoundRect(int x, int y, int width, int height, int radius){
		fillRoundRect(x, y, width, height, radius, radius);
	}
	
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight){
		commands.add(new ColorUtil(6, 
				new Object[]{new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight)}));
	}
	
	public void fillEllipse(int x, int y, int width, int height){
		commands.add(new ColorUtil(6, 
				new Object[]{new Ellipse2D.Double(x, y, width, height)}));
	}
	
	/**
	 * The shape is built by ColorUtil.createShape when the command is recorded, not during replay.
	 */
	public void drawShape(String shape, int x, int y, int width, int height){
		commands.add(new ColorUtil(5, 
				new Object[]{ColorUtil.createShape(shape, x, y, width, height)}));
	}
	
	public void drawShape(Shape shape, int x, int y, int width, int height){
		commands.add(new ColorUtil(5, 
				new Object[]{ColorUtil.createShape(shape, x, y, width, height)}));
	}
	
	public void fillShape(String shape, int x, int y, int width, int height){
		commands.add(new ColorUtil(6, 
				new Object[]{ColorUtil.createShape(shape, x, y, width, height)}));
	}
	
	public void fillShape(Shape shape, int x, int y, int width, int height){
		commands.add(new ColorUtil(6, 
				new Object[]{ColorUtil.createShape(shape, x, y, width, height)}));
	}
	
	public void drawImage(String url, int x, int y, int width, int height){
		commands.add(new ColorUtil(7, 
				new Object[]{url, new Integer(x), new Integer(y), 
						new Integer(width), new Integer(height)}));
	}

	public void drawImage(BufferedImage img, int x, int y, int width, int height){
		commands.add(new ColorUtil(7,
				new Object[]{img, new Integer(x), new Integer(y), 
						new Integer(width), new Integer(height)}));
	}
	
	/**
	 * Width and height of -1 mark that no size was given, whereas the BufferedImage overload
	 * records the image's own size.
	 */
	public void drawImage(String url, int x, int y){
		commands.add(new ColorUtil(7, 
				new Object[]{url, new Integer(x), new Integer(y), 
						new Integer(-1), new Integer(-1)}));
	}
	
	/**
	 * img must be non-null because its width and height are read now, at recording time.
	 */
	public void drawImage(BufferedImage img, int x, int y){
		commands.add(new ColorUtil(7, 
				new Object[]{img, new Integer(x), new Integer(y),
						new Integer(img.getWidth()), new Integer(img.getHeight())}));
	}
}
