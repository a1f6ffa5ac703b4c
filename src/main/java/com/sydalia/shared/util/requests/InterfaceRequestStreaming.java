package com.sydalia.shared.util.requests;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * A request of a streaming handler: it prints its answer to the output as it is produced.
 */
public interface InterfaceRequestStreaming extends InterfaceRequestBinaryStream
{
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable;
}
