package com.hg.jdbc;

import com.hg.sql.ExprUtil;
import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 java.sql.Clob对象的实现.
*/
public class HgClob extends BaseLob implements Clob {

    /**
     Clob对象的构造方法.
     @param con Connection, 客户端连接对象.
     @param cClob String, 客户端Clob的句柄.
    */
    public HgClob (Connection con, String cClob) {
        super (con, cClob);
    }
    
    /**
     获取Clob对象的二进制数据.
     @return InputStream, 输入流对象.
    */
    public InputStream getAsciiStream () throws SQLException {
        return new ClobInputStream (this);
    }
    /**
     获取Clob对象的字符流.
     @return Reader.
    */
    public Reader getCharacterStream () throws SQLException {
        // InputStreamReader is built without a charset, so bytes are decoded with the platform
        // default charset.
        return new InputStreamReader (new ClobInputStream (this));
    }
    /**
     设置Clob对象中的二进制数据.
     @param pos long(未使用).
     @return OutputStream, 输出流对象.
    */
    public OutputStream setAsciiStream (long pos) throws SQLException {
        return new ClobOutputStream (this);
    }

    /**
     设置Clob对象中的字符数据.
     @param pos long, 起始写入的位置(未使用).
     @return Writer.
    */
    public Writer setCharacterStream (long pos) throws SQLException {
        // OutputStreamWriter is built without a charset, so characters are encoded with the
        // platform default charset.
        return new OutputStreamWriter (new ClobOutputStream (this));
    }

    /**
     未实现, 总是抛出SQLException.
     @param pattern java.lang.String, 要查找的字符串模式.
     @param pos long, 查找的起始位置.
     @return long.
    */
    public long position (java.lang.String pattern, long pos) throws SQLException {
            throw new SQLException ("方法未实现");
    }

    /**
     未实现, 总是抛出SQLException.
     @param pattern Clob, 要寻找的模式.
     @param pos long, 开始寻找的起始位置.
     @return long.
    */
    public long position (Clob pattern, long pos) throws SQLException {
            throw new SQLException ("方法未实现");
    }

    /**
     获取Clob对象的子字符串. 
     @param pos long, 其实位置.
     @param len int, 长度.
     @return java.lang.String.
    */
    public java.lang.String getSubString (long pos, int len) throws SQLException {
        // pos counts from 0 and the server counts from 1: pos 0 and len 10 requests clob_read(...,
        // 1, 10).
        return (String)sendCommand ("clob_read('" + lobName + "', " + (pos + 1) + ", " + len + ")");
    }

    /**
     在Clob对象的指定位置写入字符串数据.
     @param pos long, 起始写入位置. 一般可指定为0
     @param str java.lang.String, 写入的字符串数据.
     @return int, 实际写入的数据的长度.
    */
    public int setString (long pos, java.lang.String str) throws SQLException {
        // A null str throws NullPointerException here, before anything is sent.
        return setString (pos, str, 0, str.length ());
    }

    /**
     在Clob对象的指定位置写入字符串数据.
     @param pos long, 起始写入位置.
     @param str java.lang.String, 写入的字符串数据.
     @param offset int, str字符串的起始位置.
     @param len int, str字符串的长度.
     @return int, 实际写入的数据的长度.
    */
    public int setString (long pos, java.lang.String str, int offset, int len) throws SQLException {
        StringBuffer cmd = new StringBuffer ("clob_append('");
        // len is clipped to the characters left after offset. With str.length() 5, offset 3 and
        // len 10, 2 characters are written and 2 is returned.
        if (offset + len > str.length ()) {
            len = str.length () - offset;
        }
        // Only the written text goes through ExprUtil.quote; lobName is placed between plain
        // single quotes.
        cmd.append (lobName).append ("',").append (ExprUtil.quote (str.substring (offset, offset + len)));
        // The position is shifted to 1-based as in getSubString.
        cmd.append (",").append (pos + 1).append (")");
        sendCommand (cmd.toString ());
        return len;
    }
    
    /**
     截断字符串.
     @param len long, 截断后的长度. 
    */
    public void truncate (long len) throws SQLException {
        sendCommand ("clob_truncate('" + lobName + "', '" + len + "')");
    }
    
    /**
     获取Clob对象的长度.
     @return long.
    */
    public long length () throws SQLException {
        return ValueConverter.toLongOrZero (sendCommand ("clob_length('" + lobName + "')"));
    }
    
    /**
     释放Clob对象.
    */
    public void free () throws SQLException {
    }
    
    /**
     未实现, 总是返回null.
     @param pos long
     @param len long
     @return Reader.
    */
    public Reader getCharacterStream (long pos, long len) throws SQLException {
        return null;
    }
}
