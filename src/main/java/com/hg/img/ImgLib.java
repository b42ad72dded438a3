/*
 * Supplies named images from two sources: library images listed in the class resource "lib.txt",
 * and 48 small fill patterns built from a byte table. The static initializer runs once at class
 * load and fills every static field; the other methods only read that state, apart from the image
 * cache. getImgs returns the library names in file order, followed by "p1" to "p48". getImg
 * renders a pattern for a "p" name, or loads the mapped resource once, converts it to RGB and
 * caches it.
 */
package com.hg.img;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class ImgLib {
   /**
    * Library images keyed by name after their first load. Patterns are never stored here, so each
    * "p" request renders a new image.
    */
   private static HashMap imageCache = new HashMap();
   /**
    * Maps each library name to the text after the first "=" on its line in lib.txt, which getImg
    * passes to Class.getResource.
    */
   private static HashMap libEntries;
   /**
    * Library names first, then the 48 pattern names; set to an empty array if reading the listing
    * throws.
    */
   private static String[] imageNames;
   private static byte[] patternBytes;

   /**
    * An index outside 0..47 falls back to 0. Bytes index*8 to index*8+7 are rows 0 to 7. Bit 0 of
    * a row goes to x=7 and bit 7 to x=0, so the high bit is the leftmost pixel. Set bits are black
    * and clear bits are white. For example, index 2 reads bytes 16 to 23.
    */
   public static BufferedImage createPattern(int index) {
      if (index < 0 || index > 47) {
         index = 0;
      }

      BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      int offset = index * 8;

      for(int row = 0; row < 8; ++row) {
         byte rowBits = patternBytes[offset + row];
         int x = 7;

         for(int bit = 0; bit < 8; ++bit) {
            // Shift binds tighter than &, so this tests one bit. Sign extension of the byte only
            // affects bits above 7, which are never tested.
            image.setRGB(x--, row, (rowBits & 1 << bit) != 0 ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
         }
      }

      return image;
   }

   /**
    * Returns the static array itself, so a caller that writes into it changes what later callers
    * see.
    */
   public static String[] getImgs() {
      return imageNames;
   }

   /**
    * Any name starting with "p" is parsed as a 1-based pattern number, so "p12" gives pattern 11.
    * "p0" falls back to pattern 0, and a non-numeric suffix throws NumberFormatException. An
    * unknown name returns null. A failed load caches nothing, so a later call tries again.
    */
   public static BufferedImage getImg(String name) {
      BufferedImage image = null;
      if (name.startsWith("p")) {
         image = createPattern(Integer.parseInt(name.substring(1)) - 1);
      } else if (imageCache.containsKey(name)) {
         image = (BufferedImage)imageCache.get(name);
      } else if (libEntries.containsKey(name)) {
         try {
            // If ImageIO.read returns null for an unrecognised format, the null passes through
            // flattenToRgb and is cached. Later calls then return null from the cache without
            // reloading.
            image = flattenToRgb(ImageIO.read(ImgLib.class.getResource((String)libEntries.get(name)).openStream()));
            imageCache.put(name, image);
         } catch (Exception e) {
            image = null;
         }
      }

      return image;
   }

   /**
    * INT_RGB and INT_ARGB images are returned unchanged, so ARGB keeps its alpha. Other types are
    * drawn onto a white RGB canvas, which turns transparent pixels white.
    */
   private static BufferedImage flattenToRgb(BufferedImage image) {
      if (image != null && image.getType() != BufferedImage.TYPE_INT_RGB && image.getType() != BufferedImage.TYPE_INT_ARGB) {
         BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
         Graphics graphics = rgbImage.getGraphics();
         graphics.setColor(Color.WHITE);
         graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
         graphics.drawImage(image, 0, 0, null);
         image = rgbImage;
      }

      return image;
   }

   static {
      // indexOf("=") > 0 skips lines without "=" and lines that start with it. Splitting at the
      // first "=" lets the path itself contain "=". A repeated name appears twice in the list, but
      // the map keeps only its last path.
      try {
         ArrayList names = new ArrayList();
         BufferedReader reader = new BufferedReader(new InputStreamReader(ImgLib.class.getResource("lib.txt").openStream()));
         libEntries = new HashMap();

         String line;
         while((line = reader.readLine()) != null) {
            if (line.indexOf("=") > 0) {
               names.add(line.substring(0, line.indexOf("=")));
               libEntries.put(line.substring(0, line.indexOf("=")), line.substring(line.indexOf("=") + 1));
            }
         }

         // The 48 extra slots hold the pattern names appended below.
         imageNames = new String[names.size() + 48];

         int i;
         for(i = 0; i < names.size(); ++i) {
            imageNames[i] = (String)names.get(i);
         }

         for(i = 0; i < 48; ++i) {
            // Numbered from 1 because getImg subtracts 1 before calling createPattern.
            imageNames[i + names.size()] = "p" + (i + 1);
         }
      } catch (Throwable e) {
         // Throwable is caught, so any failure leaves no names listed, but patterns still resolve
         // through getImg. libEntries keeps whatever lines were read before the failure.
         imageNames = new String[0];
      }

      // 48 monochrome 8x8 fill patterns, one byte per row
      patternBytes = new byte[]{(byte)-86, (byte)85, (byte)-86, (byte)85, (byte)-86, (byte)85, (byte)-86, (byte)85, (byte)-69, (byte)-18, (byte)-69, (byte)-18, (byte)-69, (byte)-18, (byte)-69, (byte)-18, (byte)34, (byte)-120, (byte)34, (byte)-120, (byte)34, (byte)-120, (byte)34, (byte)-120, (byte)0, (byte)-1, (byte)-1, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)0, (byte)102, (byte)102, (byte)102, (byte)102, (byte)102, (byte)102, (byte)102, (byte)102, (byte)56, (byte)28, (byte)14, (byte)7, (byte)-125, (byte)-63, (byte)-32, (byte)112, (byte)7, (byte)14, (byte)28, (byte)56, (byte)112, (byte)-32, (byte)-63, (byte)-125, (byte)102, (byte)102, (byte)-103, (byte)-103, (byte)102, (byte)102, (byte)-103, (byte)-103, (byte)-103, (byte)-1, (byte)102, (byte)-1, (byte)-103, (byte)-1, (byte)102, (byte)-1, (byte)0, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)0, (byte)0, (byte)68, (byte)68, (byte)68, (byte)68, (byte)68, (byte)68, (byte)68, (byte)68, (byte)17, (byte)-120, (byte)68, (byte)34, (byte)17, (byte)-120, (byte)68, (byte)34, (byte)34, (byte)68, (byte)-120, (byte)17, (byte)34, (byte)68, (byte)-120, (byte)17, (byte)-120, (byte)-120, (byte)-120, (byte)-1, (byte)-120, (byte)-120, (byte)-120, (byte)-1, (byte)68, (byte)-86, (byte)17, (byte)-86, (byte)68, (byte)-86, (byte)17, (byte)-86, (byte)0, (byte)34, (byte)0, (byte)-120, (byte)0, (byte)34, (byte)0, (byte)-120, (byte)0, (byte)-128, (byte)0, (byte)8, (byte)0, (byte)-128, (byte)0, (byte)8, (byte)0, (byte)0, (byte)0, (byte)-128, (byte)0, (byte)0, (byte)0, (byte)8, (byte)21, (byte)-86, (byte)85, (byte)-86, (byte)81, (byte)-86, (byte)85, (byte)-86, (byte)-86, (byte)-35, (byte)-86, (byte)119, (byte)-86, (byte)-35, (byte)-86, (byte)119, (byte)-1, (byte)-18, (byte)-1, (byte)-69, (byte)-1, (byte)-18, (byte)-1, (byte)-69, (byte)-1, (byte)-3, (byte)-1, (byte)-33, (byte)-1, (byte)-3, (byte)-1, (byte)-33, (byte)-2, (byte)-1, (byte)-1, (byte)-1, (byte)-17, (byte)-1, (byte)-1, (byte)-1, (byte)-16, (byte)15, (byte)15, (byte)15, (byte)15, (byte)-16, (byte)-16, (byte)-16, (byte)-128, (byte)-1, (byte)-128, (byte)-128, (byte)-128, (byte)-128, (byte)-128, (byte)-128, (byte)0, (byte)-86, (byte)0, (byte)32, (byte)0, (byte)32, (byte)0, (byte)32, (byte)16, (byte)-1, (byte)1, (byte)1, (byte)1, (byte)-1, (byte)16, (byte)16, (byte)64, (byte)-128, (byte)1, (byte)3, (byte)-124, (byte)72, (byte)48, (byte)32, (byte)-86, (byte)-86, (byte)-86, (byte)-86, (byte)-86, (byte)-86, (byte)-86, (byte)-86, (byte)0, (byte)-1, (byte)0, (byte)-1, (byte)0, (byte)-1, (byte)0, (byte)-1, (byte)8, (byte)-128, (byte)-128, (byte)-128, (byte)-128, (byte)8, (byte)8, (byte)8, (byte)0, (byte)0, (byte)0, (byte)-16, (byte)0, (byte)0, (byte)0, (byte)15, (byte)-103, (byte)-52, (byte)102, (byte)51, (byte)-103, (byte)-52, (byte)102, (byte)51, (byte)102, (byte)-52, (byte)-103, (byte)51, (byte)102, (byte)-52, (byte)-103, (byte)51, (byte)17, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-120, (byte)68, (byte)34, (byte)0, (byte)0, (byte)0, (byte)17, (byte)34, (byte)68, (byte)-120, (byte)0, (byte)0, (byte)16, (byte)56, (byte)124, (byte)-2, (byte)124, (byte)56, (byte)16, (byte)68, (byte)-126, (byte)1, (byte)-126, (byte)68, (byte)40, (byte)16, (byte)40, (byte)0, (byte)-120, (byte)0, (byte)2, (byte)0, (byte)-120, (byte)0, (byte)32, (byte)-40, (byte)27, (byte)3, (byte)48, (byte)-79, (byte)-115, (byte)12, (byte)-64, (byte)16, (byte)2, (byte)64, (byte)8, (byte)-128, (byte)4, (byte)32, (byte)1, (byte)72, (byte)-124, (byte)3, (byte)48, (byte)72, (byte)-124, (byte)3, (byte)48, (byte)32, (byte)64, (byte)32, (byte)0, (byte)4, (byte)2, (byte)4, (byte)0, (byte)24, (byte)0, (byte)3, (byte)-92, (byte)24, (byte)0, (byte)3, (byte)-92, (byte)12, (byte)3, (byte)-128, (byte)64, (byte)64, (byte)-64, (byte)33, (byte)18, (byte)-126, (byte)68, (byte)42, (byte)17, (byte)-118, (byte)68, (byte)-88, (byte)17, (byte)30, (byte)85, (byte)-86, (byte)85, (byte)-86, (byte)30, (byte)30, (byte)30, (byte)62, (byte)-35, (byte)98, (byte)-29, (byte)-29, (byte)-35, (byte)38, (byte)62};
   }
}
