package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.SelectList;
import com.hg.sql.Session;
import com.hg.sql.Table;
import com.hg.util.CharsetConfig;
import com.hg.util.FilePath;
import com.hg.util.HgException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

// @begin FileTable.IMPL

/**
 * 外部文件型数据集
 */
public class FileTable extends Table {

    // @begin FileTable.FIELDS
    public String fileName;
    /** 数据集字符集，为空时取数据库的字符集 */
    public String charset = "";

    // @end FileTable.FIELDS

    /**
     * 构造方法
     */
    public FileTable() {
        // @begin FileTable.FileTable().define

        // @end FileTable.FileTable().define
    }

    /**
     * 构造方法
     *
     * @param alias
     *            数据集別名
     * @param database
     *            所在数据库
     */
    public FileTable(String alias, DataSource database) {
        // @begin FileTable.FileTable(String,DataSource).define
        super(alias, database);
        // With no separate file name given, the alias doubles as the file name under the
        // database's file path.
        this.fileName = alias;
        // @end FileTable.FileTable(String,DataSource).define
    }

    /**
     * 构造方法
     *
     * @param alias
     *            数据集別名
     * @param database
     *            所在数据库
     * @param fields
     *            字段集合
     */
    public FileTable(String alias, DataSource database, ArrayList fields) {
        // @begin FileTable.FileTable(String,DataSource,ArrayList).define
        super(alias, database, fields);
        this.fileName = alias;
        // @end FileTable.FileTable(String,DataSource,ArrayList).define
    }

    /**
     * 构造方法
     *
     * @param alias
     *            数据集別名
     * @param database
     *            所在数据库
     * @param fileName
     *            文件名
     * @param fields
     *            字段集合
     */
    public FileTable(String alias, DataSource database, String fileName, ArrayList fields) {
        // @begin FileTable.FileTable(String,DataSource,String,ArrayList).define
        super(alias, database, fields);
        this.fileName = fileName;
        // @end FileTable.FileTable(String,DataSource,String,ArrayList).define
    }

    /**
     * 创建主目录
     *
     * @exception HgException
     *                自定义异常
     */
	protected void createParentDirs() throws HgException
	{
	    // @begin FileTable.createParentDirs().define
	    // The directory of the data file is created, with the database path when there is one
	    // (the file name may hold sub directories).
	    FilePath f = new FilePath(filePath());
	    // Only local paths get directories created; for other paths nothing is done.
	    if (f.isLocalFile() && new File(f.localPath).getParentFile() != null)
	        new File(f.localPath).getParentFile().mkdirs();
		// @end FileTable.createParentDirs().define
	}

    /**
     * 添加列
     *
     * @param fields
     *            字段列表
     * @exception HgException
     *                自定义异常
     */
	public void addColumns(ArrayList fields) throws HgException
	{
	    // @begin FileTable.addColumns(ArrayList).define
	    // 增加字段需处理已有数据
	    StringBuffer bSelect = new StringBuffer();
	    // Builds a select list that keeps every current column in its current order.
	    for (int i = 0; i < this.columns.size(); i++) {
	        Field f = (Field) this.columns.get(i);
	        if (bSelect.length() > 0)
	            bSelect.append(", ");
	        bSelect.append(f.name);
	    }
	    for (int i = 0; i < fields.size(); i++) {
	        Field f = (Field) fields.get(i);
	        if (bSelect.length() > 0)
	            bSelect.append(", ");
	        // Each new column is selected as an empty string literal under its own name, so
	        // existing rows get "" in the added columns, e.g. "A, B, '' C".
	        bSelect.append("'' ").append(f.name);
	    }
	
	    // The existing data is read before super.addColumns changes the column list, so the query
	    // still sees the old layout.
	    RowSet dataset = this.query(null, "", null);
	    SelectList columns = new SelectList(null, bSelect.toString());
	    columns.prepare();
	    RowSet rows = com.hg.sql.FieldCopier.copy(null, dataset, columns);
	
	    // The column list is updated only after the copy, so the select list above was built from
	    // the old columns; the copied rows are then stored in the new layout.
	    super.addColumns(fields);
	    saveRows(null, rows);
		// @end FileTable.addColumns(ArrayList).define
	}

    /**
     * 删除列
     *
     * @param fields
     *            字段列表
     * @exception HgException
     *                自定义异常
     */
	public void dropColumns(ArrayList fields) throws HgException
	{
	    // @begin FileTable.dropColumns(ArrayList).define
	    String names = "";
	    for (int i = 0; i < fields.size(); i++) {
	        Field f = (Field) fields.get(i);
	        // Names are joined with a leading comma, e.g. ",B,C", and matched as whole names below.
	        names = names + "," + f.name;
	    }
	
	    StringBuffer bSelect = new StringBuffer();
	
	    for (int i = 0; i < this.columns.size(); i++) {
	        Field f = (Field) this.columns.get(i);
	        // The test matches whole names, so dropping "AB" keeps a column named "A"
	        // because ",A," does not occur in ",AB,".
	        if ((names + ",").indexOf("," + f.name + ",") < 0) {
	            if (bSelect.length() > 0)
	                bSelect.append(",");
	            bSelect.append(f.name);
	        }
	    }
	
	    RowSet dataset = null;
	    // When every column is dropped, no query is run and an empty RowSet is built on the
	    // current columns.
	    if (bSelect.length() == 0) {
	        dataset = new RowSet(this.columns);
	    } else {
	        dataset = this.query(null, "", null);
	        SelectList columns = new SelectList(null, bSelect.toString());
	        columns.prepare();
	        dataset = com.hg.sql.FieldCopier.copy(null, dataset, columns);
	    }
	
	    super.dropColumns(fields);
	    saveRows(null, dataset);
		// @end FileTable.dropColumns(ArrayList).define
	}

    /**
     * 重命名列
     *
     * @param fields
     *            字段列表
     * @exception HgException
     *                自定义异常
     */
	public void renameColumns(ArrayList fields) throws HgException
	{
	    // @begin FileTable.renameColumns(ArrayList).define
	    StringBuffer bSelect = new StringBuffer();
	    for (int i = 0; i < this.columns.size(); i++) {
	        Field f = (Field) this.columns.get(i);
	        boolean isChange = false;
	        for (int j = 0; j < fields.size(); j++) {
	            Field newField = (Field) fields.get(j);
	            // Each entry's name holds "old,new"; the part before the comma is matched against
	            // the current column name.
	            if (f.name.equals(newField.name.split(",")[0])) {
	                if (bSelect.length() > 0)
	                    bSelect.append(",");
	                // A renamed column is selected as "old new", aliasing the old data to the new
	                // name; only the first matching entry is applied.
	                bSelect.append(f.name).append(" ").append(newField.name.split(",")[1]);
	                isChange = true;
	                break;
	            }
	        }
	        // Columns with no rename entry are kept under their own name, so column order is
	        // unchanged.
	        if (!isChange) {
	            if (bSelect.length() > 0)
	                bSelect.append(",");
	            bSelect.append(f.name);
	        }
	    }
	
	    RowSet dataset = this.query(null, "", null);
	    SelectList columns = new SelectList(null, bSelect.toString());
	    columns.prepare();
	    RowSet rows = com.hg.sql.FieldCopier.copy(null, dataset, columns);
	
	    super.renameColumns(fields);
	    saveRows(null, rows);
		// @end FileTable.renameColumns(ArrayList).define
	}

    /**
     * 数据文件绝对地址
     *
     * @return 数据文件路径
     */
    protected String filePath() {
        // @begin FileTable.filePath().define
        String prefix = "";
        // Without a database the file name is used as given, relative to the working directory.
        if (this.database != null)
            prefix = ((FileDbSource) this.database).getRealFilePath();
        // Plain concatenation with no separator, so the database path must already end with one,
        // e.g. "data/" + "T1.TXT".
        return prefix + this.fileName;
        // @end FileTable.filePath().define
    }

    /**
     * 初始化：删除已有数据文件
     *
     * @exception HgException
     *                自定义异常
     */
	public void init() throws HgException
	{
	    // @begin FileTable.init().define
	    FilePath path = new FilePath(null, filePath());
	    // Only local files are removed; a non-local data file is left as it is, and a failed
	    // delete is ignored.
	    if (path.isLocalFile()) {
	        File f = new File(path.localPath);
	        if (f.exists())
	            f.delete();
	    }
		// @end FileTable.init().define
	}

    /**
     * 打开输入流
     *
     * @param dbc
     *            数据库连接
     * @return 输入流
     * @exception HgException
     *                自定义异常
     * @exception FileNotFoundException
     *                文件错误
     */
	protected InputStream openInputStream(Session dbc) throws HgException,
	        FileNotFoundException
	{
	    // @begin FileTable.openInputStream(Session).define
	    return new FilePath(dbc, filePath()).openInputStream();
		// @end FileTable.openInputStream(Session).define
	}

    /**
     * 打开输出流
     *
     * @param dbc
     *            数据库连接
     * @return 输出流
     * @exception HgException
     *                自定义异常
     */
	protected OutputStream openOutputStream(Session dbc)
	        throws HgException
	{
	    // @begin FileTable.openOutputStream(Session).define
	    return new FilePath(dbc, filePath()).openOutputStream();
		// @end FileTable.openOutputStream(Session).define
	}

    /**
     * 取字符编码
     *
     * @return 字符编码
     */
	protected String getEncoding()
	{
	    // @begin FileTable.charset().define
	    String charset = "";
	    // The dataset's own charset, if not empty, is used as the encoding name; otherwise the
	    // database charset, then the configured default.
	    if (this.charset.length() > 0) {
	        charset = this.charset;
	    } else if (this.database != null && ((FileDbSource) this.database).getSchemaName().length() > 0) {
	        charset = ((FileDbSource) this.database).getSchemaName();
	    } else {
	        charset = CharsetConfig.defaultCharset;
	    }
	    return charset;
		// @end FileTable.charset().define
	}

    /**
     * 打开读取流
     *
     * @param dbc
     *            数据库连接
     * @return 读取流
     * @exception HgException
     *                自定义异常
     * @exception FileNotFoundException
     *                文件错误
     */
    protected Reader openReader(Session dbc) throws HgException, FileNotFoundException {
        // @begin FileTable.openReader(Session).define
        try {
            String charset = getEncoding();
            // An empty charset falls back to the platform default encoding.
            if (charset.length() > 0)
                return new InputStreamReader(openInputStream(dbc), charset);
            else
                return new InputStreamReader(openInputStream(dbc));
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is reported as an HgException.
            throw new HgException(e);
        }
        // @end FileTable.openReader(Session).define
    }

    /**
     * 打开写入流
     *
     * @param dbc
     *            数据库连接
     * @return Writer 写入流
     * @exception HgException
     *                自定义异常
     */
	protected Writer openWriter(Session dbc) throws HgException
	{
	    // @begin FileTable.openWriter(Session).define
	    try {
	        // Same encoding choice as openReader; any failure, including the stream opening, is
	        // wrapped in HgException.
	        String charset = getEncoding();
	        if (charset.length() > 0)
	            return new OutputStreamWriter(openOutputStream(dbc), charset);
	        else
	            return new OutputStreamWriter(openOutputStream(dbc));
	    } catch (Exception e) {
	        throw new HgException(e);
	    }
		// @end FileTable.openWriter(Session).define
	}

    /**
     * 数据文件是否存在（非本地路径时视为存在）
     *
     * @return 是否存在
     */
	protected boolean isFileBacked()
	{
	    // @begin FileTable.isFileBacked().define
	    if (FilePath.isLocalPath(filePath())) {
	        // A local path counts as backed only if the file exists; non-local paths are always
	        // treated as present.
	        File f = new File(filePath());
	        return f.exists();
	    } else
	        return true;
		// @end FileTable.isFileBacked().define
	}

    // @begin FileTable.METHODS

    // @end FileTable.METHODS

}
// @end FileTable.IMPL
