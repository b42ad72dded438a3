/*
 * Renders the frames of a transition from fromImage to toImage. The constructor fixes the images,
 * the step count and the effect, choosing one at random for RANDOM. Each render(step) call paints
 * a new ARGB frame the size of toImage, and the last step is always a plain copy of toImage. Push
 * types above RESERVED scale both images into bands that shift with the step; every other type
 * draws fromImage, then draws toImage over it with rising alpha, clipped to a growing wipe, stripe
 * or sector shape and offset for slides and diagonals.
 */
package com.hg.docviewer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * 根据 fromImage、 toImage 生成切换效果
 */
public class ImageTransition
{
  /**
   * render has no branch for NO_TRANSITION, so it draws toImage over fromImage at the step's
   * alpha, with no clip and no offset.
   */
  public static final int NO_TRANSITION = -2;	// 无效果（直接切换）
  public static final int RANDOM = -1;	// 随机效果
  public static final int WIPE_LEFT_TO_RIGHT = 0;	// 普通过渡效果
  public static final int WIPE_RIGHT_TO_LEFT = 1;
  public static final int WIPE_TOP_TO_BOTTOM = 2;
  public static final int WIPE_BOTTOM_TO_TOP = 3;
  public static final int WIPE_CENTER_OUT = 4;
  public static final int STRIPES_VERTICAL = 5;
  public static final int STRIPES_HORIZONTAL = 6;
  public static final int SECTORS_1 = 7;	// 1个片断（扇形）
  public static final int SECTORS_2 = 8;	// 2个片断（扇形）
  public static final int SECTORS_3 = 9;	// 3个片断（扇形）
  public static final int SECTORS_4 = 10;	// 4个片断（扇形）
  public static final int SECTORS_8 = 11;	// 8个片断（扇形）
  public static final int SLIDE_IN_FROM_LEFT = 12;	// 从左侧网页刷入
  public static final int SLIDE_IN_FROM_RIGHT = 13;	// 从右侧网页刷入
  public static final int SLIDE_IN_FROM_TOP = 14;	// 从顶部网页刷入
  public static final int SLIDE_IN_FROM_BOTTOM = 15;	// 从底部网页刷入
  public static final int DIAGONAL_TOP_LEFT = 16;	// 从左上到右下切换
  public static final int DIAGONAL_TOP_RIGHT = 17;	// 从右上到左下切换
  public static final int DIAGONAL_BOTTOM_LEFT = 18;	// 从左下到右上切换
  public static final int DIAGONAL_BOTTOM_RIGHT = 19;	// 从右下到左上切换
  private static final int RESERVED = 20;	// 特效起始标志
  /**
   * The four types above RESERVED are pushes. ROTATE brings toImage in from the left, ZOOM from
   * the right, FADE_STEP from the top and FULL_REVEAL from the bottom, while fromImage is squeezed
   * into the rest. Each alias shares its value and so selects the same effect.
   */
  public static final int ROTATE = RESERVED + 1;	// 水平推入（目标图从左侧推入）
  public static final int ROTATE_ALIAS = RESERVED + 1;
  public static final int ZOOM = RESERVED + 2;	// 水平推入（目标图从右侧推入）
  public static final int FADE_STEP = RESERVED + 3;	// 垂直推入（目标图从顶部推入）
  public static final int FULL_REVEAL = RESERVED + 4;	// 垂直推入（目标图从底部推入）
  public static final int FULL_REVEAL_ALIAS = RESERVED + 4;
  
  /**
   * render reads these public fields on every call, so changing them between calls changes the
   * next frame; each call also replaces resultImage with a new image.
   */
  public int transitionType = 0;	// 过渡类型
  public BufferedImage fromImage = null;	// 待切换图片
  public BufferedImage toImage = null;	// 切换为图片
  public BufferedImage resultImage = null;	// 切换生成的结果图片
  /**
   * Must be at least 1, because render divides by steps and treats step steps-1 as the plain copy
   * of toImage.
   */
  public int steps = 1;	// 切换步数

  public ImageTransition(BufferedImage fromImage,BufferedImage toImage,int steps,int transitionType)
  {
    this.fromImage = fromImage;
    this.toImage = toImage;
    this.steps = steps;

    if (transitionType == RANDOM)
    {
      Random r = new Random(); 
      // A random int modulo RESERVED + 1 is at most RESERVED, so RANDOM never selects a push type.
      this.transitionType = Math.abs(r.nextInt()) % (RESERVED + 1);
    }
    else
    {
      this.transitionType = transitionType;
    }
  }
  
  /*
   * 完成第 step 步切换
   * step 取值 0 到 steps-1
   */
  public BufferedImage render(int step)
  {
    // With steps of 1, step 0 is this copy, so no blended frame is ever produced.
    if (step == steps - 1)	// 最后一步直接返回目标图片
    {
      resultImage = new BufferedImage(
          toImage.getWidth(),toImage.getHeight(),BufferedImage.TYPE_INT_ARGB);
      ((Graphics2D)resultImage.getGraphics()).drawImage(toImage,null,0,0);
    }
    else
    {
      resultImage = new BufferedImage(
          toImage.getWidth(),toImage.getHeight(),BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D)resultImage.getGraphics();
  
      double w = toImage.getWidth(),h = toImage.getHeight();
      
      // Pushes use step/steps instead of (step+1)/steps, so step 0 shows only fromImage. Both
      // images are scaled, not cropped, into bands, and this branch returns before any composite
      // or clip is set. For example, ROTATE with w=400, steps=4, step=1 puts fromImage in x
      // 100..400 and toImage in x 0..100.
      if (transitionType > RESERVED && transitionType <= RESERVED + 4)	// 推入效果，原始图片与目标图片同时移动
      {
        if (fromImage != null)	// 显示原始图片
        {
      	  if (transitionType == ROTATE)
      	  {
      	    g2.drawImage(
      	      fromImage,(int)(w * step / steps),0,
      	      (int)(w * (steps - step) / steps),(int)h,null);	// 待切换图
      	  }
      	  else if (transitionType == ZOOM)
      	  {
      		  g2.drawImage(
      		    fromImage,0,0,
      		    (int)(w * (steps - step) / steps),(int)h,null);
      	  }
      	  else if (transitionType == FADE_STEP)
      	  {
      		  g2.drawImage(
      		    fromImage,0,(int)(h * step / steps),
      		    (int)w,(int)(h * (steps - step) / steps),null);
      	  }
      	  else if (transitionType == FULL_REVEAL)
      	  {
      		  g2.drawImage(
      		    fromImage,0,0,
      		    (int)w,(int)(h * (steps - step)/steps),null);
      	  }      	  
        }

        if (transitionType == ROTATE)
        {
          g2.drawImage(
        		toImage,0,0,
            (int)(w * step / steps),(int)h,null);	// 目标图
        }
        else if (transitionType == ZOOM)
        {
        	g2.drawImage(toImage,(int)(w * (steps - step)/steps),0,
              (int)(w * step / steps),(int)h,null);	// 目标图
        }
        else if (transitionType == FADE_STEP)
        {
        	g2.drawImage(toImage,0,0,(int)w,(int)(h * step/steps),null);	// 目标图
        }
        else if (transitionType == FULL_REVEAL)
        {
        	g2.drawImage(toImage,0,(int)(h * (steps - step)/steps),
        	    (int)w,(int)(h * step/steps),null);	// 目标图
        }

        return resultImage;
      }
      
      Shape shape = null;
      
      // The SRC_OVER composite makes later drawing blend toImage over fromImage at alpha (step+1)/steps,
      // e.g. 0.5 on step 1 of 4. With no fromImage the target is drawn fully opaque.
      if (fromImage != null)	// 先绘制原始图片，再按进度设置目标图片的透明度
      {
        g2.drawImage(fromImage,null,0,0);	// 待切换图
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)((step + 1.0)/steps)));
      }

      // Wipes cover (step+1)/steps of the image. For example, w=400, steps=4, step=1 gives a strip
      // 200 wide at x=0, or at x=200 for WIPE_RIGHT_TO_LEFT.
      if (transitionType == WIPE_LEFT_TO_RIGHT)	// 普通过渡效果
      {
        shape = new Rectangle2D.Double(0,0,w/steps * (step + 1),h);
      }
      else if (transitionType == WIPE_RIGHT_TO_LEFT)
      {
      	shape = new Rectangle2D.Double(w - w/steps * (step + 1),0,w/steps * (step + 1),h);
      }
      else if (transitionType == WIPE_TOP_TO_BOTTOM)
      {
        shape = new Rectangle2D.Double(0,0,w,h/steps * (step + 1));
      }
      else if (transitionType == WIPE_BOTTOM_TO_TOP)
      {
      	shape = new Rectangle2D.Double(0,h - h/steps * (step + 1),w,h/steps * (step + 1));
      }
      else if (transitionType == WIPE_CENTER_OUT)	// 由中心向外扩展
      {
      	// Grows a rectangle centred on the image to (step+1)/steps of each side. For example,
      	// w=400, h=200, steps=4, step=1 gives 200 by 100 at (100,50).
      	shape = new Rectangle2D.Double(
          w/2 - w/steps/2 * (step + 1),h/2 - h/steps/2 * (step + 1),
        	w/steps * (step + 1),h/steps * (step + 1));
      }
      else if (transitionType == STRIPES_VERTICAL)
      {
      	GeneralPath path = new GeneralPath();
      	int num = 6;	// 分成多少个垂直条
      	// Each of the six bands grows from its left edge to (step+1)/steps of its width. For
      	// example, w=600, steps=4, step=1 gives strips 50 wide at x=0, 100, ..., 500; positions
      	// and widths are truncated to whole pixels.
      	double frac = w / num;
      	
      	for (int i = 0;i < num;i ++)
      	{
      	  Rectangle2D r = new Rectangle2D.Double((int)(i * frac),0,	// x,y
      		  (int)(frac/steps * (step + 1)),h);	// w,h
      	  path.append(r,true);
      	}
      	
      	shape = path;
      }
      else if (transitionType == STRIPES_HORIZONTAL)
      {
        GeneralPath path = new GeneralPath();
        int num = 6;	// 分成多少个水平条
        double frac = h / num;
      	
        for (int i = 0;i < num;i ++)
        {
          Rectangle2D r = new Rectangle2D.Double(0,(int)(i * frac),	// x,y
      		  w,(int)(frac/steps * (step + 1)));	// w,h
          path.append(r,true);
        }
      	
        shape = path;
      }
      else if (transitionType == SECTORS_1)	// 1个扇形
      {
        // SECTORS_n sweeps n pie slices clockwise at the same time, each growing toward a 360/n
        // share.
        shape = buildSectors(w,h,step,1);
      }
      else if (transitionType == SECTORS_2)	// 2个扇形
      {
        shape = buildSectors(w,h,step,2);
      }
      else if (transitionType == SECTORS_3)	// 3个扇形
      {
        shape = buildSectors(w,h,step,3);
      }
      else if (transitionType == SECTORS_4)	// 4个扇形
      {
        shape = buildSectors(w,h,step,4);
      }
      else if (transitionType == SECTORS_8)	// 8个扇形
      {
        shape = buildSectors(w,h,step,8);
      }

      // The clip affects only later drawing, so fromImage, already painted, stays whole beneath
      // it.
      if (shape != null)
      {
        g2.setClip(shape);
      }

      double xDiskPos,yDiskPos;
      xDiskPos = yDiskPos = 0;

      // Slides start toImage one width off to the left and move it right by w/steps per step. For
      // example, w=400, steps=4 gives x=-300, -200, -100 for steps 0 to 2.
      if (transitionType == SLIDE_IN_FROM_LEFT)
      {
    	xDiskPos = w/steps * (step + 1) - w;
  	  }
      else if (transitionType == DIAGONAL_TOP_LEFT ||
        transitionType == DIAGONAL_BOTTOM_LEFT)
	  {
    	xDiskPos = w/steps * (step + 1) - w;
	  }

      if (transitionType == SLIDE_IN_FROM_RIGHT ||
        transitionType == DIAGONAL_BOTTOM_RIGHT ||
        transitionType == DIAGONAL_TOP_RIGHT)
      {
      	xDiskPos = w - w/steps * (step + 1);
      }

      if (transitionType == SLIDE_IN_FROM_TOP ||
        transitionType == DIAGONAL_TOP_LEFT ||
        transitionType == DIAGONAL_TOP_RIGHT)
      {
      	yDiskPos = h/steps * (step + 1) - h;
      }

      if (transitionType == SLIDE_IN_FROM_BOTTOM ||
        transitionType == DIAGONAL_BOTTOM_LEFT ||
        transitionType == DIAGONAL_BOTTOM_RIGHT)
      {
      	yDiskPos = h - h/steps * (step + 1);
      }

      if (transitionType == ROTATE_ALIAS)
      {
  	    g2.rotate(Math.toRadians(360.0/steps * (step + 1)),w/2,h/2);	// 旋转angle°（顺时针），以图片中心为中心对图片旋转
      }

      g2.drawImage(toImage,null,(int)xDiskPos,(int)yDiskPos);	// 目标网页
    }

    return resultImage;
  }
    
  private Shape buildSectors(double w,double h,int step,int sectNum)
  {
  	// extent is the image diagonal, used as the diameter of a circle centred on the image that
  	// passes through its corners. For example, w=300, h=400 gives extent 500 and a frame at
  	// (-100,-50).
  	int extent = (int)Math.pow(Math.pow(w,2) + Math.pow(h,2),0.5);	// 使用图片的对角线长度为扇形半径
  	GeneralPath path = new GeneralPath();
  	Arc2D arc = null;
  	
  	for (int i = 0;i < sectNum;i ++)
  	{
  		arc = new Arc2D.Double();
  		// Start angles are spaced 360/sectNum apart from 90°, the top of the circle. With 4 slices
  		// they start at 90, 0, -90 and -180.
  		arc.setAngleStart(90 - i * 360/sectNum);	// 角度从90°开始
  		// With sectNum=4, steps=4, step=1, each slice sweeps -45°; it reaches the full -90° when
  		// step+1 equals steps.
  		arc.setAngleExtent(-360.0/sectNum/steps * (step + 1));	// 负数：顺时针
  		arc.setFrame((w - extent)/2,(h - extent)/2,extent,extent);	// 扇形的边框
  		arc.setArcType(Arc2D.PIE);	// 线条往圆心处闭合且圆心处半径之间封闭
  		path.append(arc,false);
  	}
  	
  	return path;
  }
}
