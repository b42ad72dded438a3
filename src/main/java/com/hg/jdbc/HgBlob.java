package com.hg.jdbc;

import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 java.sql.Blob对象的实现.
*/
public class HgBlob extends BaseLob implements java.sql.Blob {

    /**
     Blob对象的构造方法.
     @param con Connection, 客户端连接对象.
     @param cBlob String, 客户端Blob的句柄.
    */
    public HgBlob (Connection con, String cBlob) {
        super (con, cBlob);
    }
    
    /**
     获取Blob对象的二进制数据. 需从服务器加载数据到客户端.
     @param p long, 起始位置.
     @param l int, 读取长度.
     @return byte [], 返回的二进制数据.
    */
    public byte [] getBytes (long p, int l) throws SQLException {
        // The server counts positions from 1 and p counts from 0, so p + 1 is sent: p = 0 and l =
        // 4 becomes blob_read(..., 1, 4). The reply is a comma-separated list of signed byte
        // values.
        String s = (String)sendCommand ("blob_read('" + lobName + "', " + (p + 1) + ", " + l + ")");
        // An empty reply means no bytes were read, and it yields an empty array rather than null.
        if (s.length () > 0) {
            String [] bytes = s.split (",");
            byte [] r = new byte [bytes.length];
            for (int i = 0; i < bytes.length; i ++) {
                // Each item must be a decimal from -128 to 127, or Byte.parseByte throws
                // NumberFormatException.
                r [i] = Byte.parseByte (bytes [i]);
            }
            return r;
        } else {
            return new byte [0];
        }
    }
    /**
     获取Blob对象的二进制流.
     @return InputStream, 输入流对象.
    */
    public InputStream getBinaryStream () throws SQLException {
        return new BlobInputStream (this);
    }
    /**
     设置Blob对象的二进制流
     @param pos long, 起始编辑位置(未使用).
     @return OutputStream, 输出流对象.
    */
    public OutputStream setBinaryStream (long pos) throws SQLException {
        return new BlobOutputStream (this);
    }

    /**
     未实现, 总是抛出SQLException.
     @param pattern byte [], 要寻找的二进制模式.
     @param pos long, 开始寻找的起始位置.
     @return long, 模式出现的位置.
    */
    public long position (byte [] pattern, long pos) throws SQLException {
            throw new SQLException ("方法未实现");
    }
    
    /**
     未实现, 总是抛出SQLException.
     @param pattern Blob, 要寻找的二进制模式.
     @param pos long, 开始寻找的起始位置.
     @return long, 模式出现的位置.
    */
    
    public long position (java.sql.Blob pattern, long pos) throws SQLException {
            throw new SQLException ("方法未实现");
    }

    /**
     在指定位置写入二进制数据.
     @param pos long, 起始写入位置.
     @param bytes byte [], 写入的二进制数据.
     @return int, 实际写入的字节数.
    */
    public int setBytes (long pos, byte [] bytes) throws SQLException {
        return setBytes (pos, bytes, 0, bytes.length);
    }
    
    /**
     设定Blob对象的值
     @param pos long, 设定的起始位置. 一般可指定为0
     @param bytes byte [], 设定的二进制数据.
     @param offset int, 指定二进制数据的起始位置.
     @param len int, 指定二进制数据的长度.
     @return int, 实际设定的二进制数据的长度.
    */
    public int setBytes (long pos, byte [] bytes, int offset, int len) throws SQLException {
        StringBuffer cmd = new StringBuffer ("blob_append('");
        cmd.append (lobName).append ("','");
        // len is clipped to what the array holds after offset. With bytes.length 10, offset 8 and
        // len 5, only 2 bytes are sent and 2 is returned.
        if (offset + len > bytes.length) {
            len = bytes.length - offset;
        }
        for (int i = offset; i < offset + len; i ++) {
            if (i > offset) {
                cmd.append (",");
            }
            // Bytes are written as signed decimals joined by commas, the same form getBytes parses
            // back.
            cmd.append (bytes [i]);
        }
        // The position is shifted to 1-based as in getBytes, so pos 0 writes at server position 1.
        cmd.append ("',").append (pos + 1).append (")");
        sendCommand (cmd.toString ());
        return len;
    }
    
    /**
     截断二进制数据.
     @param len long, 截断后的长度.
    */
    public void truncate (long len) throws SQLException {
        sendCommand ("blob_truncate('" + lobName + "', '" + len + "')");
    }
    
    /**
     获取Blob对象的长度.
     @return long, Blob对象的长度.
    */
    public long length () throws SQLException {
        return ValueConverter.toLongOrZero (sendCommand ("blob_length('" + lobName + "')"));
    }
    
    /**
     清空Blob对象.
    */
    public void clear () throws SQLException {
        // Clearing is a truncate to length zero on the server.
        truncate (0);
    }
    
    /**
     释放Blob对象.
    */
    public void free () throws SQLException {
    }
    
    /**
     未实现, 总是返回null.
     @param pos long, 起始位置.
     @param len long, 二进制流长度.
     @return InputStream, 输入流对象.
    */
    public InputStream getBinaryStream (long pos, long len) throws SQLException {
        return null;
    }
}
