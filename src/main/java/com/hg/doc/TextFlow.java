/*
 * Editable content of one paragraph: it wraps a TextParagraph model and keeps an items list of
 * TextRun and DocView objects built from the model's children. layoutLines breaks the items into
 * ItemRow lines for a given width, adding alignment, indent, line spacing and an optional drop-cap
 * prefix. getData writes the items back into the model after normalize drops empty runs and merges
 * neighbouring runs of equal style. The items and paragraphData.children lists are synchronised
 * only by the constructor and getData.
 */
package com.hg.doc;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

public class TextFlow implements Cloneable
{
	public TextParagraph paragraphData;
	public DocBuilder context;
	/**
	 * Holds only TextRun and DocView objects, in reading order.
	 */
	public ArrayList items=new ArrayList();
	/**
	 * Set by layoutLines to the width left after the indent.
	 */
	public int lineWidth=0;
	
	public Object clone()
	{
		// The copy gets a fresh paragraph from the same document plus these attributes, and a
		// clone of each item.
		TextFlow row=new TextFlow(context,paragraphData.document);
		row.paragraphData.setAttributes(paragraphData.getAttributes());
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextRun)
				row.items.add(((TextRun)item).clone());
			else
				row.items.add(((DocView)item).clone());
		}
		return row;
	}
	
	public String toString()
	{
		return getData().toString();
	}

	// 获取缩进
	public int getIndent()
	{
		return paragraphData.indent;
	}
	
	// 获取段落间距
	public int getSpacing()
	{
		return paragraphData.indent;
	}
	
	// 获取段后换行属性
	public boolean isBreakAfter()
	{
		return paragraphData.breakPage;
	}
	
	// 设置行距
	public void setLineSpacing(int sp)
	{
		paragraphData.putAttribute("lineSpacing",String.valueOf(sp));
	}
	
	// 设置缩进
	public void setIndent(int indent)
	{
		paragraphData.putAttribute("indent",String.valueOf(indent));
	}
	
	// 获取对齐值
	public String getAlign()
	{
		return paragraphData.align;
	}
	
	// 设置对齐值
	public void setAlign(String s)
	{
		paragraphData.putAttribute("align",s);
	}
	
	// 构造方法
	public TextFlow(DocBuilder context,XDoc data)
	{
		this(context,new TextParagraph(data));
	}
	
	public TextFlow(DocBuilder context,TextParagraph paragraphData)
	{
		this.context=context;
		this.paragraphData=paragraphData;
		// Children that are neither TextRun2 nor DocElement are skipped and get no item.
		for (int i=0;i<paragraphData.children.size();i++)
		{
			ElementLayout element=(ElementLayout)paragraphData.children.get(i);
			if (element instanceof TextRun2)
				items.add(new TextRun(this,(TextRun2)element));
			else if (element instanceof DocElement)
				items.add(DocView.fromElement(context,(DocElement)element));
		}
	}
	
	// 构造文本行
	public ArrayList layoutLines(int width)
	{
		// 空行布局
		if (items.size()==1 && items.get(0) instanceof TextRun 
			&& ((TextRun)items.get(0)).getText().length()==0)
		{
			// A paragraph holding only one empty run still takes one line, of height
			// lineSpacing+14 in units; this return skips the indent, spacing and drop-cap steps
			// below.
			ArrayList lines=new ArrayList();
			ItemRow line=new ItemRow(this,new ArrayList(),
				context.toUnits(paragraphData.lineSpacing+14));
			line.items.add(items.get(0));
			lines.add(line);
			return lines;
		}
		// Example: width 600 with an indent of 40 units leaves 560 for each line.
		int lineWidth0=width-context.toUnits(paragraphData.indent);
		lineWidth=lineWidth0;
		ArrayList lines=new ArrayList();
		Object item=null;
		// Running width of the line being built; this local, not the field, is what the loop
		// updates.
		int lineWidth=0;
		int lineHeight=0;
		ArrayList lineRuns=new ArrayList();
		boolean newItem=true;
		
		// 下沉文字布局
		TextRun dropCapText=null;
		// The drop cap copies the style of the first TextRun, or a default run if there is none,
		// and its width is counted at the start of the first line.
		if (paragraphData.prefix.length()!=0)
		{
			Iterator itor=items.iterator();
			while (itor.hasNext())
			{
				Object next=itor.next();
				if (next instanceof TextRun)
				{
					TextRun textRun=(TextRun)next;
					dropCapText=new TextRun(textRun);
					break;
				}
			}
			if (dropCapText==null)
				dropCapText=new TextRun(this,paragraphData.document);
			dropCapText.setText(paragraphData.prefix);
			lineWidth=(int)dropCapText.getRunWidth();
		}
		
		// 文本行聚合
		itemLoop:
		for (int i=0;i<items.size();i++)
		{
			// When newItem is false, item already holds the remainder of a split run, which is
			// laid out again at the same index.
			if (newItem)
				item=items.get(i);
			if (item instanceof TextRun) // 文字字块
			{
				TextRun chunk=new TextRun((TextRun)item);
				Rectangle2D r=TextRun.measureString(chunk.getScaledFont(),
					chunk.getText());
				if (r.getHeight()>lineHeight)
					lineHeight=(int)r.getHeight();
				// If the run does not fit or contains a newline, it is measured one character at a
				// time until it overflows or reaches a newline at index k.
				if (lineWidth+r.getWidth()>lineWidth0
					|| chunk.getText().indexOf('\n')>=0)
				{
					int k=0;
					for (;k<chunk.getText().length();k++)
					{
						if (chunk.getText().charAt(k)!='\n')
						{
							r=TextRun.measureString(chunk.getScaledFont(),
								String.valueOf(chunk.getText().charAt(k)));
							lineWidth+=r.getWidth();
						}
						if (lineWidth>lineWidth0 
							|| chunk.getText().charAt(k)=='\n')
							break;
					}
					// 逐字累计后仍未超出行宽, 转入下一项
					if (k>=chunk.getText().length())
						continue itemLoop;
					TextRun chunk1=new TextRun(chunk);
					chunk1.selStart=chunk.selStart;
					// At a newline, or when one character alone fills the line, character k stays
					// on this line; otherwise it starts the next. Example: "ab\ncd" breaks at k=2,
					// giving "ab\n" and the remainder "cd".
					if (r.getWidth()>=lineWidth0 
						|| chunk.getText().charAt(k)=='\n')
						chunk1.setText(chunk.getText().substring(0,k+1));
					else
						chunk1.setText(chunk.getText().substring(0,k));
					lineRuns.add(chunk1);
					// The finished line keeps the tallest height measured so far; width and height
					// then restart at zero.
					lineWidth=0;
					lines.add(new ItemRow(this,lineRuns,lineHeight));
					lineHeight=0;
					lineRuns=new ArrayList();
					chunk1=new TextRun(chunk);
					if (r.getWidth()>=lineWidth0
						|| chunk.getText().charAt(k)=='\n')
						chunk1.setText(chunk.getText().substring(k+1));
					else
						chunk1.setText(chunk.getText().substring(k));
					item=chunk1;
					newItem=false;
					// Moving i back makes the loop's increment revisit this index, now holding the
					// remainder.
					i--;
				}
				else
				{
					lineWidth+=r.getWidth();
					lineRuns.add(chunk);
					newItem=true;
				}
			}
			else if (item instanceof DocView) // 文档元素
			{
				DocView element=(DocView)item;
				int h=element.getHeight();
				// An element counts as its width minus twice the margin, e.g. width 100 with
				// margin 5 counts as 90.
				if (lineWidth+element.getWidth()-context.margin()*2>lineWidth0)
				{
					// An element at least as wide as the line closes the current line with it; a
					// narrower one starts the next line.
					if (element.getWidth()>=lineWidth0)
					{
						lineRuns.add(element);
						lineWidth+=element.getWidth()-context.margin()*2;
						if (h-context.margin()*2>lineHeight)
							lineHeight=element.getHeight()-context.margin()*2;
					}
					ItemRow line=new ItemRow(this,lineRuns,lineHeight);
					if (lineWidth<lineWidth0) // 行未撑满宽度, 按段落样式调整
					{
						if (getAlign().equals("center"))
						{
							int x=(lineWidth0-lineWidth)/2;
							// The centring offset is rounded down to a multiple of the margin,
							// e.g. (560-300)/2=130 with margin 4 gives 128.
							if (context.margin()>0)
								x-=x%context.margin();
							line.offsetX=x;
						}
						else if (getAlign().equals("right"))
							line.offsetX=lineWidth0-lineWidth;
					}
					lines.add(line);
					lineRuns=new ArrayList();
					if (element.getWidth()<lineWidth0)
					{
						lineRuns.add(element);
						lineWidth=element.getWidth()-context.margin()*2;
						lineHeight=h-context.margin()*2;
					}
					else
					{
						lineWidth=0;
						lineHeight=0;
					}
				}
				else
				{
					if (h-context.margin()*2>lineHeight)
						lineHeight=h-context.margin()*2;
					lineWidth+=element.getWidth()-context.margin()*2;
					lineRuns.add(element);
				}
				newItem=true;
			}
		}
		
		// 进行段落最后一行布局
		if (lineRuns.size()>0)
		{
			// The last line is aligned the same way as lines closed by an element; lines broken
			// inside text get no alignment offset.
			ItemRow line=new ItemRow(this,lineRuns,lineHeight);
			if (lineWidth<lineWidth0) // 行未撑满宽度, 按段落样式调整
			{
				if (getAlign().equals("center"))
				{
					line.offsetX=(lineWidth0-lineWidth)/2;
					if (context.margin()>0)
						line.offsetX-=line.offsetX%context.margin();
				}
				else if (getAlign().equals("right"))
				{
					line.offsetX=lineWidth0-lineWidth;
				}
			}
			lines.add(line);
		}
		
		// 行定位
		for (int i=0;i<lines.size();i++)
		{
			ItemRow line=(ItemRow)lines.get(i);
			// Spacing and indent are added after alignment, so alignment offsets are measured from
			// the indented start.
			line.top+=context.toUnits(paragraphData.lineSpacing); // 行间距调整
			line.offsetX+=context.toUnits(paragraphData.indent); // 缩进调整
		}
		
		// 下沉文字行的设置
		if (dropCapText!=null)
		{
			// Only the first line carries the drop cap.
			if (lines.size()!=0)
			{
				((ItemRow)lines.get(0)).prefix=dropCapText;
			}
		}
		return lines;
	}
	
	// 获取段落数据
	public ElementLayout getData()
	{
		// Children are rebuilt from items on every call; each run contributes its style object and
		// each element its toElement result.
		paragraphData.children.clear();
		normalize();
		
		// 获取段落内容
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextRun) // 文字字块
			{
				paragraphData.children.add(((TextRun)item).style);
			}
			else if (item instanceof DocView) // 文档元素
			{
				paragraphData.children.add(((DocView)item).toElement());
			}
		}
		return paragraphData;
	}
	
	// 内容规整化
	public void normalize()
	{
		// last tracks only an unbroken sequence of runs, because an element resets it; e.g. bold
		// "a", bold "b", element, bold "c" become "ab", element, "c".
		TextRun last=null;
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextRun) // 文字字块
			{
				TextRun sd=(TextRun)item;
				if (sd.getText().length()==0)
				{
					items.remove(i);
					i--;
				}
				else if (last==null)
				{
					last=sd;
				}
				else if (last.equalsStyle(sd))
				{
					last.setText(last.getText()+sd.getText());
					items.remove(i);
					i--;
				}
				else
				{
					last=sd;
				}
			}
			else
			{
				last=null;
			}
		}
		// An emptied paragraph keeps one empty run, which is the case layoutLines treats as a
		// blank line.
		if (items.size()==0)
		{
			TextRun sd=new TextRun(this,paragraphData.document);
			items.add(sd);
		}
	}
	
	// 替换
	public void replaceIn(String str1,String str2,int mask)
	{
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof DocView)
				((DocView)item).replaceIn(str1,str2,mask);
			else if (item instanceof TextRun)
				((TextRun)item).replaceInAll(str1,str2,mask);
		}
		// Extra paragraph attributes are rewritten with the same arguments as the text.
		Iterator itor=paragraphData.extraAttributes.keySet().iterator();
		while (itor.hasNext())
		{
			String key=(String)itor.next();
			String value=(String)paragraphData.extraAttributes.get(key);
			value=TemplateRewriter.rewriteTemplate(value,str1,str2,mask);
			paragraphData.extraAttributes.put(key,value);
		}
	}
	
	// 设置段后换行属性
	public void setBreakAfter(boolean breakAfter)
	{
		paragraphData.breakPage=breakAfter;
	}
	
	// 内容赋值
	public void setContentFrom(TextFlow src)
	{
		// Only the model is copied, and the children list shares src's element objects; this
		// object's items stay unchanged, so a later getData rebuilds children from them.
		paragraphData.setAttributes(src.paragraphData.getAttributes());
		paragraphData.children.clear();
		paragraphData.children.addAll(src.paragraphData.children);
	}
}
