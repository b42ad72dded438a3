package com.hg.appdb;

import com.hg.sql.QueryContext;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 文本文件型数据库
 *
 */
public class TxtFileTable extends FileDbSource {

    /**
     * 构造方法
     *
     * @param name 数据库名
     * @param path 路径
     * @param source 所属数据库
     */
    public TxtFileTable(String name, String path, AppDatabase source) {
        // The file type tag "TXT" marks this source as holding text files.
        super(name, path, source);
        this.type = "TXT";
    }

    /**
     * 创建文本数据集
     *
     * @param dbc 数据库连接
     * @param dataset 数据集名
     * @param sqlParams 字段列表
     * @exception HgException 自定义异常
     */
    public void execute(QueryContext dbc, String dataset, ArrayList sqlParams) throws HgException {
        // The dataset file name defaults to the dataset name plus ".TXT", e.g. "ORDERS.TXT".
        ((AppDatabase) dbc).createTxtDataset(dataset, this, sqlParams);
    }

}
