/*
 * Document model shared by templates and run results. It holds body paragraphs, free shapes,
 * background and foreground layers, paper, metadata, parameter definitions and values, connection
 * and data set definitions, and XML data. During a run, parameters resolve from runtime values
 * first, then from their definitions. Named data sets are fetched through connections opened on
 * first use and are cached until closeConn. XPath lookups resolve relative paths against the top
 * of xpathStack, and element lookups search paragraphs, then shapes, then the two layers.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * 文档：一个模板或一个运行结果。正文段落、自由图形、背景层和前景层，纸张，元数据，参数，数据源。
 * 运行模板为 TextUtil.buildDoc(session, doc, params)，返回新的结果文档。
 */
public class XDoc {

	/** 正文段落(TextParagraph) */
	public ArrayList paraList = new ArrayList();
	/** 自由图形 */
	public ArrayList shapeList = new ArrayList();
	/** 背景层 */
	public DocElement backRect;
	/** 前景层 */
	public DocElement frontRect;
	/** 正文栏数 */
	public int column = 1;
	/** 排版方向 h横排 v竖排 */
	public String layoutFlow = "h";
	/** 奇偶页装订偏移 */
	public int excursion = 0;
	/** 显示比例 */
	public double scale = 1;
	public StyleSheet styles;
	private PageSize paper = new PageSize();

	/** 运行结果：页数、当前页号(从1起)、当前标题 */
	public int pageCount = 0;
	public int pageNo = 0;
	public String heading = "";
	/** 标题树(Heading) */
	public ArrayList heads = new ArrayList();
	/** 输出中的打印器，不输出时为null */
	public DocPrinter print;
	/** 需要合并重复头行 */
	public boolean runHead = false;

	/** 元数据 title, author, corporation, description, createDate, modifyDate */
	public HashMap metaMap = new HashMap();
	/** 参数定义(DocParam) */
	public ArrayList params = new ArrayList();
	/** 参数值 */
	public HashMap paramVals = new HashMap();
	/** 数据连接定义 名称->PoolConfig */
	public HashMap connMap = new HashMap();
	/** 数据集定义 名称->DataSetRef */
	public HashMap rowSetMap = new HashMap();
	/** 已打开的连接 名称->DocConn */
	private HashMap openConns = new HashMap();
	/** 已取得的数据集 名称->RowSet */
	private HashMap rowSets = new HashMap();

	/** XML数据 */
	public Document xdata;
	public String xdataUrl = "";
	/** 当前XML数据行路径栈 */
	public ArrayList xpathStack = new ArrayList();

	public Date createTime = new Date();
	/** 文件路径 */
	public String url = "";

	public XDoc() {
		styles = new StyleSheet(this);
		backRect = new DocElement(this);
		frontRect = new DocElement(this);
		// 背景层和前景层缺省无边框、无边距
		backRect.padding = 0;
		frontRect.padding = 0;
		backRect.color = null;
		frontRect.color = null;
	}

	public PageSize getPaper() {
		return paper;
	}

	public void setPaper(PageSize paper) {
		this.paper = paper;
	}

	public int intScale(int v) {
		// Truncates toward zero; 7 at scale 1.5 gives 10.
		return (int) (v * scale);
	}

	public int intScale(double v) {
		return (int) (v * scale);
	}

	public String getMeta(String key) {
		return getMeta(key, "");
	}

	public String getMeta(String key, String def) {
		Object v = metaMap.get(key);
		return v == null ? def : v.toString();
	}

	/**
	 * 按order排序的参数，order相同时保持定义次序
	 */
	public ArrayList getOrderParams() {
		ArrayList list = new ArrayList(params);
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return ((DocParam) a).order - ((DocParam) b).order;
			}
		});
		return list;
	}

	public void setParamVals(Map vals) {
		// Copies into a new map, so later changes to the caller's map are not seen; null leaves no
		// values.
		paramVals = new HashMap();
		if (vals != null) {
			paramVals.putAll(vals);
		}
	}

	/**
	 * 参数值：先取运行时给的值，再取参数定义的缺省值(可含{% %}模板)，都没有时为def。参数名不区分大小写
	 */
	public String getParam(String name, String def, Session session) throws HgException {
		Object v = getIgnoreCase(paramVals, name);
		if (v != null) {
			return v.toString();
		}
		for (int i = 0; i < params.size(); i++) {
			DocParam p = (DocParam) params.get(i);
			// The first definition with a matching name and a non-empty value wins; a definition
			// with an empty value is skipped and the search goes on.
			if (p.name.equalsIgnoreCase(name) && p.value != null && p.value.length() > 0) {
				// Templates are expanded only when a session is given; without one, the raw value
				// is returned.
				if (session != null && p.value.indexOf("{%") >= 0) {
					return TextUtil.expandTemplate(session, p.value);
				}
				return p.value;
			}
		}
		return def;
	}

	private static Object getIgnoreCase(Map map, String key) {
		// Tries an exact lookup first, then scans the keys. When several keys differ only in case,
		// which one wins depends on the map's iteration order.
		Object v = map.get(key);
		if (v == null) {
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object k = it.next();
				if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
					return map.get(k);
				}
			}
		}
		return v;
	}

	/**
	 * 按名称查找图元：正文、自由图形、背景层、前景层
	 */
	public ElementLayout getElement(String name) {
		ArrayList all = new ArrayList();
		all.addAll(paraList);
		all.addAll(shapeList);
		all.add(backRect);
		all.add(frontRect);
		for (int i = 0; i < all.size(); i++) {
			// Searches paragraphs, shapes, background and foreground in that order; the first
			// match wins.
			ElementLayout e = ((ElementLayout) all.get(i)).findByName(name);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	private ElementLayout findObj(String name) {
		ElementLayout e = getElement(name);
		// Only after the exact findByName search fails are ids compared ignoring case, depth-first
		// through children in the same order.
		if (e == null) {
			ArrayList all = new ArrayList();
			all.addAll(paraList);
			all.addAll(shapeList);
			all.add(backRect);
			all.add(frontRect);
			for (int i = 0; i < all.size() && e == null; i++) {
				e = findIgnoreCase((ElementLayout) all.get(i), name);
			}
		}
		return e;
	}

	private static ElementLayout findIgnoreCase(ElementLayout e, String name) {
		if (e.id != null && e.id.equalsIgnoreCase(name)) {
			return e;
		}
		for (int i = 0; i < e.children.size(); i++) {
			ElementLayout r = findIgnoreCase((ElementLayout) e.children.get(i), name);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * 数据图元(数据列表、表格单元)的当前值：字段值，或n(行数)、i(行号)等特殊值
	 */
	public Object getObjVal(String obj, String val, String def) {
		ElementLayout e = findObj(obj);
		Object v = null;
		if (e instanceof ElementBase) {
			v = ((ElementBase) e).getSpecialValue(val);
		} else if (e instanceof TableCell) {
			// 表格单元先取当前行的字段，再取n、i、ri、ci等
			v = ((TableCell) e).getFieldValue(val);
			// An empty field value counts as missing, so the cell falls back to its resolved
			// value.
			if (v == null || "".equals(v)) {
				v = e.getResolved(val);
			}
		} else if (e != null) {
			v = e.getResolved(val);
		}
		// An empty-string result is also replaced by def.
		return v == null || "".equals(v) ? def : v;
	}

	/**
	 * 图元的属性值，运行中取展开后的值
	 */
	public Object getObjAtt(String obj, String att, String def) {
		ElementLayout e = findObj(obj);
		Object v = null;
		if (e != null) {
			v = e.getResolved(att);
			// The value resolved during a run is preferred; the stored attribute is the fallback.
			if (v == null) {
				v = e.getAttribute(att);
			}
		}
		return v == null ? def : v;
	}

	/**
	 * 多语言翻译，语言取参数_lang，没有译文时返回原文
	 */
	public String translate(Session session, String key) throws HgException {
		String lang = getParam("_lang", "", session);
		String r = null;
		// With no _lang value, or no LanguageTable instance, the key itself is returned.
		if (lang.length() > 0 && LanguageTable.instance != null) {
			r = LanguageTable.instance.translate(lang, key);
		}
		return r == null ? key : r;
	}

	/**
	 * 取文档定义的连接，没有该名称的连接时为null
	 */
	public DocConn getConn(Session session, String name) throws HgException {
		// An unknown name gives null, and getRowSet then queries through the session.
		if (name == null || connMap.get(name) == null) {
			return null;
		}
		DocConn conn = (DocConn) openConns.get(name);
		if (conn == null) {
			// Each connection is opened on first request and cached by name until closeConn, so
			// one run reuses it.
			conn = new DocConn((com.hg.util.PoolConfig) connMap.get(name));
			openConns.put(name, conn);
		}
		return conn;
	}

	public void closeConn() {
		for (Iterator it = openConns.values().iterator(); it.hasNext();) {
			((DocConn) it.next()).close();
		}
		openConns.clear();
		// Also clears the cached data sets, so the next run queries again.
		rowSets.clear();
	}

	/**
	 * 查询：连接名为空时在会话上执行
	 */
	public RowSet getRowSet(Session session, String connName, String sql) throws HgException {
		// Templates are expanded before the connection is chosen, so {% %} parts of the SQL are
		// filled from the session.
		if (sql != null && sql.indexOf("{%") >= 0) {
			sql = TextUtil.expandTemplate(session, sql);
		}
		DocConn conn = getConn(session, connName);
		if (conn != null) {
			return conn.query(sql);
		}
		return TextUtil.queryLimitedRows(session, sql);
	}

	/**
	 * 命名数据集，取过的数据集在文档运行期间重用，refresh时重取
	 */
	public RowSet getRowSet(Session session, String rowSetName, String connName, String sql, boolean refresh)
			throws HgException {
		// Keys are lowercased, so cache lookups ignore case; an unnamed query is never cached.
		String key = rowSetName == null ? "" : rowSetName.toLowerCase();
		RowSet rs = key.length() > 0 && !refresh ? (RowSet) rowSets.get(key) : null;
		if (rs == null) {
			// An explicit sql overrides the definition; otherwise the definition is looked up
			// ignoring case. For getRowSet(s, "Orders", true), the key "orders" skips the cache,
			// the Orders definition supplies the connection and SQL, and the fresh result replaces
			// the cached one.
			if ((sql == null || sql.length() == 0) && key.length() > 0) {
				DataSetRef ref = (DataSetRef) getIgnoreCase(rowSetMap, rowSetName);
				if (ref == null) {
					throw new HgException("数据集" + rowSetName + "不存在");
				}
				connName = ref.conn;
				sql = ref.sql;
			}
			rs = getRowSet(session, connName, sql);
			if (key.length() > 0) {
				rowSets.put(key, rs);
			}
		}
		return rs;
	}

	public RowSet getRowSet(Session session, String rowSetName, boolean refresh) throws HgException {
		return getRowSet(session, rowSetName, null, null, refresh);
	}

	/**
	 * 从xdataUrl读入XML数据
	 */
	public void readXdoc(Session session) throws HgException {
		if (xdataUrl != null && xdataUrl.length() > 0) {
			// The URL is expanded only when a session is given and the URL contains a template.
			String u = session != null && xdataUrl.indexOf("{%") >= 0 ? TextUtil.expandTemplate(session, xdataUrl) : xdataUrl;
			xdata = XmlUtil.read(u, null);
		}
	}

	/**
	 * 以给定结点为根设置XML数据，null时清除
	 */
	public void setRootElement(org.dom4j.Element root) {
		// The root is copied, so the caller's tree is neither attached to this document nor
		// changed by it.
		xdata = root == null ? null : org.dom4j.DocumentHelper.createDocument(root.createCopy());
	}

	/** 相对路径接在当前行路径后 */
	private String fullXPath(String xpath) {
		if (!xpath.startsWith("/") && xpathStack.size() > 0) {
			// Plain concatenation: a top of "/root/row[2]/" plus "name" gives "/root/row[2]/name",
			// which is why getXSet's paths end in a slash.
			return xpathStack.get(xpathStack.size() - 1) + xpath;
		}
		return xpath;
	}

	/**
	 * XML数据值
	 * @param asXml 为true时返回节点的XML文本
	 */
	public Object getXVal(String xpath, String def, boolean asXml) {
		if (xdata == null) {
			return def;
		}
		Node node = xdata.selectSingleNode(fullXPath(xpath));
		if (node == null) {
			return def;
		}
		// A missing document or node gives def; asXml returns the node's markup instead of its
		// string value.
		return asXml ? node.asXML() : node.getStringValue();
	}

	/**
	 * XML节点名
	 */
	public String getXName(String xpath) {
		if (xdata == null) {
			return "";
		}
		Node node = xdata.selectSingleNode(fullXPath(xpath));
		return node == null ? "" : node.getName();
	}

	/**
	 * XML节点集：一列$XPATH，值为各节点的路径加"/"
	 */
	public RowSet getXSet(String xpath) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("$XPATH"));
		RowSet rs = new RowSet(fields);
		if (xdata != null) {
			List nodes = xdata.selectNodes(fullXPath(xpath));
			for (int i = 0; i < nodes.size(); i++) {
				// Each node's unique path plus "/" fills the single column, in the prefix form
				// that fullXPath concatenates with.
				rs.add().data[0] = ((Node) nodes.get(i)).getUniquePath() + "/";
			}
		}
		return rs;
	}
}
