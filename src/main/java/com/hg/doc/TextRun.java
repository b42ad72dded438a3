/*
 * One span of text with a single style, holding its own selection range and painting itself inside
 * a line box. The style object (TextRun2) holds font, colors, effect flags and an attribute map
 * that also stores the text under "TEXT"; the accessors and setAttribute read and write that
 * object, and the owning TextFlow supplies the display scale. paint measures the text with the
 * scaled font, fills background and selection, and then calls drawText and drawLine for up to
 * three segments: before, inside and after the selection. Splitting, cloning and style comparison
 * let an editor break runs at a point and merge neighbours with the same styling.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * A triplet of style, format and associated text.
 */
public class TextRun implements Cloneable
{
   /**
    * Character offsets into getText(); the selected part is text.substring(selStart, selEnd), so
    * selEnd is exclusive and nothing is selected unless selEnd > selStart.
    */
   public int selStart = 0, selEnd = 0;   
   public TextRun2 style;
   private TextFlow owner;

   /**
    * Tabs count as four spaces here, matching how drawText draws them, so widths agree with what
    * is painted.
    */
   public static Rectangle2D measureString(Font font, String text)
   {
      //tabs are measured as four spaces
      if (text.indexOf("\t") >= 0)
         text = Base64Codec.replace(text, "\t", "    ");
      
      Rectangle2D ret = font.getStringBounds(text, FileFormats.scratchGraphics.getFontRenderContext());

      //keep the height at least as large as the font size
      if (ret.getHeight() < font.getSize())
      {
         // Example: a 12-point font whose bounds are 10 high gets height 13, so short strings
         // still fill a line.
         ret.setFrame(ret.getX(), ret.getY(), ret.getWidth(), font.getSize() + 1);
      }
      
      return ret;
   }

   public Font getBaseFont()
   {
      return TextRun2.fontFor(style.font, style.text);
   }
   
   /**
    * The size is the base size times the owner's scale, truncated: 12 at 1.5 gives 18, 10 at 1.25
    * gives 12.
    */
   public Font getScaledFont()
   {
      Font rawFont = getBaseFont();
      return FontLoader.getFont(rawFont.getName(), rawFont.getStyle(), 
         (int) (rawFont.getSize() * owner.context.getScale()));
   }

   public void setFont(Font font)
   {
      this.style.font = font;
   }

   public Color getFontColor()
   {
      return this.style.fontColor;
   }

   public void setFontColor(Color fontColor)
   {
      this.style.fontColor = fontColor;
   }

   public Color getBackColor()
   {
      return this.style.backColor;
   }

   public void setBackColor(Color backColor)
   {
      this.style.backColor = backColor;
   }

   public boolean isUnderline()
   {
      return this.style.underline;
   }

   public boolean isThroughline()
   {
      return this.style.throughline;
   }
   
   public void setUnderline(boolean underline)
   {
      this.style.underline = underline;
   }

   public void setThroughline(boolean throughline)
   {
      this.style.throughline = throughline;
   }
   
   public void setValign(String s)
   {
      this.style.valign = s;
   }
   
   public String getText()
   {
      String ret = (String) style.getAttribute("TEXT");
      return ret == null ? "" : ret;
   }

   public void setText(String text)
   {
      style.setAttribute("TEXT", text);
   }

   public TextRun(TextRun other)
   {
      this(other.owner, (TextRun2) other.style.clone());
   }
   
   public TextRun(TextFlow owner, TextRun2 style)
   {
      this.style = style;
      this.owner = owner;
   }
   
   public TextRun(TextFlow owner, XDoc doc)
   {
      this(owner, new TextRun2(doc));
   }
   
   /**
    * Dispatches on the attribute name; names not listed and not starting with ":" are ignored.
    */
   public void setAttribute(String name, Object value)
   {
      if (name.equals("fontColor"))
      {
         setFontColor(((Color) value));
      }
      else if (name.equals("backColor"))
      {
         setBackColor(((Color) value));
      }
      else if (name.equals("fontName"))
      {
         // The new face keeps the scaled font's style but uses the unscaled base size, so the
         // stored font stays unscaled.
         setFont(FontLoader.getFont((String) value, getScaledFont().getStyle(), getBaseFont().getSize()));
      }
      else if (name.equals("fontSize"))
      {
         // A non-numeric size falls back to 10.
         setFont(FontLoader.getFont(getScaledFont().getName(), getScaledFont().getStyle(), ValueConverter.toInt((String) value, 10)));
      }
      else if (name.equals("fontUnderline"))
      {
         setUnderline(Boolean.valueOf((String) value).booleanValue());
      }
      else if (name.equals("fontThroughline"))
      {
         setThroughline(Boolean.valueOf((String) value).booleanValue());
      }
      else if (name.equals("fontShadow"))
      {
         style.shadow = Boolean.valueOf((String) value).booleanValue();
      }
      else if (name.equals("fontOutline"))
      {
         style.outline = Boolean.valueOf((String) value).booleanValue();
      }
      else if (name.equals("fontCircle"))
      {
         style.circle = Boolean.valueOf((String) value).booleanValue();
      }
      else if (name.equals("fontStress"))
      {
         style.stress = Boolean.valueOf((String) value).booleanValue();
      }
      else if (name.equals("valign"))
      {
         setValign((String) value);
      }
      else if (name.equals("fontBold"))
      {
         // Italic is carried over from the current font and bold is set only when the value is
         // "true", so the two flags can be toggled independently.
         int style = Font.PLAIN;
         if (getScaledFont().isItalic()) style = Font.ITALIC;
         if (Boolean.valueOf((String) value).booleanValue())
         {
            style |= Font.BOLD;
         }
         setFont(FontLoader.getFont(getScaledFont().getName(), style, getBaseFont().getSize()));
      }
      else if (name.equals("fontItalic"))
      {
         int style = Font.PLAIN;
         if (getScaledFont().isBold()) style = Font.BOLD;
         if (Boolean.valueOf((String) value).booleanValue())
         {
            style |= Font.ITALIC;
         }
         setFont(FontLoader.getFont(getScaledFont().getName(), style, getBaseFont().getSize()));
      }
      else if (name.equals("zoom"))
      {
         // The delta is applied only if the result stays positive: size 10 with delta −12 stays
         // 10.
         int delta = Integer.parseInt((String) value);
         Font oldFont = getBaseFont();
         int fontSize = oldFont.getSize();
         
         if (fontSize + delta > 0)
         {
            fontSize += delta;
         }
         setFont(FontLoader.getFont(oldFont.getName(), oldFont.getStyle(), fontSize));
      }
      else if (name.equals("href"))
      {
         style.setAttribute(name, value);
         
         // A non-empty link turns the run blue and underlined; an empty one resets it to black
         // without underline, overwriting any earlier colour.
         boolean b = value.toString().length() > 0;
         setUnderline(b);
         setFontColor(b ? Color.BLUE : Color.BLACK);
      }
      else if (name.startsWith("$translate$"))
      {
         String text = style.text;
         // Text that is empty or already contains template markers is left alone, so repeated
         // calls don't nest; single quotes are doubled, e.g. it's becomes {%t('it''s')%}.
         if (text.length() > 0 && text.indexOf("{%") < 0 && text.indexOf("%}") < 0)
         {
            String quoted = Base64Codec.replace(text, "'", "''");
            style.text = "{%t('" + quoted + "')%}";
         }
      }
      else if (name.startsWith(":"))
      {
         // A leading colon marks a plain attribute, stored under the name without the colon.
         style.setAttribute(name.substring(1), value);
      }
   }
   
   public void insertChar(int position, char c)
   {
      // position must lie between 0 and the text length, or StringBuffer.insert throws.
      StringBuffer buffer = new StringBuffer(getText());
      buffer.insert(position, c);
      setText(buffer.toString());
   }
   
   public void insertText(int position, String text)
   {
      StringBuffer buffer = new StringBuffer(getText());
      buffer.insert(position, text);
      setText(buffer.toString());
   }
   
   /**
    * x and y are the top-left of the line box and height is the line height; text sits on the
    * bottom of that box unless valign moves it.
    */
   public void paint(Graphics2D g, int x, int y, int height)
   {
      String text = getText();
      if (text.length() == 0) return;
      
      // Clamps selEnd after the text got shorter so the substring calls below stay in range.
      if (selEnd > text.length())
      {
         selEnd = text.length();
      }

      Rectangle2D stringRect = measureString(getScaledFont(), text);
      
      // With outline the back colour is used as the outline stroke in drawText, so no background
      // fill is made.
      if (!style.outline && getBackColor() != null)
      {
         Rectangle2D.Double rect = new Rectangle2D.Double(x, y, stringRect.getWidth(), height);
         g.setColor(getBackColor());
         g.fill(rect);
      }

      // Bounds y is negative (ascent above the baseline), so this sum is the descent; the baseline
      // at y + height − descent puts the text on the box bottom. Example: height 20, bounds y −11
      // and height 14 give descent 3 and baseline y + 17.
      int finalHeight = (int) (stringRect.getHeight() + stringRect.getY());
      
      g.setFont(getScaledFont());
      
      int dy = 0;
      
      // dy is subtracted from every vertical position: "top" lifts the text by the free space
      // above it, "center" by half of it, and any other value keeps it at the bottom.
      if (style.valign != null)
      {
         if (style.valign.equals("top"))
         {
            dy = height - ((int) stringRect.getHeight());
         }
         else if (style.valign.equals("center"))
         {
            dy = (height - ((int) stringRect.getHeight())) / 2;
         }
      }
      
      // With a selection the text is drawn in up to three segments, each measured alone and placed
      // after the previous one.
      if (selEnd > selStart)
      {
         int ox = 0;
         
         //plain part 1
         if (selStart > 0)
         {
            Rectangle2D rect1 = measureString(getScaledFont(), text.substring(0, selStart));
            
            int width1 = (int) rect1.getWidth();

            drawText(g, text.substring(0, selStart), x, y + height - finalHeight - dy, false);
            if (style.underline) drawLine(g, x, y + height - 1 - dy, x + width1);
            if (isThroughline())
                    drawLine(g, x, y + height - (int) rect1.getHeight() / 2 - dy, x + width1);
            
            x += width1;
         }

         //picked part
         Rectangle2D rect2 = measureString(getScaledFont(), text.substring(selStart, selEnd));
         
         int width2 = (int) rect2.getWidth();
         
         if (!style.outline)
         {
            Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width2, height);
            Color color = getBackColor();
            // The highlight is the inverted back colour, or black with no back colour, and the
            // selected text is drawn with inverted colours to stay readable.
            if (color == null) color = Color.BLACK; else color = ColorUtil.invert(color);
                    
            g.setColor(color);
            g.fill(rect);
         }
               
         drawText(g, text.substring(selStart, selEnd), x, y + height - finalHeight - dy, true);
         if (style.underline) drawLine(g, x, y + height - 1 - dy, x + width2);
         // The strike line sits half the segment height above the box bottom.
         if (isThroughline())
         drawLine(g, x, y + height - (int) rect2.getHeight() / 2 - dy, x + width2);
         
         ox = x + width2;
         
         //plain part 2
         if (selEnd < text.length())
         {
            Rectangle2D rect3 = measureString(getScaledFont(), text.substring(selEnd));
            
            drawText(g, text.substring(selEnd), ox, y + height - finalHeight - dy, false);
            if (style.underline) drawLine(g, ox, y + height - 1 - dy, ox + (int) rect3.getWidth());
            if (isThroughline())
            drawLine(g, ox, y + height - (int) rect3.getHeight() / 2 - dy, ox + (int) rect3.getWidth());
         }
      }      
      else
      {
         drawText(g, text, x, y + height - finalHeight - dy, false);
         if (style.underline) drawLine(g, x, y + height - 1 - dy, x + (int) stringRect.getWidth());
         if (isThroughline())
         drawLine(g, x, y + height - (int) stringRect.getHeight() / 2 - dy, x + (int) stringRect.getWidth());
      }
   }
   
   /**
    * Draws one segment with its baseline at (x, y), using the font already set on g2d; invert
    * flips every colour for selected text.
    */
   private void drawText(Graphics2D g2d, String text, int x, int y, boolean invert)
   {
      if (text.length() > 0)
      {
         //tabs are drawn as four spaces
         if (text.indexOf("\t") >= 0)
            text = Base64Codec.replace(text, "\t", "    ");
         
         if (style.outline || style.shadow)
         {
            TextLayout tl = new TextLayout(text, g2d.getFont(), g2d.getFontRenderContext());

            //outline it
            if (style.outline)
            {
               Color c = style.backColor;               
               if (c == null) c = Color.white;
               if (invert) c = ColorUtil.invert(c);
               
               g2d.setColor(c);
               g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                       
               AffineTransform at = new AffineTransform();
               at.translate(x, y);
               g2d.draw(tl.getOutline(at));
                       
               g2d.setStroke(new BasicStroke(1));
            }

            //put shadow
            if (style.shadow)
            {               
               Color c = Color.LIGHT_GRAY;
               if (invert) c = ColorUtil.invert(c);
               
               g2d.setColor(c);
               AffineTransform at = new AffineTransform();
               // The shadow offset grows with the display scale: at scale 1.5 it is 2 pixels right
               // and down.
               at.translate(x + (int) Math.ceil(owner.context.getScale()), 
                   y + (int) Math.ceil(owner.context.getScale()));
               g2d.fill(tl.getOutline(at));
            }
         }
         
         Color c = this.style.fontColor;
         if (c == null) c = Color.black;
         if (invert) c = ColorUtil.invert(c);
         
         g2d.setColor(c);
         
         int ox = 0;
         
         //stress dots and circles per character
         if (style.stress || style.circle)
         {
            // Dot size is a fifth of the font size: a 20-point font gives 4 pixel dots.
            int diameter = g2d.getFont().getSize() / 5;
            
            for (int c2 = 0; c2 < text.length(); c2 ++)
            {
               // Each character is measured alone, so ox advances by single-character widths,
               // spaces included, although spaces get no mark.
               Rectangle2D rect = measureString(getScaledFont(), String.valueOf(text.charAt(c2)));
               
               if (text.charAt(c2) != ' ')
               {
                  if (style.stress)
                  {
                     // A stress dot is centred under the character, starting at its descent line.
                     g2d.fillOval(x + ox + (int) rect.getWidth() / 2 - diameter / 2, 
                                     y + (int) (rect.getHeight() + rect.getY()),
                                     diameter, diameter);
                  }
                  
                  if (style.circle)
                  {
                     g2d.drawOval(x + ox, y + (int) rect.getY(), 
                                     (int) rect.getWidth(), (int) rect.getHeight());                  
                  }
               }

               ox += (int) rect.getWidth();
            }
         }
         
         // The fill is drawn last so it covers the outline and shadow.
         g2d.drawString(text, x, y);
      }
   }
   
   /**
    * Draws a horizontal line from x to x2 at y; with outline or shadow a halo line comes first and
    * the colour is then set back to the font colour.
    */
   private void drawLine(Graphics2D g2d, int x, int y, int x2)
   {
      if (style.outline || style.shadow)
      {
         g2d.setColor(style.backColor != null ? style.backColor : Color.white);
         
         if (style.outline)
         {
            g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20));
            g2d.draw(new Line2D.Float(x, y, x2, y));
         }
         
         if (style.shadow)
         {
            g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20));
            g2d.draw(new Line2D.Float(x + 1, y + 1, x2 + 1, y + 1));         
         }
         
         //restore the font color
         g2d.setColor(style.fontColor != null ? style.fontColor : Color.BLACK);
      }
      
      // Without outline or shadow the line takes the colour set by the last drawText, so selected
      // segments get inverted lines too.
      g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20));
      g2d.draw(new Line2D.Float(x, y, x2, y));
   }
   
   public double getRunWidth()
   {
      return measureString(getScaledFont(), getText()).getWidth();      
   }
   
   public void selectAll()
   {
      selStart = 0;
      selEnd = getText().length();
   }
   
   public void selectFrom(int start)
   {
      selStart = start;
      selEnd = getText().length();
   }
      
   public void setSelection(int start, int end)
   {
      selStart = start;
      selEnd = end;
   }
      
   public void clearSelection()
   {
      selStart = 0;
      selEnd = 0;
   }
   
   /**
    * The new run gets a cloned style and the tail text, while this run keeps the head: "hello"
    * split at 2 leaves "he" here and returns "llo". The new run starts with an empty selection.
    */
   public TextRun splitAt(int split)
   {
      TextRun run = new TextRun(this);
      run.setText(getText().substring(split));
      
      setText(getText().substring(0, split));
      
      return run;
   }
   
   public void collapseSelection()
   {
      selStart = 0;
      selEnd = 0;
   }
      
   public int getTextWidth(int start, int end)
   {
      // A start past the end becomes length − 1: with 5 characters, start 9 becomes 4; end is
      // clamped to 0 through length.
      if (start > getText().length()) start = getText().length() - 1;
      if (start < 0) start = 0;
      if (end > getText().length()) end = getText().length();
      if (end < 0) end = 0;
      return (int) measureString(getScaledFont(), getText().substring(start, end)).getWidth();
   }
   
   /**
    * Get the index of character at given x.
    */
   public int charIndexAt(int deltax)
   {
      int w = 0;
      String text = getText();
      int ret = -1;
      
      for (int p = 0, dw = 0; p < text.length(); p ++)
      {
         // Characters are measured one at a time, so kerning between pairs is not taken into
         // account.
         dw = (int) measureString(getScaledFont(), text.substring(p, p + 1)).getWidth();
         
         if (w + dw > deltax)
         {           
            ret = p;
            break;
         }
         else
         {
            w += dw;
         }
      }
      
      if (ret < 0) ret = text.length();
      
      return ret;
   }
   
   public Object clone()
   {
      // Goes through the copy constructor, which clones the style, so the copy can be restyled on
      // its own but shares the owner.
      return new TextRun(this);
   }
   
   /**
    * Compares only styling: the font by name, size and style, plus colours, valign, effects, link
    * and extra attributes. Text and selection are ignored.
    */
   public boolean equalsStyle(TextRun other)
   {
      Font f1 = style.font;
      Font f2 = other.style.font;
      
      // Colours and valign match when both are null or both are equal; fonts are compared by name,
      // size and style only.
      if (f1.getName().equals(f2.getName())
         && f1.getSize() == f2.getSize()
         && f1.getStyle() == f2.getStyle()
         && ((getFontColor() == null && other.getFontColor() == null)
            || (getFontColor() != null && getFontColor().equals(other.getFontColor())))
         && ((getBackColor() == null && other.getBackColor() == null)
            || (getBackColor() != null && getBackColor().equals(other.getBackColor())))
         && isUnderline() == other.isUnderline()
         && ((style.valign == null && other.style.valign == null) || (style.valign != null && style.valign.equals(other.style.valign)))
         && isThroughline() == other.isThroughline()
         && style.shadow == other.style.shadow
         && style.outline == other.style.outline
         && style.stress == other.style.stress
         && style.circle == other.style.circle
         && style.href.equals(other.style.href)
         && style.attributes.equals(other.style.attributes)
      )
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * Passes every attribute value, the "TEXT" entry holding the run's text included, through
    * TemplateRewriter and stores the result under the same key; each value is cast to String.
    */
   public void replaceInAll(String from, String to, int replaceWhat)
   {
      Iterator it = style.attributes.keySet().iterator();
      while (it.hasNext())
      {
         String key = (String) it.next();
         style.attributes.put(key, TemplateRewriter.rewriteTemplate((String) style.attributes.get(key), 
            from, to, replaceWhat));
      }
   }
}
