/*
 * Holds one paragraph's attributes and children (text runs and shapes) and breaks it into LineBox
 * rows for display. layout is the entry point: it returns one fixed-height empty line for an empty
 * paragraph; otherwise it expands the prefix through expandPattern and buildPrefixShapes and
 * prepends the result to children for the duration of the wrap. It then runs either wrapText,
 * which breaks at word and punctuation boundaries, steps around obstacle frames and adds embedded
 * runs and shapes as new obstacles, or wrapChars, which places one character at a time and swaps
 * element dimensions. Both finish by giving every line the paragraph's alignment and indent.
 * getAttributes and setAttributes map the fields to and from a string map, and clone and cloneFor
 * rebuild from that map.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.ColorUtil;
import com.hg.util.MapValues;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文字段落 图元 版面
 */
public class TextParagraph extends ElementLayout {
  public String align;   //本版面水平方向对齐 left/center/right
  public int lineSpacing; //行间距
  public int indent;     //段落左边缩进
  public int heading;    //标题级别
  public boolean breakPage; //本段后分页
  public String prefix;  //段落前缀 序号或图片
  public String numberPattern; //章节编号
  public Color backColor; //背景色
  /**
   * Set by layout to maxWidth minus indent.
   */
  public int availWidth = 0; //有效段落宽度 去掉缩进
  /**
   * Set by layout to the number of prefix items placed at the front of children during wrapping.
   */
  protected int prefixCount = 0;  //前缀包含图元数

  protected ElementLayout cloneFor(XDoc doc) {
    return new TextParagraph(doc, this.getAttributes());
  }
  
  public TextParagraph(XDoc doc, HashMap attributes) {
    super(doc, attributes);
  }

  public TextParagraph(XDoc doc) {
    super(doc);
  }

  /* 初始条件 */
  protected void initDefaults() {
    super.initDefaults();
    id = "";
    typeName = "para";
    align = "left";
    lineSpacing = 0;
    indent = 0;
    heading = 0;
    breakPage = false;
    prefix = "";
    backColor = null;
  }

  /**
   * The prefix is expanded but its image tags stay in braces; TextRun2 children contribute
   * getText(), and other children contribute their toString().
   */
  public String toString() {
    StringBuffer txt = new StringBuffer();
    if (prefix.length() > 0)
      txt.append(expandPattern(prefix));
    for (int j = 0; j < children.size(); j++) {
      Object o = children.get(j);
      if (o instanceof TextRun2)
        txt.append(((TextRun2) o).getText());
      else
        txt.append(o.toString());
    }
    return txt.toString();
  }
  
  public void setAttributes(HashMap args) {
    super.setAttributes(args);
    lineSpacing = MapValues.getInt(args, "lineSpacing", lineSpacing);
    indent = MapValues.getInt(args, "indent", indent);
    heading = MapValues.getInt(args, "heading", heading);
    align = MapValues.getString(args, "align", align);
    breakPage = MapValues.getBoolean(args, "breakPage", breakPage);
    prefix = MapValues.getString(args, "prefix", prefix);
    // backColor changes only when the key is present; a present but unparsable value sets it to
    // null.
    if (args.containsKey("backColor"))
      backColor = ColorUtil.parseColor(MapValues.getString(args, "backColor", ""), null);
  }

/* 属性 */
  public HashMap getAttributes() {
    HashMap args = super.getAttributes();
    args.put("lineSpacing", String.valueOf(lineSpacing));
    args.put("indent", String.valueOf(indent));
    args.put("heading", String.valueOf(heading));
    args.put("align", align);
    args.put("prefix", prefix);
    args.put("breakPage", String.valueOf(breakPage));
    args.put("backColor", ColorUtil.toHex(backColor));
    //保留xml属性
    args.putAll(extraAttributes);
    return args;
  }

  protected Object getResolved(String key) {
    if (key.equals("text"))
      return toString();
    return super.getResolved(key);
  }

  public Object clone() {
    return new TextParagraph(document, this.getAttributes());
  }

  /**
   * 构建段落前缀的图元或文字 供layout()使用
   * @return
   */
  public ArrayList buildPrefixShapes() {
    // Returns null, not an empty list, when there is no prefix; layout relies on that to skip
    // merging.
    ArrayList v = null;
    if (prefix.length() > 0) {
      v = new ArrayList(); //前缀shapes
      //前缀图片大小靠第一个子项
      int lh = 10;
      HashMap attrs;
      // Runs and images copy the first child's attributes, and an image is sized lh by lh from
      // that child's font size or element height, defaulting to 10.
      if (children.size() > 0) {
        //样式取自段落第一个子项
        ElementLayout fc = (ElementLayout) children.get(0);
        if (fc instanceof TextRun2)
          lh = ( (TextRun2) fc).font.getSize();
        else if (fc instanceof DocElement)
          lh = ( (DocElement) fc).height;
        attrs = fc.getAttributes();
      }else
        attrs = new HashMap();
      //生成打头的图片或文字图元
      String pfstr = expandPattern(prefix);
      // Splits the expanded prefix at each braced tag: for example "A{:p}B" gives a run "A", a
      // square image with url "p", then a run "B". When a tag starts at p, an empty text run is
      // still added before it.
      if (pfstr.indexOf("{") >= 0) {
        int p = 0;
        while (pfstr.indexOf('{', p) >= 0 && pfstr.indexOf('}',p) > pfstr.indexOf('{', p)){
          TextRun2 tr = new TextRun2(this.document, attrs);
          tr.text = pfstr.substring(p, pfstr.indexOf('{', p));
          v.add(tr);
          String es = pfstr.substring(pfstr.indexOf('{', p) + 1,
                                      pfstr.indexOf('}', p));
          if (es.startsWith(":")) { //imageUrl
            ImageElement img = new ImageElement(this.document, attrs);
            img.toolTip = "";
            img.width = lh;
            img.height = lh;
            img.imageUrl = es.substring(1);
            v.add(img);
          }
          else {
            TextRun2 tr2 = new TextRun2(this.document, attrs);
            tr2.text = es;
            v.add(tr2);
          }
          p = pfstr.indexOf('}',p) + 1;
        }
        if (pfstr.substring(p).length() > 0) {
          TextRun2 tr = new TextRun2(this.document, attrs);
          tr.text = pfstr.substring(p);
          v.add(tr);
        }
      }else {
        TextRun2 tr = new TextRun2(this.document, attrs);
        tr.text = pfstr;
        v.add(tr);
      }
    }
    return v;
  }

  /**
   * Empty means exactly one child that is a TextRun2 with zero-length text.
   */
  protected boolean isEmpty() {
    return (children.size() == 1 && children.get(0) instanceof TextRun2 &&
            ( (TextRun2) children.get(0)).text.length() == 0);
  }
  
  /**
   * 将段落分解为若干行显示块
   * @param g Graphics2D
   * @param top 段落在版面上的纵座标
   * @param maxWidth 行宽度
   * @param obstacles java.util.ArrayList 要绕开的障碍矩形列表
   * @param wordWrap 为true时按词段换行 否则按字换行
   * @return ArrayList 行block列表
   */
  public ArrayList layout(Graphics2D g, int top, int maxWidth,
                          ArrayList obstacles, boolean wordWrap) {

    // An empty paragraph skips the prefix and wrapping and returns one line of height lineSpacing
    // + 14.
    if (this.isEmpty()){ //空段落直接返回
      ArrayList r = new ArrayList();
      LineBox line = new LineBox(this, new ArrayList(), lineSpacing + 14, 0);
      r.add(line);
      return r;
    }

    availWidth = maxWidth - indent;
    ArrayList prefixItems = buildPrefixShapes();
    if (prefixItems != null) {
      prefixCount = prefixItems.size();
      // Prefix items are inserted at index 0 so both wrap methods treat them as ordinary leading
      // children.
      children.addAll(0, prefixItems); //将prefixItems合入段落开头
    }
    try {
      if (wordWrap)
        return wrapText(g, top, maxWidth, obstacles);
      else
        return wrapChars(g, top, maxWidth, obstacles);
    } finally {
      // Runs in finally so children are restored even when wrapping throws; it removes from the
      // front exactly as many items as were inserted.
      if (prefixItems != null) { //合入的前缀文字和图片要从段落中移去
        for (int j = 0; j < prefixItems.size(); j++){
          children.remove(0);
        }
      }
    }
  }

/**
 * 模板展开 返回文本填充后的字符串
 * @param str String
 * @return String
 */
private String expandPattern(String str) {
  // Copies the text between tags. Tags starting with ":" are kept braced for buildPrefixShapes.
  // Other tags are replaced by numerals from numberPattern, or dropped when numberPattern is null
  // or empty.
  StringBuffer sb = new StringBuffer();
  int p = 0;
  while (str.indexOf('{', p) >= 0 && str.indexOf('}',p) > str.indexOf('{', p)){
    sb.append(str.substring(p, str.indexOf('{', p)));
    String tag = str.substring(str.indexOf('{', p) + 1,
                                str.indexOf('}', p));
    if (tag.startsWith(":")) //imageUrl
      sb.append("{").append(tag).append("}");
    else if (numberPattern != null && numberPattern.length() > 0){
      String[] nlen = numberPattern.split("\\.");
      // With numberPattern "2.3", a one-character tag gives numeralFor(tag char, 3), using only
      // the last level. A longer tag such as "a." gives numeralFor('a', 2) + "." + numeralFor('a',
      // 3), with the tag's remaining characters used as the separator.
      if (tag.length() == 1) {
        int lvl = Integer.parseInt(nlen[nlen.length - 1]);
        sb.append(Base64Codec.numeralFor(tag.charAt(0), lvl));
      }
      else if (tag.length() > 1) {
        String c = tag.substring(1);
        for (int j = 0; j < nlen.length; j++) {
          if (j > 0)
            sb.append(c);
          int lvl = Integer.parseInt(nlen[j]);
          sb.append(Base64Codec.numeralFor(tag.charAt(0), lvl));
        }
      }
    }
    p = str.indexOf('}',p) + 1;
  }
  sb.append(str.substring(p));
  return sb.toString();
}

  private static String strCharPunctuation =
      "\uff0c\u3001\u3002\uff0e\uff1b\uff1a\uff1f\uff01\ufe30\u2026\u2025\u2032\u2035\u3005\uff5e\u2016\u02c7\u02c9\ufe50\ufe51\ufe52?\ufe54\ufe55\ufe56\ufe57\uff5c\u2013\ufe31\u2014\ufe33\ufe34\ufe4f\uff08\uff09\ufe35\ufe36\uff5b\uff5d\ufe37\ufe38\u3014\u3015\ufe39\ufe3a\u3010\u3011\ufe3b\ufe3c\u300a\u300b\ufe3d\ufe3e\u3008\u3009\ufe3f\ufe40\u300c\u300d\ufe41\ufe42\u300e\u300f\ufe43\ufe44\ufe59\ufe5a\ufe5b\ufe5c\ufe5d\ufe5e\u2018\u2019\u201c\u201d\u301d\u301e\u02cb\u02ca";

  /**
   * Membership test against the fixed list above; wrapText and wrapChars use it to keep listed
   * characters off the start of a line.
   */
  public static boolean isPunctuation(char c) {
    if (strCharPunctuation.indexOf(String.valueOf(c)) >= 0)
      return true;
    return false;
  }

  /**
   * 按词段换行 绕开障碍
   * @param g Graphics2D
   * @param top int
   * @param maxWidth int
   * @param obstacles ArrayList
   * @return ArrayList
   */
  public ArrayList wrapText(Graphics2D g, int top, int maxWidth, ArrayList obstacles) {
    // Uses x for the pen position, maxY for the current line height, and top for the current
    // line's vertical position. It also mutates obstacles by adding frames for embedded runs and
    // shapes.
    ArrayList lines = new ArrayList();
    Object firstElement = null;
    int x = indent;
    int maxY = 0;
    ArrayList line = new ArrayList(); //当前行
    boolean needGetElement = true;
    // The nearest free frame to the right of indent at this top; a run that would cross its x is
    // broken there.
    FrameRect freeRect = FrameRect.findLeftmostAt(obstacles, indent, top, 10);
    nextChild:
    for (int j = 0; j < children.size(); j++) {
      // When needGetElement is false, firstElement is the leftover of a split run. The j-- before
      // each continue makes the loop revisit the same index with that leftover.
      if (needGetElement)
        firstElement = children.get(j); //首字串
      if (firstElement instanceof TextRun2) {
        TextRun2 firstChild = (TextRun2) firstElement;
        String str;
        // Fresh children are read through getText(), while leftovers use their raw text field,
        // which already holds the substring.
        if (needGetElement)
          str = firstChild.getText();
        else
          str = firstChild.text;
        g.setFont(TextRun2.fontFor(firstChild.font, str));
        Rectangle2D ext = TextRun2.measure(g, str);
        // Embedded runs never raise the line height.
        if (!firstChild.type.equals("embed") && ext.getHeight() + lineSpacing > maxY)
          maxY = (int) ext.getHeight() + lineSpacing;
        // The character-by-character scan happens only when the whole run would pass maxWidth,
        // reach the obstacle, or contain a newline; otherwise the run is kept whole below.
        if (x + (int) ext.getWidth() > maxWidth ||
            (freeRect != null && x + ext.getWidth() > freeRect.x) || //遇到障碍
            str.indexOf('\n') >= 0) { //超过边距或有换行
          //逐字累加宽度 找断点
          int p = 0;
          while (true) {
            // Reaching the end without a break means the run fits after all, so it is added
            // unchanged.
            if (p >= str.length()) {
              line.add(firstElement);
              needGetElement = true;
              continue nextChild;
            }
            if (str.charAt(p) != '\n') {
              ext = TextRun2.measure(g, String.valueOf(str.charAt(p)));
              // On hitting an obstacle, the text before p stays on this line. A LineBreak as wide
              // as the obstacle follows, x restarts at indent plus the obstacle's right edge, and
              // the rest of the string is retried as a leftover on the same line.
              if (freeRect != null && x + ext.getWidth() > freeRect.x) { //遇到障碍
                TextRun2 fragment = new TextRun2(firstChild.document,
                                                 firstChild.getAttributes());
                fragment.text = str.substring(0, p);
                line.add(fragment);
                if (firstChild.type.equals("embed")) {
                  Rectangle2D r2d = fragment.measure(g);
                  obstacles.add(new FrameRect(new Rectangle(x, top,(int)r2d.getWidth(),(int)r2d.getHeight())));
                }
                //换行
                LineBreak nl = new LineBreak(document);
                nl.width = freeRect.width;
                line.add(nl);
                //新行起点 紧接障碍右边
                x = indent + freeRect.x + freeRect.width;
                //下一可用矩形框
                freeRect = FrameRect.findLeftmostAt(obstacles, x, top, maxY);
                //跳过一次获取下一字串 余下文字重试
                TextRun2 tr = new TextRun2(firstChild.document, firstChild.getAttributes());
                tr.text = str.substring(p);
                needGetElement = false;
                j--;
                firstElement = tr;
                continue nextChild;
              }
              x += ext.getWidth();
            }
            // The break index p is the first character that pushes x past maxWidth, or the
            // newline; x already includes that character's width.
            if (x > maxWidth || str.charAt(p) == '\n')
              break; //取得断点
            p++;
          }
          //断点在一个单词中间时 退到该词之前
          if(p > 0 && isWordChar(str.charAt(p)) && isWordChar(str.charAt(p-1))){ //在一词段内
            for(int j2 = p - 1; j2 >= 0; j2--) //找断点前的非词字符
              if (!isWordChar(str.charAt(j2))) {
                p  = j2 + 1;
                break;
              }
          }
          //标点不放在行首 前移一字
          if(p > 1 && isPunctuation(str.charAt(p)) && !isPunctuation(str.charAt(p-1)))
            p--;
          TextRun2 tr = new TextRun2(firstChild.document, firstChild.getAttributes());
          // ext still holds the last measured character; when that is as wide as the usable width,
          // the character at p is kept on this line so the loop always advances.
          if (ext.getWidth() >= maxWidth - indent)
            tr.text = str.substring(0, p + 1);
          else
            tr.text = str.substring(0, p);
          if (str.charAt(p) == '\n') //保留换行符
            tr.text = tr.text + '\n';
          line.add(tr);
          if (firstChild.type.equals("embed")) {
            ext = tr.measure(g);
            obstacles.add(new FrameRect(new Rectangle(x, top,(int)ext.getWidth(),(int)ext.getHeight())));
          }
          //把本行放入block
          LineBox lb = new LineBox(this, line, maxY, x);
          lines.add(lb);
          //记下次x top
          x = indent;
          top += maxY;
          //下一可用矩形框
          freeRect = FrameRect.findLeftmostAt(obstacles, x, top, maxY);
          maxY = 0;
          line = new ArrayList();
          //余下字串留到下一行
          tr = new TextRun2(firstChild.document, firstChild.getAttributes());
          // Matches the cut above: the leftover starts after p when that character stayed on this
          // line or was a newline, otherwise at p.
          if (!(ext.getWidth() >= maxWidth - indent) && str.charAt(p) != '\n')
            tr.text = str.substring(p);
          else
            tr.text = str.substring(p + 1);
          needGetElement = false;
          j--;
          firstElement = tr;
          continue;
        }
        //本段行未超过边距 保留字
        if (firstChild.type.equals("embed")) {
          Rectangle2D r2d = ext;
          obstacles.add(new FrameRect(new Rectangle(x, top,(int)r2d.getWidth(),(int)r2d.getHeight())));
        }
        x += ext.getWidth();
        line.add(firstElement);
        needGetElement = true;
      }
      else
      if (firstElement instanceof ShapeElement) {
        ShapeElement se = (ShapeElement) firstElement;
        DocElement de;
        // A rotated element is measured through a new element built from its attributes and given
        // the rotated size, so the child's own width and height stay unchanged.
        if(se instanceof DocElement){
          de = (DocElement)se;
          de.updateSize();
          if(de.rotate != 0){
            de = new DocElement(de.document, de.getAttributes());
            Point wh = de.getRotatedSize();
            de.width = wh.x;
            de.height = wh.y;
          }
        }else{ //从ChartPainter来
          de = new DocElement(document);
          ChartPainter cp = (ChartPainter)se;
          // ChartPainter height is its endpoint bounding box plus the stroke weight.
          Rectangle bounds = new Rectangle(Math.min(cp.x1, cp.x2),
                                           Math.min(cp.y1, cp.y2),
                                           Math.abs(cp.x1 - cp.x2),
                                           Math.abs(cp.y1 - cp.y2));
          de.left -= cp.weight / 2.;
          de.width = bounds.width;
          de.height = bounds.height + (int)cp.weight;
          de.valign = cp.valign;
        }
        // Embed-aligned shapes become obstacles at the current position before the fit test, and
        // they never raise the line height.
        if(de.valign.equals("embed"))
          obstacles.add(new FrameRect(new Rectangle(x,top,de.width,de.height)));
        // A shape at least as wide as maxWidth stays on the current line before it closes; a
        // narrower shape starts the next line at indent, and that line's height begins at its
        // height plus lineSpacing.
        if (x + de.width > maxWidth) { //超过边距 换行 大于页宽也出去了
          if (de.width >= maxWidth) { //DocElement超过左右边界 塞到最左处
            line.add(se);
            x += de.width;
            if(!de.valign.equals("embed") && de.height + lineSpacing > maxY)
              maxY = de.height + lineSpacing;
          }
          //把本行放入block 判center/right对齐
          LineBox lb = new LineBox(this, line, maxY, x);
          if (x < maxWidth) {
            // Centering rounds the offset down to a multiple of 4: for maxWidth 400 and x 290,
            // (400-290)/2 = 55 becomes 52.
            if (this.align.equals("center")) {
              lb.offset = (maxWidth - x) / 2;
              lb.offset -= lb.offset % 4;
            }
            else
            if (this.align.equals("right"))
              lb.offset = maxWidth - x;
          }
          lines.add(lb);
          //随后换行应从indent开始
          line = new ArrayList();
          x = indent; //重左起点
          if(de.width < maxWidth){ //在indent后塞入
            line.add(se);
            x += de.width;
            maxY = this.lineSpacing + de.height;
          }else
            maxY = this.lineSpacing;
          needGetElement = true;
          continue;
        }
        //未超过边距 保留元素并记下次起点
        if(!de.valign.equals("embed") && de.height + lineSpacing > maxY)
          maxY = de.height + lineSpacing;
        x += de.width;
        line.add(se);
        needGetElement = true;
      }
    }
    //结束 未到边距的段落
    if (line.size() > 0) {
      LineBox lb = new LineBox(this, line, maxY, x);
      if (x < maxWidth) {
        if (this.align.equals("center"))
          lb.offset = (maxWidth - x) / 2;
        else
          if (this.align.equals("right"))
            lb.offset = maxWidth - x;
      }
      lines.add(lb);
    }
    //起点+=当前段落缩进 调对齐方式
    for (int j = 0; j < lines.size(); j++) {
      LineBox lb = (LineBox) lines.get(j);
      lb.align = this.align;
      if (lb.align.length() == 0)
        lb.align = "left";
      lb.offset += indent;
    }
    return lines;
  }
  
  /**
   * Only printable ASCII other than space, '!' and '%' counts as a word character, so any
   * character at 127 or above, including CJK text, can be broken anywhere.
   */
  public static boolean isWordChar(char c){
    if(c <= 32 || c >= 127 || c == '!' || c == '%')
      return false;
    return true;
  }
  
  /**
   * 按字换行
   * @param g Graphics2D
   * @param top int
   * @param maxWidth int
   * @param obstacles ArrayList
   * @return ArrayList
   */
  public ArrayList wrapChars(Graphics2D g, int top, int maxWidth, ArrayList obstacles) {
    //按字换行
    ArrayList lines = new ArrayList();
    Object o = null;
    int x = indent;
    // Each line's height starts at lineSpacing and grows with the largest glyph or element on it.
    int maxY = lineSpacing; //预先加入一行间距
    ArrayList line = new ArrayList(); //当前行
    double w = 0.;
    for (int j = 0; j < children.size(); j++) {
      o = children.get(j);
      if (o instanceof TextRun2) {
        TextRun2 firstChild = (TextRun2) o;
        String str = firstChild.getText();
        g.setFont(TextRun2.fontFor(firstChild.font, str));
        for (int p = 0; p < str.length(); p++) {
          // A newline closes the current line even when it is empty, and starts a new one at
          // indent.
          if(str.charAt(p) == '\n'){  //换行符
            lines.add(new LineBox(this, line, maxY, x, true));
            maxY = lineSpacing; //一行间距
            x = indent;
            line = new ArrayList();
            continue;
          }
          Rectangle2D ext = TextRun2.measure(g, String.valueOf(str.charAt(p)));
          // Characters below 256 advance by their measured width; others advance by their height,
          // and their width feeds the line height instead.
          if (str.charAt(p) < 256){
            w = ext.getWidth();
          }else //宽
            w = ext.getHeight();
          x = (int) (x + w);
          if(x >= maxWidth){ //行尾 超过边距
            // An overflowing character moves to the next line (p-- retries it) unless x lands
            // exactly on maxWidth, the character alone is as wide as the usable width, or it is
            // listed punctuation; in those cases it stays at the end of this line.
            if (x != maxWidth &&
                w < maxWidth - indent &&
                !TextParagraph.isPunctuation(str.charAt(p))) {
              //本字放不下 留到下一行
              p--;
            }
            else {
              TextRun2 tr = new TextRun2(firstChild.document, firstChild.getAttributes());
              tr.text = String.valueOf(str.charAt(p));
              line.add(tr);
              if (str.charAt(p) < 256) { //字高
                if (ext.getHeight() + lineSpacing > maxY)
                  maxY = (int) ext.getHeight() + lineSpacing;
              }else //横排字宽
                if (ext.getWidth() + lineSpacing > maxY)
                  maxY = (int) ext.getWidth() + lineSpacing;
            }
            //把本行放入block
            lines.add(new LineBox(this, line, maxY, x, true));
            maxY = lineSpacing; //一行间距
            x = indent;
            line = new ArrayList();
            continue;
          }
          // Each character becomes its own TextRun2 with the parent run's attributes.
          TextRun2 tr = new TextRun2(firstChild.document, firstChild.getAttributes());
          tr.text = String.valueOf(str.charAt(p));
          line.add(tr);
          if (str.charAt(p) < 256) { //字高
            if (ext.getHeight() + lineSpacing > maxY)
              maxY = (int) ext.getHeight() + lineSpacing;
          }else //横排字宽
            if (ext.getWidth() + lineSpacing > maxY)
              maxY = (int) ext.getWidth() + lineSpacing;
        }
      }
      else {
        DocElement de;
        if(o instanceof DocElement){
          de = (DocElement)o;
          de.updateSize();
          if(de.rotate != 0){
            de = new DocElement(de.document, de.getAttributes());
            Point wh = de.getRotatedSize();
            de.width = wh.x;
            de.height = wh.y;
          }
        }else{ //从ChartPainter来
          de = new DocElement(document);
          ChartPainter cp = (ChartPainter)o;
          Rectangle bounds = new Rectangle(Math.min(cp.x1, cp.x2),
                                           Math.min(cp.y1, cp.y2),
                                           Math.abs(cp.x1 - cp.x2),
                                           Math.abs(cp.y1 - cp.y2));
          de.width = bounds.width;
          de.height = bounds.height;
        }
        // Width and height are swapped on a placeholder element: its width, the original height,
        // is the advance along the line, while the line itself receives the original child o.
        int tmp = de.width;
        int h = de.height;
        de = new DocElement(document);
        de.width = h;
        de.height = tmp;
        if (x + de.width > maxWidth) { //超过边距 换行 大于页宽也出去了
          if (de.width >= maxWidth) { //DocElement超过左右边界 塞到最左处
            line.add(o);
            x += de.width;
            if(de.width + lineSpacing > maxY)
              maxY = de.width + lineSpacing;
          }
          //把本行放入block 判center/right对齐
          LineBox lb = new LineBox(this, line, maxY, x, true);
          if (x < maxWidth) {
            if (this.align.equals("center")) {
              lb.offset = (maxWidth - x) / 2;
              lb.offset -= lb.offset % 4;
            }
            else
            if (this.align.equals("right"))
              lb.offset = maxWidth - x;
          }
          lines.add(lb);
          //随后换行应从indent开始
          line = new ArrayList();
          x = indent; //重左起点
          if(de.width < maxWidth){ //在indent后塞入
            line.add(o);
            x += de.width;
            maxY = this.lineSpacing + de.height;
          }else
            maxY = this.lineSpacing;
          continue;
        }
        // The line height grows with the placeholder width, the original height, plus lineSpacing.
        if(de.width + lineSpacing > maxY)
          maxY = de.width + lineSpacing;
        x += de.width;
        line.add(o);
      }
    }
    //结束 未到边距的段落
    if (line.size() > 0) {
      LineBox lb = new LineBox(this, line, maxY, x, true);
      if (x < maxWidth) {
        if (this.align.equals("center")) {
          lb.offset = (maxWidth - x) / 2;
          lb.offset -= lb.offset % 4;
        }
        else
        if (this.align.equals("right"))
          lb.offset = maxWidth - x;
      }
      lines.add(lb);
    }
    //调每段(lb)行的对齐方式
    for (int j = 0; j < lines.size(); j++) {
      LineBox lb = (LineBox) lines.get(j);
      lb.align = this.align;
      if (lb.align.length() == 0)
        lb.align = "left";
      lb.offset += indent;
    }
    return lines;
  }
  
}
