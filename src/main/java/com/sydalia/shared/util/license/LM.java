package com.sydalia.shared.util.license;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.lm.LCLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

public class LM implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-lm";

    public void serverClassFunction(ServerClassDataInterface data)
        throws PssInternalException
    {
        Document doc = XmlBuilderTraced.loadStream(data
                .getInputStream()).getDocument();
        Document resp = doWork(doc);
        data.putXml(resp);
    }

    private Document doWork(Document doc)
    {
        try
        {
            LC lc = new LC(doc);
            lc.getFromDB();
            return (lc.toDocument());

        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1001300");
            return (errorGenerate(e));
        }
    }

    /**
     * Builds response/error with code and description children, the same shape checkElementError
     * reads. The code defaults to "1" unless the exception has a non-zero error number, and the
     * description defaults to "general error" unless the exception has a message.
     */
    private Document errorGenerate(PssInternalException e)
    {
        Element code = new Element("code");
        code.setText(String.valueOf("1"));
        if (e.getErrorNumber() != 0)
            code.setText(String.valueOf(e.getErrorNumber()));
        Element desc = new Element("description");
        desc.setText("general error");
        if (e.getMessage() != null)
            desc.setText(e.getMessage());
        Element error = new Element("error");
        error.addContent(code);
        error.addContent(desc);
        Element main = new Element("response");
        main.addContent(error);
        Document doc = new Document(main);
        return (doc);
    }
}
