/*
 * Contract for the data a server class handles: a service id and version, input read as an XML
 * document or stream, and output given as XML or written to a stream.
 */
package com.sydalia.shared.communication;

import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;

public interface ServerClassDataInterface 
{
public String getServiceId() throws CommunicationException;
public Document getXml() throws CommunicationException;
public InputStream getInputStream() throws CommunicationException;
public void  putXml(Document xml) throws CommunicationException;
public OutputStream getOutputStream() throws CommunicationException;

public int getVersion();
}
