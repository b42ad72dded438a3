/*
 * Data model of a page set, which expands its query rows into one child element per page. expand
 * refreshes cachedRows and builds a container element. It then cuts the rows into slices of
 * rowsPerPage and, for each slice, builds a page element whose children are resolved while
 * pageIndex and pageRowSet point at that slice. getResolved exposes these as "i", "n" and
 * "pageRowSet". Both references are cleared when expansion ends. The pages are stacked by
 * layoutMode, and totalWidth/totalHeight are set from sizeType.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 页集模型 pageset按每页行数分页，每一页使用相同布局。
 * 如果layoutmode=0，表示每一页上下排列；如果layoutmode=1，表示每一页左右排列。
 * 
 */
public class PageSetData extends DocData {

	// -------设计属性--------

	/**
	 * 每页行数
	 */
	private int rowsPerPage;

	// -------运行时属性--------

	/**
	 * 页数
	 */
	private int pageCount;

	/**
	 * 当前页数据集
	 */
	private RowSet pageRowSet;

	/**
	 * 当前页序号
	 */
	private int pageIndex;

	public PageSetData(XDoc document, HashMap attributes) {
		super(document, attributes);
	}

	public PageSetData(XDoc document) {
		super(document);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "pageset";
		pageCount = 0;
		// Design default; setAttributes overrides it from the "rowsPerPage" attribute and keeps 30
		// when that is missing.
		rowsPerPage = 30;
		pageRowSet = null;
	}

	/**
	 * 根据每页行数进行分页，为每一页生成并填充一个元素，并按布局方式排列。
	 * 
	 * @param session
	 *            数据库连接，用于检索生成
	 * @throws HgException
	 */
	public ElementLayout expand(Session session) throws HgException {
		// 生成数据集
		refreshRowSet(session);

		// 生成包含所有分页的元素
		DocElement pageTemplate = new DocElement(TextUtil.getResDoc(session),
				getAttributes());
		resolveValues(session, pageTemplate);
		// Layout mode 2 places the container at the origin. Modes 0 and 1 only change where the
		// child pages go.
		if (layoutMode == 2) {
			pageTemplate.left = 0;
			pageTemplate.top = 0;
		}

		int lyWidth = 0;
		int lyHeight = 0;
		// With a positive page size, pageCount is the rounded-up quotient. For example, 65 rows at
		// 30 per page give ceil(65/30)=3 pages, and the last page holds 5 rows; 0 rows give 0
		// pages and an empty container. A zero or negative size falls to the else branch: one page
		// with all rows.
		if (this.rowsPerPage > 0) {
			// 按页码分页
			this.pageCount = (int) Math.ceil((double) this.cachedRows.size()
					/ this.rowsPerPage);
			// A single RowSet with the cached field layout is cleared and refilled for every page.
			// Its contents are only valid while that page's values and children are being
			// resolved.
			this.pageRowSet = new RowSet(this.cachedRows.cloneFields());
			for (this.pageIndex = 0; this.pageIndex < pageCount; this.pageIndex++) {
				// 计算出此页对应的数据集
				this.pageRowSet.clear();
				for (int m = 0; m < this.rowsPerPage; m++) {
					// Bounds the short last page. On page index 2 with 30 rows per page, m runs
					// over rows 60..89, but only rows 60..64 exist when there are 65 rows.
					if (this.pageIndex * this.rowsPerPage + m < this.cachedRows.size())
						this.pageRowSet.add(this.cachedRows.get(this.pageIndex
								* this.rowsPerPage + m));
				}
				// 计算出此页pagedata
				DocElement eachPage = new DocElement(TextUtil.getResDoc(session),
						getAttributes());
				// The suffix is 1-based: a set with id "ps" yields pages "ps_1", "ps_2" and so on.
				eachPage.id = this.id + "_" + (this.pageIndex + 1);
				// 生成此页元素
				resolveValues(session, eachPage);
				// 填充此页元素
				collectChildren(session, eachPage);

				// The size must be current before positioning, because this page's height or width
				// advances the offset of the next page.
				eachPage.updateSize();
				if (this.layoutMode == 0) {
					eachPage.top = lyHeight;
					eachPage.left = 0;
					lyHeight += eachPage.height;
				} else if (this.layoutMode == 1) {
					eachPage.left = lyWidth;
					eachPage.top = 0;
					lyWidth += eachPage.width;
				}
				pageTemplate.children.add(eachPage);
			}
		} else {
			// 不分页
			this.pageIndex = 0;
			this.pageCount = 1;
			// With no paging, the page row set is the full cached row set rather than a copy.
			this.pageRowSet = this.cachedRows;
			DocElement eachPage = new DocElement(TextUtil.getResDoc(session),
					getAttributes());
			eachPage.id = this.id + "_" + (pageIndex + 1);
			// 生成此页元素
			resolveValues(session, eachPage);
			// 填充此页元素
			collectChildren(session, eachPage);
			eachPage.updateSize();
			if (this.layoutMode == 0) {
				eachPage.top = lyHeight;
				eachPage.left = 0;
				lyHeight += eachPage.height;
			} else if (this.layoutMode == 1) {
				eachPage.left = lyWidth;
				eachPage.top = 0;
				lyWidth += eachPage.width;
			}
			pageTemplate.children.add(eachPage);
		}
		// After expansion, "pageRowSet" resolves to null, and the next expand must rebuild
		// cachedRows, which refreshRowSet does first.
		this.pageRowSet = null;
		this.cachedRows = null;

		pageTemplate.updateSize();

		// Auto-height modes take the container's measured height; otherwise vertical layout uses
		// the summed page heights, and any other layout uses the designed height.
		if (this.sizeType.equals("autoheight")
				|| this.sizeType.equals("autosize"))
			totalHeight = pageTemplate.height;
		else if (this.layoutMode == 0)
			totalHeight = lyHeight;
		else
			totalHeight = this.height;
		if (this.sizeType.equals("autowidth")
				|| this.sizeType.equals("autosize"))
			totalWidth = pageTemplate.width;
		else if (this.layoutMode == 1)
			totalWidth = lyWidth;
		else
			totalWidth = this.width;
		return pageTemplate;
	}

	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);
		this.rowsPerPage = MapValues.getInt(attributes, "rowsPerPage",
				this.rowsPerPage);
	}

	public HashMap getAttributes() {
		HashMap attributes = super.getAttributes();
		attributes.put("rowsPerPage", String.valueOf(rowsPerPage));
		// Merged last, so extra attributes with the same keys, including "rowsPerPage", override
		// the values set above.
		attributes.putAll(this.extraAttributes);
		return attributes;
	}

	public Object getParam(String key) {
		return "";
	}

	protected Object getResolved(String key) {
		if (key.equals("n")) {
			return String.valueOf(pageCount);
		} else if (key.equals("i")) {
			// The 1-based page number is returned as a Long, while the page count "n" is returned
			// as a String.
			return new Long(pageIndex + 1);
		} else if (key.equals("pageRowSet")) {
			return this.pageRowSet;
		} else
			return super.getResolved(key);
	}

	public Object clone() {
		// The copy is rebuilt from attributes only, so runtime state such as pageCount and
		// pageIndex starts from the defaults.
		return new PageSetData(document, getAttributes());
	}

}
