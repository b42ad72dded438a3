/*
 * Converts between java.awt.Color objects and text, both "#RRGGBB" or "#RRGGBBAA" hex strings and
 * w3c color names. parseColor first maps a name to its hex string through the shared name table,
 * then decodes the hex pairs. toHexString and toHex go the other way: they write lowercase hex and
 * add an alpha pair only for translucent colors, so parseColor can read their output back. invert
 * builds the channel-wise complement of a color.
 */
package com.hg.util;

import java.awt.Color;
import java.util.HashMap;

/**
 * 颜色转换器
 */
public class ColorUtil {
   /**
    * Maps lowercase color names to uppercase "#RRGGBB" strings. parseColor lowercases its input
    * before the lookup, so every key must stay lowercase. The map is public, static and mutable,
    * so an entry added anywhere is seen by every later parseColor call. Some names share a value,
    * such as aqua and cyan.
    */
   static public HashMap COLOR_NAMES=new HashMap();
   
   static {
      // The entries are put in the static initializer, so the table is complete before any method
      // of the class can run.
      COLOR_NAMES.put("aliceblue","#F0F8FF");
      COLOR_NAMES.put("antiquewhite","#FAEBD7");
      COLOR_NAMES.put("aqua","#00FFFF");
      COLOR_NAMES.put("aquamarine","#7FFFD4");
      COLOR_NAMES.put("azure","#F0FFFF");
      COLOR_NAMES.put("beige","#F5F5DC");
      COLOR_NAMES.put("bisque","#FFE4C4");
      COLOR_NAMES.put("black","#000000");
      COLOR_NAMES.put("blanchedalmond","#FFEBCD");
      COLOR_NAMES.put("blue","#0000FF");
      COLOR_NAMES.put("blueviolet","#8A2BE2");
      COLOR_NAMES.put("brown","#A52A2A");
      COLOR_NAMES.put("burlywood","#DEB887");
      COLOR_NAMES.put("cadetblue","#5F9EA0");
      COLOR_NAMES.put("chartreuse","#7FFF00");
      COLOR_NAMES.put("chocolate","#D2691E");
      COLOR_NAMES.put("coral","#FF7F50");
      COLOR_NAMES.put("cornflowerblue","#6495ED");
      COLOR_NAMES.put("cornsilk","#FFF8DC");
      COLOR_NAMES.put("crimson","#DC143C");
      COLOR_NAMES.put("cyan","#00FFFF");
      COLOR_NAMES.put("darkblue","#00008B");
      COLOR_NAMES.put("darkcyan","#008B8B");
      COLOR_NAMES.put("darkgoldenrod","#B8860B");
      COLOR_NAMES.put("darkgray","#A9A9A9");
      COLOR_NAMES.put("darkgreen","#006400");
      COLOR_NAMES.put("darkkhaki","#BDB76B");
      COLOR_NAMES.put("darkmagenta","#8B008B");
      COLOR_NAMES.put("darkolivegreen","#556B2F");
      COLOR_NAMES.put("darkorange","#FF8C00");
      COLOR_NAMES.put("darkorchid","#9932CC");
      COLOR_NAMES.put("darkred","#8B0000");
      COLOR_NAMES.put("darksalmon","#E9967A");
      COLOR_NAMES.put("darkseagreen","#8FBC8B");
      COLOR_NAMES.put("darkslateblue","#483D8B");
      COLOR_NAMES.put("darkslategray","#2F4F4F");
      COLOR_NAMES.put("darkturquoise","#00CED1");
      COLOR_NAMES.put("darkviolet","#9400D3");
      COLOR_NAMES.put("deeppink","#FF1493");
      COLOR_NAMES.put("deepskyblue","#00BFFF");
      COLOR_NAMES.put("dimgray","#696969");
      COLOR_NAMES.put("dodgerblue","#1E90FF");
      COLOR_NAMES.put("firebrick","#B22222");
      COLOR_NAMES.put("floralwhite","#FFFAF0");
      COLOR_NAMES.put("forestgreen","#228B22");
      COLOR_NAMES.put("fuchsia","#FF00FF");
      COLOR_NAMES.put("gainsboro","#DCDCDC");
      COLOR_NAMES.put("ghostwhite","#F8F8FF");
      COLOR_NAMES.put("gold","#FFD700");
      COLOR_NAMES.put("goldenrod","#DAA520");
      COLOR_NAMES.put("gray","#808080");
      COLOR_NAMES.put("green","#008000");
      COLOR_NAMES.put("greenyellow","#ADFF2F");
      COLOR_NAMES.put("honeydew","#F0FFF0");
      COLOR_NAMES.put("hotpink","#FF69B4");
      COLOR_NAMES.put("indianred","#CD5C5C");
      COLOR_NAMES.put("indigo","#4B0082");
      COLOR_NAMES.put("ivory","#FFFFF0");
      COLOR_NAMES.put("khaki","#F0E68C");
      COLOR_NAMES.put("lavender","#E6E6FA");
      COLOR_NAMES.put("lavenderblush","#FFF0F5");
      COLOR_NAMES.put("lawngreen","#7CFC00");
      COLOR_NAMES.put("lemonchiffon","#FFFACD");
      COLOR_NAMES.put("lightblue","#ADD8E6");
      COLOR_NAMES.put("lightcoral","#F08080");
      COLOR_NAMES.put("lightcyan","#E0FFFF");
      COLOR_NAMES.put("lightgoldenrodyellow","#FAFAD2");
      COLOR_NAMES.put("lightgreen","#90EE90");
      COLOR_NAMES.put("lightgrey","#D3D3D3");
      COLOR_NAMES.put("lightpink","#FFB6C1");
      COLOR_NAMES.put("lightsalmon","#FFA07A");
      COLOR_NAMES.put("lightseagreen","#20B2AA");
      COLOR_NAMES.put("lightskyblue","#87CEFA");
      COLOR_NAMES.put("lightslategray","#778899");
      COLOR_NAMES.put("lightsteelblue","#B0C4DE");
      COLOR_NAMES.put("lightyellow","#FFFFE0");
      COLOR_NAMES.put("lime","#00FF00");
      COLOR_NAMES.put("limegreen","#32CD32");
      COLOR_NAMES.put("linen","#FAF0E6");
      COLOR_NAMES.put("magenta","#FF00FF");
      COLOR_NAMES.put("maroon","#800000");
      COLOR_NAMES.put("mediumaquamarine","#66CDAA");
      COLOR_NAMES.put("mediumblue","#0000CD");
      COLOR_NAMES.put("mediumorchid","#BA55D3");
      COLOR_NAMES.put("mediumpurple","#9370DB");
      COLOR_NAMES.put("mediumseagreen","#3CB371");
      COLOR_NAMES.put("mediumslateblue","#7B68EE");
      COLOR_NAMES.put("mediumspringgreen","#00FA9A");
      COLOR_NAMES.put("mediumturquoise","#48D1CC");
      COLOR_NAMES.put("mediumvioletred","#C71585");
      COLOR_NAMES.put("midnightblue","#191970");
      COLOR_NAMES.put("mintcream","#F5FFFA");
      COLOR_NAMES.put("mistyrose","#FFE4E1");
      COLOR_NAMES.put("moccasin","#FFE4B5");
      COLOR_NAMES.put("navajowhite","#FFDEAD");
      COLOR_NAMES.put("navy","#000080");
      COLOR_NAMES.put("oldlace","#FDF5E6");
      COLOR_NAMES.put("olive","#808000");
      COLOR_NAMES.put("olivedrab","#6B8E23");
      COLOR_NAMES.put("orange","#FFA500");
      COLOR_NAMES.put("orangered","#FF4500");
      COLOR_NAMES.put("orchid","#DA70D6");
      COLOR_NAMES.put("palegoldenrod","#EEE8AA");
      COLOR_NAMES.put("palegreen","#98FB98");
      COLOR_NAMES.put("paleturquoise","#AFEEEE");
      COLOR_NAMES.put("palevioletred","#DB7093");
      COLOR_NAMES.put("papayawhip","#FFEFD5");
      COLOR_NAMES.put("peachpuff","#FFDAB9");
      COLOR_NAMES.put("peru","#CD853F");
      COLOR_NAMES.put("pink","#FFC0CB");
      COLOR_NAMES.put("plum","#DDA0DD");
      COLOR_NAMES.put("powderblue","#B0E0E6");
      COLOR_NAMES.put("purple","#800080");
      COLOR_NAMES.put("red","#FF0000");
      COLOR_NAMES.put("rosybrown","#BC8F8F");
      COLOR_NAMES.put("royalblue","#4169E1");
      COLOR_NAMES.put("saddlebrown","#8B4513");
      COLOR_NAMES.put("salmon","#FA8072");
      COLOR_NAMES.put("sandybrown","#F4A460");
      COLOR_NAMES.put("seagreen","#2E8B57");
      COLOR_NAMES.put("seashell","#FFF5EE");
      COLOR_NAMES.put("sienna","#A0522D");
      COLOR_NAMES.put("silver","#C0C0C0");
      COLOR_NAMES.put("skyblue","#87CEEB");
      COLOR_NAMES.put("slateblue","#6A5ACD");
      COLOR_NAMES.put("slategray","#708090");
      COLOR_NAMES.put("snow","#FFFAFA");
      COLOR_NAMES.put("springgreen","#00FF7F");
      COLOR_NAMES.put("steelblue","#4682B4");
      COLOR_NAMES.put("tan","#D2B48C");
      COLOR_NAMES.put("teal","#008080");
      COLOR_NAMES.put("thistle","#D8BFD8");
      COLOR_NAMES.put("tomato","#FF6347");
      COLOR_NAMES.put("turquoise","#40E0D0");
      COLOR_NAMES.put("violet","#EE82EE");
      COLOR_NAMES.put("wheat","#F5DEB3");
      COLOR_NAMES.put("white","#FFFFFF");
      COLOR_NAMES.put("whitesmoke","#F5F5F5");
      COLOR_NAMES.put("yellow","#FFFF00");
      COLOR_NAMES.put("yellowgreen","#9ACD32");
   }
   
   
	/**
	 * 得到反色的颜色对象
	 * @param color - Color对象
	 * @return 反色的Color对象
	 */
	static public Color invert(Color color) {
		// Each channel becomes 255 minus its value, e.g. (10, 200, 255) becomes (245, 55, 0). The
		// three-argument Color constructor makes the result fully opaque, so the input's alpha is
		// dropped.
		return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
	}

   
   /**
    * Returns hexadecimal representation of a Color object.
    * @param c      Color object to be translated
    * @param alpha  whether the alpha value should be included
    * @return String
    */
   static public String toHexString(Color c,boolean alpha) {
   	// A null color gives an empty string instead of a hex value.
   	if(c==null) return "";

   	try{
   		StringBuffer buf=new StringBuffer("#");
			// Integer.toHexString writes lowercase digits without leading zeros, so each channel
			// goes to Base64Codec.padLeft with width 2 and fill "0". A red of 10 yields "a", which
			// has to become "0a" to keep every channel two characters wide.
			buf.append(Base64Codec.padLeft(Integer.toHexString(c.getRed()),2,"0"));
			buf.append(Base64Codec.padLeft(Integer.toHexString(c.getGreen()),2,"0"));
			buf.append(Base64Codec.padLeft(Integer.toHexString(c.getBlue()),2,"0"));
			
			// Alpha is added only when it is asked for and is below 255. An opaque color therefore
			// gives the seven-character form and a translucent one the nine-character form that
			// parseColor reads as RGBA; e.g. alpha 128 adds "80".
			if(alpha && c.getAlpha()<255) buf.append(Base64Codec.padLeft(Integer.toHexString(c.getAlpha()),2,"0"));
			
			return buf.toString();
   	}
   	catch(Exception e){
   		// Any failure while formatting, including one raised inside padLeft, returns white instead
   		// of propagating.
   		return "#ffffff";
   	}
   }

	/**
	 * Always asks for the alpha pair, which still appears only for colors whose alpha is below
	 * 255.
	 */
	static public String toHex(Color c){
		return toHexString(c,true);
	}
   
   
   /**
    * Creates and returns a color object from the given string containing the RGB
    * value of a color as a hexadecimal value in the the form "#XXXXXX",
    * where "XX" is a hexadecimal number between 0 and FF. Can also
    * handle w3c color names, e.g. black, red, lightblue, etc. Returns the default value
    * if input string is invalid.
    * @param str      string containing RGB values
    * @param dflt     default value
    * @return a color object
    */
   static public java.awt.Color parseColor(String str,java.awt.Color dflt) {

      try {
      	// A string without a leading "#" is taken as a color name and matched case-insensitively
      	// against COLOR_NAMES. "LightBlue" becomes "#ADD8E6" and then goes through the hex
      	// decoding below, while an unknown name returns dflt at once. A null str throws here and
      	// also ends in dflt through the catch.
      	if(!str.startsWith("#")){
         	if(COLOR_NAMES.containsKey(str.toLowerCase())){
         		str=(String)COLOR_NAMES.get(str.toLowerCase());
         	}
         	else return dflt;
         }
         
         // Only a string of exactly nine characters is read as "#RRGGBBAA"; e.g. "#FF000080" gives
         // r=255, g=0, b=0, a=128, a half-transparent red.
         if(str.length()==9){  // alpha included
         	int r=Integer.decode("0x"+str.substring(1,3)).intValue();
         	int g=Integer.decode("0x"+str.substring(3,5)).intValue();
         	int b=Integer.decode("0x"+str.substring(5,7)).intValue();
	         int a=Integer.decode("0x"+str.substring(7,9)).intValue();
         	return new java.awt.Color(r,g,b,a);
         }
         else{
	         // Any other length reads just the first six hex digits after the "#". Extra
	         // characters are ignored, and a string shorter than seven characters makes substring
	         // throw. The "0x" prefix lets Integer.decode accept digits in either case, so
	         // lowercase output from toHexString parses back.
	         int r=Integer.decode("0x"+str.substring(1,3)).intValue();
         	int g=Integer.decode("0x"+str.substring(3,5)).intValue();
         	int b=Integer.decode("0x"+str.substring(5,7)).intValue();
	         return new java.awt.Color(r,g,b);
         }
      }
      catch(Exception e) {
         // Any parse failure, such as a non-hex pair or a too-short string, returns the caller's
         // default, which may itself be null.
         return dflt;
      }
   }
   
   
}
