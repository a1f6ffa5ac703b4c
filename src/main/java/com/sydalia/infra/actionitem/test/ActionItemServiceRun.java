/*
 * Sample server-side script that echoes its whole input to standard output, then writes a two-line
 * progress reply to its output stream.
 */
package com.sydalia.infra.actionitem.test;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

/**
 * implement a sample script writing out its inputs
 */
public class ActionItemServiceRun implements ServerClassInterface
{
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    System.out.println("script invoked, input is:\n");
    EnhancedInputStream in = new EnhancedInputStream(myData.getInputStream());
    // Both close flags are off, so copyTo leaves myData's input and System.out open for the lines
    // that follow.
    in.setCloseInputOnEnd(false);
    in.setCloseOutputOnEnd(false);
    in.copyTo(System.out);
    
    String out = "+PROGRESS\n+100 100\n";
    myData.getOutputStream().write(out.getBytes("UTF-8"));

    System.out.println("script is done");
  }
}
