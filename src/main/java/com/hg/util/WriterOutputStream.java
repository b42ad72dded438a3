/*
 * Collects every written byte in memory and hands them to the writer as one string only on close,
 * decoded with the platform default charset.
 */
package com.hg.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * an OutputStream that writes to a java.io.Writer
 *
 */
public class WriterOutputStream extends OutputStream {
   private Writer writer;
   private ByteArrayOutputStream buffer;

   public WriterOutputStream (Writer writer) {
      this.writer = writer;
      buffer=new ByteArrayOutputStream();
   }

   /**
    * Only write(int) is overridden, so array writes arrive one byte at a time through
    * OutputStream's default loop.
    */
   public void write (int b) throws IOException {
      buffer.write(b);
   }

   public void close() throws IOException {
      writer.write(buffer.toString());
      writer.close();
      buffer.close();
   }

}
