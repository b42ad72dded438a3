/*
 * Lists columns for a node reached by an XPath: one per child element, one per attribute and a
 * final text column, each a VARCHAR CaseField whose expression extends the $xpath marker and whose
 * display name sits under the ALISE key.
 */
package com.hg.swing.tree;

import com.hg.sql.CaseField;
import com.hg.swing.browser.RelationNode;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 路径数据列列表
 */
public class XPathColumn extends RelationNode
{
	/**
	 * 可能指定的文档
	 */
	private Element element;
	/**
	 * XPath路径
	 */
	private String xpath;

	public XPathColumn(Element element, String xpath)
	{
		super(null, null, 0, null);
		this.element = element;
		this.xpath = xpath;
	}

	public String getQualifiedName()
	{
		// e.g. xpath /a/b gives xs('/a/b').
		return "xs('" + xpath + "')";
	}

	public String getLabel()
	{
		String tempName = xpath;
		// Keeps the last step and drops a leading @: /root/item/@id gives id and /root/item gives
		// item.
		if (tempName.lastIndexOf("/") >= 0)
		{
			tempName = tempName.substring(tempName.lastIndexOf("/") + 1);
		}
		if (tempName.startsWith("@"))
			return tempName.substring(1);
		else
			return tempName;
	}

	public static ArrayList buildColumns(Node node)
	{
		ArrayList columns = new ArrayList();
		if (node != null)
		{
			if (node instanceof Element)
			{
				Element currentElement = (Element)node;
				//查询选定节点的所有下级结点
				List list = currentElement.elements();
				String oldId = "";
				// Children sharing a name each get their own column, so two item children give two
				// identical columns.
				for (int i = 0; i < list.size(); i++)
				{
					String nodeName = ((Element)list.get(i)).getName();
					CaseField field = new CaseField("xv($xpath||'/"+ nodeName
							+ "')", Types.VARCHAR);
					field.caseMap.put("ALISE", nodeName);
					columns.add(field);
				}
				//查询选定节点所有属性列表
				list = currentElement.attributes();
				for (int i = 0; i < list.size(); i++)
				{
					String attributeName = ((Attribute) list.get(i)).getName();
					CaseField field = new CaseField("xv($xpath||'/@"
							+ attributeName + "')", Types.VARCHAR);
					field.caseMap.put("ALISE", attributeName);
					columns.add(field);
				}
			}
			
			// Every non-null node, element or not, gets this text column last; a null node gives
			// an empty list.
			String [] xpathArray = new String [] {"xv($xpath)"};
			String [] nameArray = new String [] {"文本"};
			for (int i = 0; i < xpathArray.length; i++)
			{
				CaseField field = new CaseField(xpathArray[i], Types.VARCHAR);
				field.caseMap.put("ALISE", nameArray[i]);
				columns.add(field);
			}	
		}      
		return columns;
	}
	
	public ArrayList loadFields() throws HgException
	{
		// selectSingleNode returns the first match or null, and null yields no columns.
		Node node = element.selectSingleNode(xpath);		
		return buildColumns(node);
	}
}
