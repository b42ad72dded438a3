package com.hg.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 类似ByteArrayOutputStream，但当数据量大时，使用磁盘空间来存储数据
 *
 */
public class SpillableByteArrayOutputStream extends OutputStream {
   private ByteArrayOutputStream buffer;
   private FileOutputStream file;
   private static final int threshold = 8192;
   private static int counter = 0;
   // tempfile to be used when too much is written to contents
   private String filePath = null;

   /**
    * 构造方法
    */
   public SpillableByteArrayOutputStream() {
      buffer = new ByteArrayOutputStream();
   }

   /**
    * 构造方法
    * @param initialCapacity - 容量
    */
   public SpillableByteArrayOutputStream(int initialCapacity) {
      buffer = new ByteArrayOutputStream(initialCapacity);
   }

   private static synchronized String nextTempFileName() {
      String path = System.getProperty("java.io.tmpdir");
      // The counter is static and read and incremented under the class lock, so each call gets
      // its own name; the file is created in java.io.tmpdir.
      return new File(path, new StringBuffer("tmp").append(counter++).toString()).getPath();
   }

   private void spillToFile() throws IOException {
      // Spills only once: the check runs after each in-memory write, so the buffer can reach
      // threshold plus one full write before the copy to disk.
      if ((file == null) && (buffer.size() > threshold)) {
         // transfer data into file
         filePath = nextTempFileName();
         file = new FileOutputStream(filePath);
         new File(filePath).deleteOnExit();
         buffer.writeTo(file);
         // discard contents now!
         buffer = null;
      }
   }

   public synchronized void write(int b) throws IOException {
      if (file == null) {
         buffer.write(b);
         spillToFile();
      } else {
         file.write(b);
      }
   }

   public synchronized void write(byte[] bytes, int off, int len) throws IOException {
      if (file == null) {
         buffer.write(bytes, off, len);
         spillToFile();
      } else {
         file.write(bytes, off, len);
      }
   }

   /**
    * 得到输入流
    * @return SizedInputStream对象
    * @throws IOException - 异常
    */
   public SizedInputStream toInputStream() throws IOException {
      // The file stream is closed before the file is reopened for reading, so nothing more can be
      // written to it after this.
      if (file != null) {
         file.flush();
         file.close();
         return new SizedInputStream(filePath);
      } else {
         // The in-memory branch copies the bytes, so the stream stays writable afterwards.
         return new SizedInputStream(buffer.toByteArray());
      }
   }

   /**
    * Only the file stream needs closing; the in-memory buffer holds no resource.
    */
   public void close() throws IOException {
      if (file != null) {
         file.close();
      }
   }

}
