package com.hg.doc;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

public class TextFlow implements Cloneable
{
	public Paragraph paragraphData;
	public DocEditor context;
	public ArrayList items=new ArrayList();
	public int lineWidth=0;
	
	/**
	 * Text chunks and views are cloned one by one; the paragraph data is copied through setData,
	 * not shared.
	 */
	public Object clone()
	{
		TextFlow row=new TextFlow(context,paragraphData.style);
		row.paragraphData.setData(paragraphData.getData());
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextChunk)
				row.items.add(((TextChunk)item).clone());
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
		return paragraphData.spacing;
	}
	
	// 获取段后换行属性
	public boolean isBreakAfter()
	{
		return paragraphData.breakAfter;
	}
	
	// 设置行距
	public void setLineSpacing(int sp)
	{
		paragraphData.setAttribute("lineSpacing",String.valueOf(sp));
	}
	
	// 设置缩进
	public void setIndent(int indent)
	{
		paragraphData.setAttribute("indent",String.valueOf(indent));
	}
	
	// 获取对齐值
	public String getAlign()
	{
		return paragraphData.align;
	}
	
	// 设置对齐值
	public void setAlign(String s)
	{
		paragraphData.setAttribute("align",s);
	}
	
	// 构造方法
	public TextFlow(DocEditor context,XDoc data)
	{
		this(context,new Paragraph(data));
	}
	
	public TextFlow(DocEditor context,Paragraph paragraphData)
	{
		this.context=context;
		this.paragraphData=paragraphData;
		// Only text runs and element data become items; other child kinds are dropped from the
		// flow.
		for (int i=0;i<paragraphData.children.size();i++)
		{
			Element2 element=(Element2)paragraphData.children.get(i);
			if (element instanceof TextRun)
				items.add(new TextChunk(this,(TextRun)element));
			else if (element instanceof ElementData)
				items.add(DocView.fromElement(context,(ElementData)element));
		}
	}
	
	// 构造文本行
	public ArrayList layoutLines(int width)
	{
		// 空行布局
		if (items.size()==1 && items.get(0) instanceof TextChunk 
			&& ((TextChunk)items.get(0)).getText().length()==0)
		{
			ArrayList lines=new ArrayList();
			TextLine line=new TextLine(this,new ArrayList(),
				context.toUnits(paragraphData.indent+14));
			line.runs.add(items.get(0));
			lines.add(line);
			return lines;
		}
		// The usable width excludes the paragraph spacing, which is added back as an x offset when
		// lines are positioned.
		int lineWidth0=width-context.toUnits(paragraphData.spacing);
		lineWidth=lineWidth0;
		ArrayList lines=new ArrayList();
		Object item=null;
		// This local shadows the lineWidth field; the field keeps the available width, while this
		// tracks how much of the current line is used.
		int lineWidth=0;
		int lineHeight=0;
		ArrayList lineRuns=new ArrayList();
		boolean newItem=true;
		
		// 下沉文字布局
		TextChunk dropCapText=null;
		if (paragraphData.leadText.length()!=0)
		{
			Iterator itor=items.iterator();
			while (itor.hasNext())
			{
				Object next=itor.next();
				if (next instanceof TextChunk)
				{
					TextChunk textRun=(TextChunk)next;
					dropCapText=new TextChunk(textRun);
					break;
				}
			}
			if (dropCapText==null)
				dropCapText=new TextChunk(this,paragraphData.style);
			dropCapText.setText(paragraphData.leadText);
			// The lead text's width is reserved at the start of the first line, so body text
			// begins after the drop cap.
			lineWidth=(int)dropCapText.getWidth();
		}
		
		// 文本行聚合
		itemLoop:
		for (int i=0;i<items.size();i++)
		{
			if (newItem)
				item=items.get(i);
			if (item instanceof TextChunk) // 文字字块
			{
				TextChunk chunk=new TextChunk((TextChunk)item);
				Rectangle2D r=TextChunk.measure(chunk.getFont(),
					chunk.getText());
				if (r.getHeight()>lineHeight)
					lineHeight=(int)r.getHeight();
				if (lineWidth+r.getWidth()>lineWidth0
					|| chunk.getText().indexOf('\n')>=0)
				{
					// When the chunk overflows or contains a newline, characters are measured one
					// at a time to find the break position k.
					int k=0;
					for (;k<chunk.getText().length();k++)
					{
						if (chunk.getText().charAt(k)!='\n')
						{
							r=TextChunk.measure(chunk.getFont(),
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
					TextChunk chunk1=new TextChunk(chunk);
					chunk1.setOffset(chunk.getOffset());
					// A newline, or a single character wider than the line, stays on the current
					// line; otherwise the character that overflowed starts the next line.
					if (r.getWidth()>=lineWidth0 
						|| chunk.getText().charAt(k)=='\n')
						chunk1.setText(chunk.getText().substring(0,k+1));
					else
						chunk1.setText(chunk.getText().substring(0,k));
					lineRuns.add(chunk1);
					lineWidth=0;
					lines.add(new TextLine(this,lineRuns,lineHeight));
					lineHeight=0;
					lineRuns=new ArrayList();
					chunk1=new TextChunk(chunk);
					if (r.getWidth()>=lineWidth0
						|| chunk.getText().charAt(k)=='\n')
						chunk1.setText(chunk.getText().substring(k+1));
					else
						chunk1.setText(chunk.getText().substring(k));
					// The remainder is processed again at the same index: newItem is false and i
					// is decremented so the loop does not fetch the next item.
					item=chunk1;
					newItem=false;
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
				if (element instanceof BoxElement)
					h+=context.toUnits(((BoxElement)element).elementData.extraHeight);
				// Element widths and heights include the editor margin on both sides, which is
				// subtracted here.
				if (lineWidth+element.getWidth()-context.margin()*2>lineWidth0)
				{
					// An element at least as wide as the line gets a line of its own instead of
					// wrapping to the next one.
					if (element.getWidth()>=lineWidth0)
					{
						lineRuns.add(element);
						lineWidth+=element.getWidth()-context.margin()*2;
						if (h-context.margin()*2>lineHeight)
							lineHeight=element.getHeight()-context.margin()*2;
					}
					TextLine line=new TextLine(this,lineRuns,lineHeight);
					if (lineWidth<lineWidth0) // 行未撑满宽度, 按段落样式调整
					{
						if (getAlign().equals("center"))
						{
							int x=(lineWidth0-lineWidth)/2;
							// The centered offset is rounded down to a multiple of the margin, for
							// example 37 with margin 5 becomes 35.
							if (context.margin()>0)
								x-=x%context.margin();
							line.x=x;
						}
						else if (getAlign().equals("right"))
							line.x=lineWidth0-lineWidth;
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
			TextLine line=new TextLine(this,lineRuns,lineHeight);
			if (lineWidth<lineWidth0) // 行未撑满宽度, 按段落样式调整
			{
				if (getAlign().equals("center"))
				{
					line.x=(lineWidth0-lineWidth)/2;
					if (context.margin()>0)
						line.x-=line.x%context.margin();
				}
				else if (getAlign().equals("right"))
				{
					line.x=lineWidth0-lineWidth;
				}
			}
			lines.add(line);
		}
		
		// 行定位
		for (int i=0;i<lines.size();i++)
		{
			TextLine line=(TextLine)lines.get(i);
			line.y+=context.toUnits(getIndent()); // 行间距调整
			line.x+=context.toUnits(paragraphData.spacing); // 缩进调整
		}
		
		// 下沉文字行的设置
		if (dropCapText!=null)
		{
			if (lines.size()!=0)
			{
				((TextLine)lines.get(0)).dropCap=dropCapText;
			}
		}
		return lines;
	}
	
	// 获取段落数据
	public Element2 getData()
	{
		// Children are rebuilt from the items after normalize, so the paragraph data matches the
		// current view contents.
		paragraphData.children.clear();
		normalize();
		
		// 获取段落内容
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextChunk) // 文字字块
			{
				paragraphData.children.add(((TextChunk)item).run);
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
		TextChunk last=null;
		for (int i=0;i<items.size();i++)
		{
			Object item=items.get(i);
			if (item instanceof TextChunk) // 文字字块
			{
				TextChunk sd=(TextChunk)item;
				// Empty chunks are removed, and adjacent chunks that can merge are joined; a
				// non-text item ends the merge run.
				if (sd.getText().length()==0)
				{
					items.remove(i);
					i--;
				}
				else if (last==null)
				{
					last=sd;
				}
				else if (last.canMerge(sd))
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
		// A paragraph is never left without items: one empty chunk in the paragraph style is
		// added.
		if (items.size()==0)
		{
			TextChunk sd=new TextChunk(this,paragraphData.style);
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
			else if (item instanceof TextChunk)
				((TextChunk)item).replaceIn(str1,str2,mask);
		}
		// Attribute values are replaced too, not only the text content.
		Iterator itor=paragraphData.attributes.keySet().iterator();
		while (itor.hasNext())
		{
			String key=(String)itor.next();
			String value=(String)paragraphData.attributes.get(key);
			value=Strings.replace(value,str1,str2,mask);
			paragraphData.attributes.put(key,value);
		}
	}
	
	// 设置段后换行属性
	public void setBreakAfter(boolean breakAfter)
	{
		paragraphData.breakAfter=breakAfter;
	}
	
	// 内容赋值
	public void setContentFrom(TextFlow src)
	{
		paragraphData.setData(src.paragraphData.getData());
	}
}
