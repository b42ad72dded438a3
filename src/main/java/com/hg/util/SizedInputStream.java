/*
 * Wraps a file, a byte array or a caller-supplied stream and keeps a byte length next to it,
 * handing reads, available and close on to the wrapped stream. The length is fixed when the object
 * is built and does not shrink as bytes are read.
 */
package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 将数据流放在InputStream中，同时能得到数据流的长度
 *
 */
public class SizedInputStream extends InputStream {
   private InputStream stream;
   private String path;
   private int length;

   public SizedInputStream(String path) throws FileNotFoundException {
      stream = new FileInputStream(path);
      this.path = path;
      // The length is the file's size on disk at construction time, narrowed to int.
      length = (int) (new File(this.path)).length();
   }

   public SizedInputStream(byte[] bytes) {
      stream = new ByteArrayInputStream(bytes);
      length = bytes.length;
   }

   public SizedInputStream(InputStream stream, int length) {
      this.stream = stream;
      // The given length is stored as is and is not checked against what the stream actually
      // holds.
      this.length = length;
   }

   /**
    * 得到数据流的长度 - length
    * @return length
    */
   public long getLength() {
      return length;
   }

   public int read() throws IOException {
      return stream.read();
   }

   public int read(byte[] bytes) throws IOException {
      return stream.read(bytes);
   }

   public void close() throws IOException {
      stream.close();
   }

   public int available() throws IOException {
      return stream.available();
   }

   /**
    * Passes this stream and a new spillable buffer to EncodingUtil.copy and returns the filled
    * buffer.
    */
   public SpillableByteArrayOutputStream copyToBuffer() throws IOException {
      SpillableByteArrayOutputStream out = new SpillableByteArrayOutputStream();
      EncodingUtil.copy(this, out);
      return out;
   }
}
