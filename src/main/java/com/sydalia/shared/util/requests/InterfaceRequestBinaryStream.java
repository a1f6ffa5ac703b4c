package com.sydalia.shared.util.requests;

import java.io.InputStream;

/**
 * A request class registered in a Handler's request table. After its work the request may hand
 * back a stream that is sent after the XML answer.
 */
public interface InterfaceRequestBinaryStream
{
    public InputStream getReturnedStream() throws Throwable;
}
