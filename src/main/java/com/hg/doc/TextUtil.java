/*
 * Static helpers that build a result document from an XDoc template and evaluate the template
 * expressions inside it. A static initializer registers the document functions, both full names
 * and short aliases, in FuncExpr.funcClassMap and installs ExpressionResolver as the variable
 * resolver, so this runs once when the class is first used. buildDoc is the main path: it stores
 * the source and result documents in the session's resultCache under XDOC_KEY and RES_XDOC_KEY,
 * resolves paragraphs, shapes, layers, metadata and styles into the new document, and removes
 * those keys in finally. The other helpers expand {% %} and #...# templates, check conditions,
 * load XML data, print through javax.print, and open a private local-database session.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.jdbc.LocalConnection;
import com.hg.sql.Condition;
import com.hg.sql.ExprUtil;
import com.hg.sql.FuncExpr;
import com.hg.sql.ParseContext;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.util.Base64Codec;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapValues;
import com.hg.util.RowSetFormatter;
import com.hg.util.ScriptEvaluator;
import com.hg.util.SysManager;
import com.hg.util.XmlUtil;

import java.awt.Graphics2D;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 与文档操作相关的辅助方便
 * 
 */
public class TextUtil
{

    /**
     * Session会话参数关键字，用来引用XDoc
     */
    public static final String XDOC_KEY = "$XDOC$";

    /**
     * Session会话参数关键字，用来保存解析后的XDoc对象
     */
    public static final String RES_XDOC_KEY = "$RESXDOC$";

    // 下面是合并重复头行用到的变量名称,在Session中使用

    /**
     * 结果文档的段落结构
     */
    public static final String HEAD_PARAS_KEY = "headParas";

    /**
     * 头行序号列表
     */
    public static final String HEAD_PARA_INXS_KEY = "headParaInxs";

    /**
     * 头行列表
     */
    public static final String HEAD_PARA_ROWS_KEY = "headParaRows";

    /**
     * 函数分派表
     */
    public static HashMap dbFuncMap = new HashMap();
    /**
     * SysManager.init runs before any function is registered. Each name maps to an implementing
     * class name. V, A, P, S, Q, T, XV, XN and XS map to the same classes as their DOC_ forms, so
     * both spellings resolve to the same function.
     */
    static
    {
        SysManager.init();
        FuncExpr.funcClassMap.put("DOC_VAL",
                "com.hg.sql.func.FuncDocVal");
        FuncExpr.funcClassMap.put("DOC_ATT",
                "com.hg.sql.func.FuncDocAtt");
        FuncExpr.funcClassMap.put("DOC_PARAM",
                "com.hg.sql.func.FuncDocParam");
        FuncExpr.funcClassMap.put("DOC_SET",
                "com.hg.sql.func.FuncDocSet");
        FuncExpr.funcClassMap.put("DOC_QRY",
                "com.hg.sql.func.FuncDocQry");
        FuncExpr.funcClassMap.put("DOC_TRANS",
                "com.hg.sql.func.FuncDocTrans");
        FuncExpr.funcClassMap.put("DOC_XVAL",
                "com.hg.sql.func.FuncDocXVal");
        FuncExpr.funcClassMap.put("DOC_XNAME",
                "com.hg.sql.func.FuncDocXName");
        FuncExpr.funcClassMap.put("DOC_XSET",
                "com.hg.sql.func.FuncDocXSet");

        FuncExpr.funcClassMap.put("V",
                "com.hg.sql.func.FuncDocVal");
        FuncExpr.funcClassMap.put("A",
                "com.hg.sql.func.FuncDocAtt");
        FuncExpr.funcClassMap.put("P",
                "com.hg.sql.func.FuncDocParam");
        FuncExpr.funcClassMap.put("S", "com.hg.sql.func.FuncDocSet");
        FuncExpr.funcClassMap.put("Q", "com.hg.sql.func.FuncDocQry");
        FuncExpr.funcClassMap.put("T",
                "com.hg.sql.func.FuncDocTrans");
        FuncExpr.funcClassMap.put("XV",
                "com.hg.sql.func.FuncDocXVal");
        FuncExpr.funcClassMap.put("XN",
                "com.hg.sql.func.FuncDocXName");
        FuncExpr.funcClassMap.put("XS",
                "com.hg.sql.func.FuncDocXSet");
        FuncExpr.funcClassMap.put("CHARSET",
                "com.hg.sql.func.FuncCharsetList");
        FuncExpr.funcClassMap.put("PRINTER",
                "com.hg.sql.func.PrinterListFunction");

        FuncExpr.funcClassMap.put("HS", "com.hg.sql.func.HeaderListFunction");
        FuncExpr.funcClassMap.put("HI", "com.hg.sql.func.HeaderRowFunction");
        FuncExpr.funcClassMap.put("HT", "com.hg.sql.func.FuncHeadPara");
        FuncExpr.funcClassMap.put("HP",
                "com.hg.sql.func.FuncHeadColumn");

        // 变量解析代理使用文档模板变量解析器
        SqlExpression.variables = new ExpressionResolver();
    }

    /**
     * 提取结果集数据的条数限制，0表示无限
     */
    public static int rowLimit = 0;

    /**
     * 从XML文本构建出文档。此过程中文档处理逻辑关键字被处理
     * 
     * @param session 会话
     * @param orgxdoc 原XDOC文本
     * @param params 参数名值对
     * @return 构建的文档
     * @throws HgException 解析异常
     */
    public static XDoc buildDocFromText(Session session, String orgxdoc,
            Map params) throws HgException
    {
        // Same as buildDocFromTextFlag with compact set to false.
        return buildDoc(session, XmlReader.parse(orgxdoc,false), params);
    }
 
    
    /**
     * 从XML文本构建出文档。此过程中文档处理逻辑关键字被处理
     * 
     * @param session 会话
     * @param orgxdoc 原XDOC文本
     * @param params 参数名值对
     * @param compact 紧凑解析模式
     * @return 构建的文档
     * @throws HgException 解析异常
     */
    public static XDoc buildDocFromTextFlag(Session session,
                    String orgxdoc, Map params, boolean compact) throws HgException
    {
            return buildDoc(session, XmlReader.parse(orgxdoc,compact),
                            params);
    }
    

    /**
     * 将文档内容文本中的脚本语句解析为最终的呈现文档内容。此过程中文档处理逻辑关键字被处理
     * 
     * @param session 会话参数，为空时创建私有会话并在结束时关闭
     * @param orgdoc 原文档
     * @param params 参数名值对
     * @return 构建的文档
     * @throws HgException 解析异常
     */
    public static XDoc buildDoc(Session session, XDoc orgdoc, Map params)
            throws HgException
    {
        XDoc resultdoc = new XDoc();
        boolean fromPool = false;
        // Without a caller session, a private one is created here and closed in finally; fromPool
        // records that this method owns it.
        if(session == null)
        {
        	session = createDocConnection(orgdoc);
        	fromPool = true;
        }
        if (params == null)
        {
        	params = new HashMap();
        }
        // The scale changes only when _scale is present, so an absent key keeps orgdoc's current
        // scale.
        if(params.containsKey("_scale"))
        {
        	orgdoc.scale = MapValues.getDouble(params,"_scale",1D);
        }
        // Both documents are published before resolving, so code running under this session can
        // fetch them through getDoc and getResDoc; finally removes them again.
        session.resultCache.put(RES_XDOC_KEY, resultdoc);
        session.resultCache.put(XDOC_KEY, orgdoc);

        try
        {
            orgdoc.setParamVals(params);
            // Parameter values become result metadata here; metadata keys copied later with the
            // same name overwrite them.
            resultdoc.metaMap.putAll(orgdoc.paramVals);
            // The XML data source is chosen in order: the _xdataobj object, then non-empty _xdata
            // text, otherwise _xdataurl (defaulting to the document's current xdataUrl) loaded by
            // readXdoc.
            if(params.containsKey("_xdataobj"))
            {
            	orgdoc.xdata = XmlUtil.fromObj(params.get("_xdataobj"));
            }else if(MapValues.getString(params,"_xdata","").length() > 0)
            {
            	try
                {
					orgdoc.xdata = DocumentHelper.parseText(MapValues.getString(params,"_xdata",""));
				} catch (DocumentException e)
				{
					// Malformed _xdata aborts the whole build, and the cleanup in finally still
					// runs.
					throw new HgException("参数_xdata不是标准的xml数据格式",e);
				}
            }else
            {
            	orgdoc.xdataUrl = MapValues.getString(params,"_xdataurl",orgdoc.xdataUrl);
            	orgdoc.readXdoc(session);
            }
            // Resolving starts from an empty xpath stack, so nothing left over from an earlier
            // build affects it.
            orgdoc.xpathStack.clear();

            resultdoc.setPaper(orgdoc.getPaper());

            // Paragraphs and then shapes are wrapped in one temporary element so a single resolve
            // pass handles them. The loop below splits the resolved children by type: ShapeElement
            // goes to shapeList and anything else to paraList.
            DocElement rdoc = new DocElement(orgdoc);
            rdoc.children.addAll(orgdoc.paraList);
            rdoc.children.addAll(orgdoc.shapeList);
            rdoc = (DocElement) rdoc.resolve(session);
            for (int i = 0; i < rdoc.children.size(); i++)
            {
                if (rdoc.children.get(i) instanceof ShapeElement)
                {
                    resultdoc.shapeList.add(rdoc.children.get(i));
                } else
                {
                    resultdoc.paraList.add(rdoc.children.get(i));
                }
            }
            // 解析背景层图元
            resultdoc.backRect = (DocElement) orgdoc.backRect.resolve(session);
            // 解析前景层图元
            resultdoc.frontRect = (DocElement) orgdoc.frontRect.resolve(session);
            // Column, layout flow and excursion settings are copied unchanged; they are not
            // resolved.
            resultdoc.column = orgdoc.column;
            resultdoc.layoutFlow = orgdoc.layoutFlow;
            resultdoc.excursion = orgdoc.excursion;

            // Each metadata value except modifyDate is expanded as a {% %} template. modifyDate is
            // not copied at all, and createDate is then set to the build time.
            for (String s_key : (Set<String>) orgdoc.metaMap.keySet())
            {
                if (s_key.equals("modifyDate"))
                {
                    continue;
                }
                resultdoc.metaMap.put(s_key, expandTemplate(session, orgdoc
                        .getMeta(s_key)));
            }
            resultdoc.metaMap.put("createDate", DateUtil.nowDateTime());
            // 合并重复的头行
            if (orgdoc.runHead)
            {
                // Merging repeated header rows takes a second pass. The paragraph tree of the
                // first result and two empty lists are placed in the session. The result's own
                // paragraphs and shapes are then resolved again, and the final paraList and
                // shapeList come from that pass.
                session.resultCache.put(HEAD_PARAS_KEY, ParaNode
                        .buildTree(resultdoc));
                session.resultCache.put(HEAD_PARA_INXS_KEY,
                        new ArrayList());
                session.resultCache.put(HEAD_PARA_ROWS_KEY,
                        new ArrayList());
                rdoc.children.clear();
                rdoc.children.addAll(resultdoc.paraList);
                rdoc.children.addAll(resultdoc.shapeList);
                rdoc.resolveChildren(session);
                resultdoc.paraList = rdoc.getRows();
                resultdoc.shapeList = rdoc.getChildren();
            }
            // ArrayList.clone is shallow, so the result shares the style entries but gets its own
            // list.
            resultdoc.styles.items = (ArrayList) orgdoc.styles.items.clone();
            // 复制样式配置数据
            if(orgdoc.styles.current != null)
            {
            	// The current style tree is copied with the result document as owner.
            	resultdoc.styles.setCurrent(ElementLayout.copyTree(resultdoc, orgdoc.styles.current));
            }
            
            // The _style parameter switches to another named style only when orgdoc has a current
            // style and the name differs from its id. A name that findByName cannot find leaves
            // the copied current style in place.
            String styleName = orgdoc.getParam("_style","",session);
            if(styleName != null && orgdoc.styles.current != null && !styleName.equals(orgdoc.styles.current.id))
            {
            	ElementLayout vec = orgdoc.styles.findByName(styleName);
                if(vec != null)
                {
                	resultdoc.styles.setCurrent(ElementLayout.copyTree(resultdoc, vec));
                }
            }
            return resultdoc;
        } finally
        {
        	// A session passed in by the caller stays open; only one created at the top of this
        	// method is closed.
        	orgdoc.closeConn();
            session.resultCache.remove(XDOC_KEY);
            session.resultCache.remove(RES_XDOC_KEY);
            if(fromPool)
            {
            	session.close();
            }
        }
    }

    /**
     * 将段落分割为若干组：如果段落含有子段落，则子段落各自独立成一组，
     * 相邻的其它内容合并为新的段落，新段落沿用主段落的属性
     * 
     * @param paras 接受拆分结果的容器
     * @param para 主段落(primary paragraph)
     */
    public static void splitParaGroups(ArrayList paras, TextParagraph para)
    {
        // The first scan only checks whether any child is itself a paragraph; if none is, para is
        // added unchanged.
        boolean hasChild = false;
        for (int i = 0; i < para.children.size(); i++)
        {
            if (para.children.get(i) instanceof TextParagraph)
            {
                hasChild = true;
                break;
            }
        }
        if (hasChild)
        {
            // Example: children [t1, P1, t2, t3, P2] give the group list new(t1), P1, new(t2, t3),
            // P2. Each new paragraph is built with the map returned by para.getAttributes.
            HashMap paraAttrs = para.getAttributes();
            TextParagraph npara = null;
            for (int i = 0; i < para.children.size(); i++)
            {
                if (para.children.get(i) instanceof TextParagraph)
                {
                    if (npara != null)
                    {
                        paras.add(npara);
                        npara = null;
                    }
                    paras.add(para.children.get(i));
                } else
                {
                    if (npara == null)
                    {
                        npara = new TextParagraph(para.document, paraAttrs);
                    }
                    npara.children.add(para.children.get(i));
                }
            }
            // Adds the run of non-paragraph children that follows the last sub-paragraph.
            if (npara != null)
            {
                paras.add(npara);
            }
        } else
        {
            paras.add(para);
        }
    }

    /**
     * 将文档输出到对应的打印机上进行打印
     * 
     * @param doc 待打印的文档
     * @param prtname 打印机名称，为空时使用默认打印机
     * @throws HgException 打印异常
     */
    public static void printDoc(XDoc doc, String prtname)throws HgException
    {
        // Only services that accept a Printable (SERVICE_FORMATTED.PRINTABLE) are listed.
        PrintRequestAttributeSet as = new HashPrintRequestAttributeSet();
        DocFlavor.SERVICE_FORMATTED myDocFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintService[] ps = PrintServiceLookup.lookupPrintServices(
                myDocFlavor, as);
        PrintService pservice = null;
        // A named printer must match a service name exactly (String.equals, so case-sensitive); a
        // null or empty name uses the system default.
        if (prtname != null && prtname.length() != 0)
        {
            for (int i = 0; i < ps.length; i++)
            {
                if (ps[i].getName().equals(prtname))
                {
                    pservice = ps[i];
                    break;
                }
            }
        } else
        {
            pservice = PrintServiceLookup.lookupDefaultPrintService();
        }

        if (pservice != null)
        {
            as.add(new JobName("XDOC", Locale.getDefault()));
            PageSize paper = doc.getPaper();
            // Paper sizes are in document units, and dividing by DocLoader2.dpi gives inches. A
            // width of 8.5×dpi becomes 8.5 inches, and findMedia picks the standard media size
            // closest to that.
            as.add(MediaSize.findMedia(paper.getWidth()
                    / DocLoader2.dpi, paper.getHeight()
                    / DocLoader2.dpi, MediaSize.INCH));
            // The printable area covers the whole page from the origin, so no margin is requested.
            as.add(new MediaPrintableArea(0, 0,
                    paper.getWidth() / DocLoader2.dpi,
                    paper.getHeight() / DocLoader2.dpi,
                    MediaPrintableArea.INCH));
            // Only a width strictly greater than the height gives landscape; a square page prints
            // portrait.
            if (paper.width > paper.height)
            {
                as.add(OrientationRequested.LANDSCAPE);
            } else
            {
                as.add(OrientationRequested.PORTRAIT);
            }
            DocPrintJob pj = pservice.createPrintJob();
            HashDocAttributeSet dra = new HashDocAttributeSet();
            DocPrinter dp = new DocPrinter(doc);
            SimpleDoc d = new SimpleDoc(dp, myDocFlavor, dra);

            // Java printing measures in 72 points per inch. Setting the scale to 72/dpi during the
            // job maps one document unit onto points, and finally restores the caller's scale even
            // if printing fails.
            double scale = doc.scale;
            try
            {
                doc.scale = 72.0F / DocLoader2.dpi;
                pj.print(d, as);
            } catch (Exception e)
            {
                throw new HgException(e);
            } finally
            {
                doc.scale = scale;
            }
        } else
        {
            // Also reached when no default service exists; prtname is then null or empty in the
            // message.
            throw new HgException("打印服务" + prtname + "不存在");
        }
    }

    /**
     * 通过表达式解析程序和表达式，对表达式进行求值逻辑(变量替换、求值、比较、返回布尔值)
     * 
     * @param session 表达式运行的会话
     * @param expr 表达式
     * @return 表达式的布尔值
     * @throws HgException 表达式解析异常
     */
    public static boolean checkCondition(Session session, String expr)
            throws HgException
    {
        // Only the first statement of expr is evaluated; anything after it is ignored.
        expr = ExprUtil.splitStatements(expr)[0];
        Condition cond = new Condition(null, expr);
        return cond.evaluate(session);
    }

    /**
     * 根据模板语法(<code>{% HqlExpr %}</code>)解析文本
     * 
     * @param session 会话
     * @param tplate 模板
     * @return 模板值
     */
    public static String expandTemplate(Session session, String tplate)
    {
    	return expandTemplateEscaped(session,tplate,false);
    }
    
    /**
     * 
     * 根据模板语法(<code>{% HqlExpr %}</code>)解析文本，
     * 以“!”开头的表达式作为语句在会话中执行
     * 
     * @param session 会话
     * @param tplate 模板
     * @param escapeAll 是否将所有的#号做转义处理,转义后为##
     * @return 模板值
     */
    public static String expandTemplateEscaped(Session session, String tplate,boolean escapeAll)
    {
        // Each {% expr %} is replaced by its value and the text between them is copied. Example:
        // "a{%x%}b" copies "a", evaluates "x", appends its value, then appends "b".
        StringBuffer out = new StringBuffer();
        String remain = tplate;
        int inx = remain.indexOf("{%");
        if (inx >= 0)
        {
            while (inx >= 0)
            {
                if (inx > 0)
                {
                    out.append(remain.substring(0, inx));
                }
                remain = remain.substring(inx + 2);
                inx = remain.indexOf("%}");
                // inx > 0 means a closing %} follows non-empty text. "{%%}" (inx 0) just drops the
                // two marker characters. If no %} follows, the opening {% is dropped and the rest
                // stays as plain text.
                if (inx > 0)
                {
                    String expr = remain.substring(0, inx).trim();
                    if (expr.length() > 0)
                    {
                        try
                        {
                        	// A leading "!" runs the rest as a statement on the session. A RowSet
                        	// result is rendered by RowSetFormatter.toText, and any other result
                        	// is appended as text. session.result is cleared afterwards, so the
                        	// next statement starts clean.
                        	if(expr.charAt(0) == '!')
                        	{
                        		expr = expr.substring(1).trim();
                        		if(expr.length() > 0)
                        		{
                        			session.execute(expr);
                        			if(session.result instanceof RowSet)
                            		{
                                		out.append(RowSetFormatter
                                                .toText((RowSet)session.result));
                            		} else
                            		{
                            			// With escapeAll, each # becomes ##, which
                            			// formatPageHeading turns back into a single # instead of
                            			// reading it as an expression marker.
                            			if(escapeAll && session.result.toString().indexOf("#") >= 0)
                                    	{
                                    		out.append(Base64Codec.replace(session.result.toString(),"#", "##"));
                                    	}else
                                    	{
                                    		out.append(session.result);
                                    	}
                            		}
                        			session.result = null;
                        		}
                        	}else
                        	{
                        		// A plain expression uses only its first statement. DATE values
                        		// are formatted with DateUtil, a RowSet contributes only its cell
                        		// (0,0) or nothing if empty, and other values are appended as they
                        		// are.
                        		expr = ExprUtil.splitStatements(expr)[0];
                                SqlExpression vval = new SqlExpression(null,expr);
                                vval.execute(session);
                                if (vval.dataType == Types.DATE)
                                {
                                    out.append(DateUtil
                                            .formatDateTime((Date) vval.value));
                                } else if (vval.value instanceof RowSet)
                                {
                                    RowSet rset = (RowSet) vval.value;
                                    {
                                        if (rset.size() > 0
                                                && rset.fieldSize() > 0)
                                        {
                                        	if(escapeAll && String.valueOf(rset.getCellValue(0, 0)).indexOf("#") >= 0)
                                        	{
                                        		out.append(Base64Codec.replace(rset.getCellValue(0, 0).toString(),"#", "##"));
                                        	}else
                                        	{
                                        		out.append(rset.getCellValue(0, 0));
                                        	}
                                        }
                                    }
                                } else
                                {
                                	if(escapeAll && vval.value.toString().indexOf("#") >= 0)
                                	{
                                		out.append(Base64Codec.replace(vval.value.toString(),"#", "##"));
                                	}else
                                	{
                                		out.append(vval.value);
                                	}
                                }
                        	}
                        } catch (Exception ex)
                        {
                            out
                                    .append("{%")
                                    .append(remain.substring(0, inx))
                                    .append("/*")
                                    .append(ex.getMessage())
                                    .append("*/")
                                    .append("%}");
                        }
                    }
                    // Skips past the %} so the search for the next {% starts after this
                    // expression.
                    remain = remain.substring(inx + 2);
                } else
                {
                    if (inx == 0)
                    {
                        remain = remain.substring(2);
                    }
                }
                inx = remain.indexOf("{%");
            }
        }
        // Text after the last expression is appended; a template with no {% comes back as an
        // unchanged copy.
        out.append(remain);
        return out.toString();
    }

    /**
     * 从会话的数据库连接执行查询，并按rowLimit限制最大条数
     * 
     * @param session 会话
     * @param qry 查询
     * @return 查询结果
     * @throws HgException 查询异常
     */
    public static com.hg.data.RowSet queryLimitedRows(Session session,
            String qry) throws HgException
    {
        com.hg.data.RowSet rset = session.queryRowSet(qry);
        // A rowLimit of zero or less means no limit. With rowLimit 100 and 250 rows, the result is
        // a new RowSet with cloned fields and the first 100 rows.
        if (rowLimit > 0 && rset.size() > rowLimit)
        {
            com.hg.data.RowSet rset1 = new com.hg.data.RowSet(rset
                    .cloneFields());
            for (int i = 0; i < rowLimit; i++)
            {
                rset1.add(rset.get(i));
            }
            return rset1;
        }
        return rset;
    }

    /**
     * 创建一个用于解析文档数据的会话， 这个会话使用私有数据库
     * 这个会话的AutoCommit=false
     * 
     * @param xdoc 文档
     * @return 创建的会话，连接失败时返回null
     */
    public static Session createDocConnection(XDoc xdoc)
    {
        LocalConnection conn = null;
        // A non-empty doc.db property selects the local database to open; doc.dbuser and
        // doc.dbpass supply the login.
        if (SysManager.getProperty("doc.db", "")
                .length() > 0)
        {
            try
            {
                Class.forName("com.hg.jdbc.HgLocDriver");
                conn = (LocalConnection) DriverManager.getConnection("jdbc:hg:loc:"
                                         + SysManager.getProperty("doc.db",
                                                 "$ram"),
                                         SysManager.getProperty("doc.dbuser", "hg"),
                                         SysManager.getProperty("doc.dbpass", "hg"));
            } catch (Exception ex)
            {
                Log.error(HgException.getStackTraceMsg(ex));
            }
        }
        // If doc.db is unset or connecting failed, an in-memory $ram database is tried next;
        // failures are only logged.
        if (conn == null)
        {
            try
            {
                Class.forName("com.hg.jdbc.HgLocDriver");
                conn = (LocalConnection) DriverManager.getConnection("jdbc:hg:loc:$ram", "hg", "hg");

            } catch (Exception ex)
            {
                Log.error(HgException.getStackTraceMsg(ex));
            }
        }

        Session session = null;
        // If both attempts fail, null is returned and nothing is put in a cache.
        if (conn != null)
        {
            // autoClose is turned off, and the document is stored under XDOC_KEY so getDoc works
            // on the new session straight away.
            conn.autoClose = false;
            session = conn.session;
            session.resultCache.put(TextUtil.XDOC_KEY, xdoc);
            try
            {
                // A failure to switch off auto-commit is logged, and the session is still
                // returned.
                session.setAutoCommit(false);
            } catch (HgException e)
            {
                Log.error(e.getStackTraceMsg());
            }
        }
        return session;
    }
    
    /**
     * 从会话查询文档文档
     * 
     * @param session 会话
     * @return 上下文关联的文档
     */
    public static XDoc getDoc(Session session)
    {
        // Returns whatever buildDoc, createDocConnection or setDoc last stored under XDOC_KEY.
        return (XDoc) session.resultCache.get(XDOC_KEY);
    }
    
    /**
     * 从会话查询文档结果文档
     * 
     * @param session 会话
     * @return 上下文关联的文档
     */
    public static XDoc getResDoc(Session session)
    {
        return (XDoc) session.resultCache.get(RES_XDOC_KEY);
    }

    /**
     * 记录会话对应的文档 setDoc(session,doc);
     * 
     * @param session 会话
     * @param doc 与会话关联的文档
     */
    public static void setDoc(Session session, XDoc doc)
    {
        session.resultCache.put(XDOC_KEY, doc);
    }
    
    /**
     * 记录会话对应的结果文档 setResDoc(session,doc);
     * 
     * @param session 会话
     * @param doc 与会话关联的文档
     */
    public static void setResDoc(Session session, XDoc doc)
    {
        session.resultCache.put(RES_XDOC_KEY, doc);
    }

    /**
     * 检查图形元素的动态显示条件
     * 
     * @param shape 图形元素
     * @return true 满足条件，false不满足条件
     */
    public static boolean checkShapeCondition(ElementLayout shape)
    {
        // Only a ShapeElement with a non-empty visible expression is tested; any other element
        // counts as visible.
        boolean vval = true;
        if (shape instanceof ShapeElement && ((ShapeElement)shape).visible != null
                && ((ShapeElement)shape).visible.length() > 0)
        {
            try
            {
                // PAGENO and PAGECOUNT come from the shape's document, so the result can differ
                // from page to page.
                ParseContext context = new ParseContext(null);
                context.variables.put("PAGENO",
                        new Long(shape.document.pageNo));
                context.variables.put("PAGECOUNT",
                        new Long(shape.document.pageCount));

                Condition cond = new Condition(context, ExprUtil.splitStatements(((ShapeElement)shape).visible)[0]);
                vval = cond.evaluate(null);
            } catch (Exception ex)
            {
                // Any failure while parsing or evaluating hides the shape.
                vval = false;
            }
        }
        return vval;
    }

    /**
     * 处理文档标题中以#号括起的表达式。
     * 
     * PAGENO参数指当前正在输出的打印页编号 PAGECOUNT参数指当前正在输出时打印页面数量，
     * HEADING参数为文档标题，XDOC参数为文档本身。##解析为一个#号。
     * 
     * @param orgheading 标题源文本
     * @param orgdoc 文档
     * @return 解析得到的标题
     */
    public static String formatPageHeading(String orgheading, XDoc orgdoc)
    {

        // Text between pairs of # is evaluated with PAGENO, PAGECOUNT, HEADING and XDOC available.
        // Example: "Page #PAGENO# of #PAGECOUNT#" with pageNo 2 and pageCount 5 gives "Page 2 of
        // 5".
        if (orgheading.length() > 0 && orgheading.indexOf("#") >= 0)
        {
            String remain = orgheading;
            StringBuffer heading = new StringBuffer();

            int inx = remain.indexOf("#");
            ParseContext context = new ParseContext(null);
            context.variables.put("PAGENO", new Long(orgdoc.pageNo));
            context.variables.put("PAGECOUNT", new Long(orgdoc.pageCount));
            context.variables.put("HEADING", orgdoc.heading);
            context.variables.put("XDOC", orgdoc);
            if (inx >= 0)
            {
                while (inx >= 0)
                {
                    if (inx > 0)
                    {
                        heading.append(remain.substring(0, inx));
                    }
                    remain = remain.substring(inx + 1);
                    inx = remain.indexOf("#");
                    // inx > 0 means a closing # follows non-empty text. A text made only of blanks
                    // is dropped along with both # marks.
                    if (inx > 0)
                    {
                        String expr = remain.substring(0, inx).trim();
                        if (expr.length() > 0)
                        {
                            try
                            {
                                expr = ExprUtil.splitStatements(expr)[0];
                                SqlExpression vval = new SqlExpression(context,expr);
                                // No session is passed, so the expression can only use the context
                                // variables and functions that do not need a session.
                                vval.execute(null);
                                if (vval.dataType == Types.DATE)
                                {
                                    heading.append(DateUtil
                                            .formatDateTime((Date) vval.value));
                                } else if (vval.value instanceof RowSet)
                                {
                                    RowSet rset = (RowSet) vval.value;
                                    {
                                        if (rset.size() > 0
                                                && rset.fieldSize() > 0)
                                        {
                                            heading.append(rset
                                                    .getCellValue(0, 0));
                                        }
                                    }
                                } else
                                {
                                    heading.append(vval.value);
                                }
                            } catch (Exception ex)
                            {
                                heading.append("#").append(remain.substring(0, inx)).append(
                                    		"/*").append(ex.getMessage()).append("*/").append(
                                    		"#");
                            }
                        }
                        remain = remain.substring(inx + 1);
                    } else
                    {
                        // "##" (closing # right after the opening one) yields a single literal #.
                        if (inx == 0)
                        {
                            heading.append("#");
                            remain = remain.substring(1);
                        } else
                        {
                            // An opening # with no closing # is put back and the loop stops, so
                            // the rest is kept as literal text.
                            remain = '#' + remain;
                            break;
                        }
                    }
                    inx = remain.indexOf("#");
                }
            }
            heading.append(remain);
            return heading.toString();
        } else
        {
            return orgheading;
        }
    }

    /**
     * 加载XML文档数据。XML数据的来源支持几种：
     * SQL:、BSH:、XML:开头的字符串，以&lt;?xml开头的XML文本，其余按路径读取
     * 
     * @param session 会话
     * @param url 表达式
     * @return XML文档数据
     * @throws HgException 加载异常
     */
    public static Document loadXml(Session session, String url)
            throws HgException
    {
        Document doc;
        // Prefixes are matched on an uppercase copy, so "sql:" and "SQL:" both work, while
        // substrings are cut from the original url.
        String urlup = url.toUpperCase();
        if (urlup.startsWith("SQL:"))
        {
            // An empty query or any failure in querying or parsing yields an empty Document with
            // no root element.
            String subql = url.substring(4);
            if (subql.length() > 0)
            {
                try
                {
                    RowSet rset = session.queryRowSet(subql);
                    String xml = RowSetFormatter.toXml(rset);
                    return DocumentHelper.parseText(xml);
                } catch (Exception ex)
                {
                    return DocumentHelper.createDocument();
                }
            } else
            {
                return DocumentHelper.createDocument();
            }
        } else
        {
            if (urlup.startsWith("BSH:"))
            {
                // The bsh scripting library must be available; the text after "BSH:" is evaluated
                // as a script and its result is converted to XML.
                FeatureCheck.requireLibrary("bsh");
                // 执行bsh脚本，将结果转换为XML
                Object result = ScriptEvaluator.evalScript(url.substring(4));
                return XmlUtil.fromObj(result);
            } else
            {
                if (urlup.startsWith("XML:") || urlup.startsWith("<?XML"))
                {
                    // 将URL字符串当做文档XML数据直接解析
                    if (urlup.startsWith("XML:"))
                    {
                        url = url.substring(4);
                    }
                    try
                    {
                        // A parse failure returns a document whose root DocumentException element
                        // carries the exception class and message as attributes.
                        doc = DocumentHelper.parseText(url);
                    } catch (DocumentException e)
                    {
                        doc = DocumentHelper.createDocument();
                        Element errel = doc.addElement("DocumentException");
                        errel.addAttribute("class", e.getClass().toString());
                        errel.addAttribute("message", e.getMessage());
                    }

                    return doc;
                } else
                {
                    // Any other text is treated as a location and read by XmlUtil.read.
                    return XmlUtil.read(url, null);
                }
            }
        }
    }
	
	/**
	 * 对FreeHep的图形对象进行修正
	 * @param g 图形
	 */
	public static void applyFreeHepFix(Graphics2D g)
	{
		// Only Graphics2D objects whose class comes from an org.freehep package are passed to
		// FreeHepFixer; all others are left untouched.
		if(g.getClass().getName().startsWith("org.freehep."))
    	{
    		FreeHepFixer.fix(g);
    	}
	}
}
