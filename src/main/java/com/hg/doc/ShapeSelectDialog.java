/*
 * Modal picker that returns a shape description string for one of two modes, reusing one shared
 * dialog across calls. pick builds the dialog on first use, rebuilds its content for the requested
 * mode, clears the previous result and blocks in setVisible until confirm or the draw button hides
 * it. Mode 0 lists plain shapes read from the "shape" resource plus any shapes from configured
 * XShapeLib classes, and returns the chosen path as text. Mode 1 lists named shapes from the
 * "dshape" resource and returns the name combined with a stretch or flip choice. Both lists draw
 * their entries through render.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.swing.ChoiceBox;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.util.Log;
import com.hg.util.SysManager;
import com.hg.xdoc.XShapeLib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * 图形选择器。
 * 管理标准图形,并支持扩展图形库。
 */
public class ShapeSelectDialog extends BaseDialog implements ShapeRenderer{
	/**
	 * Shared across all pick calls; it is created on first use and never replaced.
	 */
	public static ShapeSelectDialog instance;
	private int mode;
	private JButton drawButton;
	/**
	 * Set by confirm or the draw button and read by pick after the modal dialog closes; it stays
	 * null when neither sets it.
	 */
	String result;
	/**
	 * Names from the dshape resource, index-aligned with the entries of dshapeList.
	 */
	private ArrayList shapeNames;
	private ChoiceBox modeCombo;
	private ShapeList shapeList,dshapeList;
	
	public static String pickDefault(){
		return pick(0);
	}
	/**
	 * 选择图形。
	 * @return 选中的图形,未选择时为null。
	 */
	public static String pick(int mode){
		if(instance == null){
			instance = new ShapeSelectDialog();
		}
		instance.setMode(mode);
		// Drawing a custom path is offered only in mode 0.
		instance.drawButton.setVisible(mode == 0);
		instance.result = null;
		// Because the dialog is modal, this call blocks until the dialog is hidden, so the result
		// read next is the one chosen in this session.
		instance.setVisible(true);
		return instance.result;
	}
	
	private void setMode(int mode){
		this.mode = mode;
		// Content is rebuilt on every call so the mode combo box appears only in mode 1 and the
		// list shown matches the mode.
		getContentPane().removeAll();
		if(this.mode == 1){
			getContentPane().add(modeCombo,"North");
		}
		getContentPane().add(new JScrollPane((this.mode == 0)?instance.shapeList:instance.dshapeList),"Center");
		getContentPane().add(createButtonPanel(),"South");
	}
	
	protected ArrayList createButtons(){
		drawButton = new JButton("绘制",Resource.getIcon("edit"));
		drawButton.addActionListener(new ReferencedActionListener(this){
			public void actionPerformed(ActionEvent e) {
				FileChooser fc = new FileChooser();
				fc.editPath("");
				// A confirmed edit in the FileChooser makes its path the result and hides the
				// dialog without going through confirm.
				if(fc.confirmed){
					result = fc.getPath();
					ShapeSelectDialog.instance.setVisible(false);
				}
			}
		});
		ArrayList bs = super.createButtons();
		// The draw button is placed first, ahead of the base dialog's buttons.
		bs.add(0,drawButton);
		return bs;
	}
	
	public ShapeSelectDialog(){
		loadShapes();
		setModal(true);
	}
	
	/**
	 * 初始化图形列表。
	 */
	public void loadShapes(){
		setTitle("图形选择");
		ArrayList list = new ArrayList();
		try{
			// Each line of the shape resource is parsed as path data. Any failure while opening or
			// reading ends loading, keeping the shapes parsed so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(XDoc.class.getResource("shape").openStream()));
			String line = null;
			while((line=reader.readLine())!=null){
				list.add(ShapeFactory.parsePathData(line));
			}
			reader.close();
		}catch(Throwable e){}
		// 加载扩展图形库
		String dfXdocshapeLib = SysManager.getProperty("doc.sxShapeLib","");
		if(dfXdocshapeLib.length() == 0){
			dfXdocshapeLib = SysManager.getProperty("doc.xShapeLib","");
		}
		if(dfXdocshapeLib.length() > 0){
			String[] xShapeLibs = dfXdocshapeLib.split(",");
			for(int i=0;i<xShapeLibs.length;i++){
				try{
					// Each library contributes both ready shapes and path strings. A library that
					// fails is logged and skipped without affecting the others.
					XShapeLib shapes = (XShapeLib)Class.forName(xShapeLibs[i]).newInstance();
					Shape[] s = shapes.getShapes();
					if(s != null){
						for(int k=0;k<s.length;k++){
							list.add(s[k]);
						}
					}
					String[] ss = shapes.getStrShapes();
					if(ss != null){
						for(int k=0;k<ss.length;k++){
							list.add(ShapeFactory.parsePathData(ss[k]));
						}
					}
				}catch(Throwable e){
					Log.error("初始化扩展图片库"+xShapeLibs[i]+"失败:"+e.getMessage());
				}
			}
		}
		// s/h拉伸模式
		modeCombo = new ChoiceBox();
		modeCombo.addItem("垂直挤压");
		modeCombo.addItem("水平挤压");
		modeCombo.addItem("垂直翻转");
		modeCombo.addItem("水平翻转");
		shapeList = new ShapeList(this);
		shapeList.setListData(list.toArray());
		shapeList.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				// A double-click confirms the selection in either list.
				if(e.getClickCount() == 2){
					confirm();
				}
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
		});
		list = new ArrayList();
		shapeNames = new ArrayList();
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(XDoc.class.getResource("dshape").openStream()));
			String line = null;
			while((line=reader.readLine())!=null){
				// dshape lines hold a name and path data separated by a comma. The name goes to
				// shapeNames and the parsed path goes to the list at the same index.
				String[] c = line.split(",");
				shapeNames.add(c[0]);
				list.add(ShapeFactory.parsePathData(c[1]));
			}
			reader.close();
		}catch(Throwable e){
		}
		dshapeList = new ShapeList(this);
		dshapeList.setListData(list.toArray());
		dshapeList.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2){
					confirm();
				}
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
		});
		setSize(520,400);
		centerOnScreen();
	}
	
	public void confirm(){
		if(mode == 0){
			result = ShapeFactory.pathToString((Shape)shapeList.getSelectedValue());
		}else{
			if(dshapeList.getSelectedIndex() >= 0){
				result = shapeNames.get(dshapeList.getSelectedIndex()).toString();
			}else{
				result = "";
			}
			// Combo index 0 leaves the name as is, and index 1 appends ",h". Indexes 2 and 3
			// replace the whole result with a flip keyword. For example, name "arrow" with index 1
			// gives "arrow,h".
			if(modeCombo.getSelectedIndex() == 1){
				result += ",h";
			}else if(modeCombo.getSelectedIndex() == 2){
				result = "invertY"; // 垂直翻转
			}else if(modeCombo.getSelectedIndex() == 3){
				result = "invertX"; // 水平翻转
			}
		}
		super.confirm();
	}
	
	public BufferedImage render(Object o) {
		BufferedImage thumb = new BufferedImage(50,50,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D)thumb.getGraphics();
		g2.setColor(java.awt.Color.white);
		g2.fillRect(0,0,50,50);
		g2.setColor(java.awt.Color.BLACK);
		Shape shape = (Shape)o;
		Rectangle2D r0 = shape.getBounds2D();
		AffineTransform t = new AffineTransform();
		// The shape is scaled so its bounds become 48 by 48, then moved so its top-left corner
		// sits at the origin of the 50 by 50 thumbnail; a 10 by 20 shape is scaled by 4.8 and 2.4.
		t.scale(48D / r0.getWidth(),48D / r0.getHeight());
		shape = t.createTransformedShape(shape);
		r0 = shape.getBounds2D();
		AffineTransform translate = new AffineTransform();
		translate.translate(-r0.getX(),-r0.getY());
		g2.draw(translate.createTransformedShape(shape));
		g2.dispose();
		return thumb;
	}
}
