package com.sydalia.infra.setup.requests;

import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Hands out the next value of the main server's id sequence to a JVM that has no database of its
 * own (HsqldbSequence.getCounter there sends this request).
 */
public class RequestGetSequence implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "get-sequence";

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        int counter = HsqldbSequence.getCounterInI3fpJvm();
        response.addContent(new Element("counter").setText(Integer.toString(counter)));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
}
