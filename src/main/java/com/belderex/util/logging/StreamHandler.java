package com.belderex.util.logging;

import java.io.OutputStream;

public class StreamHandler extends Handler {
  public StreamHandler() {
    super(new SimpleFormatter());
  }

  public StreamHandler(OutputStream out, Formatter formatter) {
    super(formatter);
    this.out = out;
  }

  /**
   * The head goes out once, before the first record. Each record is encoded with the handler's
   * encoding and flushed at once.
   */
  public void publish(LogRecord record) {
    if (!isLoggable(record))
      return; 
    publishHead();
    try {
      if (this.out != null) {
        this.out.write(getFormatter().format(record).getBytes(getEncoding()));
        this.out.flush();
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  protected void publishHead() {
    if (this.headPublished)
      return; 
    // The flag is set before writing, so a failed head write is not retried.
    this.headPublished = true;
    if (this.out != null)
      try {
        this.out.write(getFormatter().getHead(this).getBytes(getEncoding()));
      } catch (Exception e) {
        e.printStackTrace();
      }  
  }

  /**
   * Writes the head if still pending, then the tail, then closes the stream and lets it go, so a
   * later stream does not close it again.
   */
  public void close() {
    try {
      if (this.out != null) {
        try {
          publishHead();
          this.out.write(getFormatter().getTail(this).getBytes(getEncoding()));
        } finally {
          OutputStream old = this.out;
          this.out = null;
          old.close();
        }
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public void flush() {
    try {
      if (this.out != null)
        this.out.flush(); 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public void setOutputStream(OutputStream out) {
    // Only a different stream closes the old one, and the new stream then gets the head; setting
    // the same stream again leaves it open.
    if (this.out != null && this.out != out) {
      close();
      this.headPublished = false;
    } 
    this.out = out;
  }

  private OutputStream out;

  private boolean headPublished;
}
