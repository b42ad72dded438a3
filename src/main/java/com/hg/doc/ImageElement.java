/*
 * Paints an image inside an element's outline: the image is loaded from its url when first needed
 * and wrapped in a texture paint that fills the element's shape. The shape comes from path data in
 * the shape attribute, from another document element named after a leading colon, or from the
 * parent class. A parsed or borrowed shape is stretched to the element's width and height and
 * moved to the origin. Attribute maps carry the url, draw mode and shape in and out, and copies
 * are rebuilt from those maps. updateSize and paintForeground share the cached image, so whichever
 * runs first loads it.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

public class ImageElement extends BlockBox
{
   public String imageUrl;
   public String drawType;
   /**
    * Cached image, null until first needed and reset on every setAttributes call so a changed url
    * is reloaded.
    */
   private BufferedImage image2;
   private String shapeSource;
   /**
    * Modes matched against drawType when painting; any value other than repeat, center or fact is
    * drawn like zoom.
    */
   public static String DRAW_ZOOM = "zoom";
   public static String DRAW_REPEAT = "repeat";
   public static String DRAW_CENTER = "center";
   public static String DRAW_FACT = "fact";

   /**
    * The copy is built from the attribute map, so the cached image is not carried over and loads
    * again when needed.
    */
   protected ElementLayout cloneFor(XDoc doc)
   {
      return new ImageElement(doc, this.getAttributes());
   }

   public ImageElement(XDoc doc, HashMap attributes)
   {
      super(doc, attributes);
   }

   public ImageElement(XDoc doc)
   {
      super(doc);
   }

   protected void initDefaults()
   {
      super.initDefaults();
      this.typeName = "image";
      this.drawType = DRAW_ZOOM;
      this.shapeSource = "";
      this.imageUrl = "";
   }

   public void setAttributes(HashMap attributes)
   {
      super.setAttributes(attributes);

      // The data key is read first, so a url key in the same map overrides it.
      if (attributes.containsKey("data"))
      {
         this.imageUrl = attributes.get("data").toString();
      }

      this.imageUrl = MapValues.getString(attributes, "url", this.imageUrl);
      this.image2 = null;
      this.drawType = MapValues.getString(attributes, "drawType", this.drawType);
      this.shapeSource = MapValues.getString(attributes, "shape", this.shapeSource);
   }

   public HashMap getAttributes()
   {
      HashMap attributes = super.getAttributes();
      attributes.put("url", this.imageUrl);
      attributes.put("drawType", this.drawType);
      attributes.put("shape", this.shapeSource);
      // Extra attributes go in last, so they replace url, drawType or shape entries of the same
      // name.
      attributes.putAll(this.extraAttributes);
      return attributes;
   }

   public Object clone()
   {
      return new ImageElement(this.document, this.getAttributes());
   }

   protected Shape getBaseShape(Graphics2D g)
   {
      Object result;

      if (this.shapeSource.length() > 0)
      {
         Shape shape;

         // a leading ':' refers to another element of the document whose shape is borrowed
         if (this.shapeSource.charAt(0) == 58)
         {
            try
            {
               // Any failure to find the named element or its shape falls back to the parent's
               // outline.
               shape = DocLoader2.findElement(this.document, this.shapeSource.substring(1)).getShape2(g);
            }
            catch (Exception e)
            {
               return super.getBaseShape(g);
            }
         }
         else
         {
            shape = ShapeFactory.parsePathData(this.shapeSource);
         }

         // scale the shape to the element size, then move it to the origin
         Rectangle2D bounds = shape.getBounds2D();
         AffineTransform transform = new AffineTransform();
         // Example: a 10x20 path on a 100x100 element scales by 10 and 5 to fill 100x100.
         transform.scale((double)this.width / bounds.getWidth(), (double)this.height / bounds.getHeight());
         shape = transform.createTransformedShape(shape);
         // Scaling also scales the path's offset, so the bounds are read again before the top-left
         // corner is moved to 0,0.
         bounds = shape.getBounds2D();
         transform = new AffineTransform();
         transform.translate(-bounds.getX(), -bounds.getY());
         result = transform.createTransformedShape(shape);
      }
      else
      {
         result = super.getBaseShape(g);
      }

      return (Shape)result;
   }

   protected void paintForeground(Graphics2D g, Shape shape)
   {
      // The size is updated after loading, since an autosize element takes its dimensions from the
      // image.
      if (this.image2 == null && this.imageUrl.length() > 0)
      {
         this.image2 = ShapeFactory.loadImageFor(this.document, this, this.imageUrl, this.fillColor, this.fillColor2, true);
         this.updateSize();
      }

      if (this.image2 != null)
      {
         try
         {
            TexturePaint paint;

            if (this.drawType.equals(DRAW_REPEAT))
            {
               // Tiles the image at its own pixel size across the whole shape.
               paint = new TexturePaint(this.image2, new Rectangle(0, 0, this.image2.getWidth(), this.image2.getHeight()));
            }
            else
            {
               BufferedImage canvas;

               if (this.drawType.equals(DRAW_CENTER))
               {
                  canvas = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
                  // Example: a 40x20 image in a 100x100 element is drawn at 30,40; a larger image
                  // gets negative offsets and is cropped evenly.
                  canvas.getGraphics().drawImage(this.image2, (this.width - this.image2.getWidth()) / 2, (this.height - this.image2.getHeight()) / 2, null);
                  paint = new TexturePaint(canvas, new Rectangle(0, 0, this.width, this.height));
               }
               else if (this.drawType.equals(DRAW_FACT))
               {
                  canvas = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
                  // Keeps the image at natural size in the top-left corner, leaving the rest of
                  // the box transparent.
                  canvas.getGraphics().drawImage(this.image2, 0, 0, null);
                  paint = new TexturePaint(canvas, new Rectangle(0, 0, this.width, this.height));
               }
               else
               {
                  // Stretches one copy of the image over the element box.
                  paint = new TexturePaint(this.image2, new Rectangle(0, 0, this.width, this.height));
               }
            }

            g.setPaint(paint);
            g.fill(shape);
         }
         catch (Exception e)
         {
            // Painting errors are logged, not thrown, so the rest of the document still paints.
            Log.error(HgException.getStackTraceMsg(e));
         }
      }
   }

   public void updateSize()
   {
      boolean hasShapeChild = false;

      for (int i = 0; i < this.children.size(); ++i)
      {
         if (this.children.get(i) instanceof ShapeElement)
         {
            hasShapeChild = true;
            break;
         }
      }

      if (this.image2 == null && this.imageUrl.length() > 0)
      {
         this.image2 = ShapeFactory.loadImageFor(this.document, this, this.imageUrl, this.fillColor, this.fillColor2, true);
      }

      // Only an autosize element with no ShapeElement child and a single-line layout takes the
      // image's pixel size; otherwise the parent computes it.
      if (!hasShapeChild && this.image2 != null && this.sizeType.equals("autosize") && !this.needsMultiLine(this))
      {
         this.width = this.image2.getWidth();
         this.height = this.image2.getHeight();
      }
      else
      {
         super.updateSize();
      }
   }
}
