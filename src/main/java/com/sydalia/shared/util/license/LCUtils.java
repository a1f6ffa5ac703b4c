/*
 * Static helpers for the license package: a strict child lookup that throws InfraException when a
 * tag is absent, query execution that wraps failures with the query name, reading the row count
 * and error block from query-result XML, GMT date conversion, and a null-or-empty string test.
 */
package com.sydalia.shared.util.license;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.jdom.Element;

public class LCUtils
{
    /**
     * Unlike JDOM's getChild, never returns null; it takes the first child with that name.
     */
    public static Element getSubElement(Element parent, String name)
        throws PssInternalException
    {
        Element node = parent.getChild(name);
        if (node == null)
            throw new InfraException(null, "element (" + name + ") not found in xml");
        return (node);
    }

    public static String getSubElementText(Element parent, String name)
        throws PssInternalException
    {
        Element node = parent.getChild(name);
        if (node == null)
            throw new InfraException(null, "element (" + name + ") not found in xml");
        return (node.getText());
    }

    public static void checkNull(Object value, String message)
        throws PssInternalException
    {
        if (value == null)
        {
            throw new InfraException(null, message);
        }
    }

    public static Element performQuery(Parameters parms, String file,
                                       String query)
        throws PssInternalException
    {
        try
        {
            // Any PssInternalException is rewrapped so the message names the failing query.
            return (I3DbQuery.runAndCheck(query, file, parms));
        }
        catch (PssInternalException e)
        {
            throw new InfraException(e, "error in query " + query);
        }
    }

    /**
     * check if element is an error element. if it is, get details and send a
     * suitable exception
     * 
     * @param parent
     *            parent of target xml .
     * @throws InfraException
     */
    public static void checkElementError(Element parent) throws PssInternalException
    {
        // Passes when there is no "error" child or its code is "0"; any other code throws with the
        // code and description. The error element must have a "code" child.
        Element error = parent.getChild("error");
        if (error == null)
            return;
        if (error.getChildText("code").equals("0") == false)
            throw new InfraException(null, "Error in element ("
                + parent.getName() + ")" + error.getChildText("code") + " "
                + error.getChildText("description"));

    }

    /**
     * Walks result/rowset/rowset-info/affected-rows, checking each step for null, then trims and
     * parses the text, e.g. " 3 " gives 3. Non-numeric text throws NumberFormatException instead
     * of InfraException.
     */
    public static int affectedRows(Element result) throws PssInternalException
    {
        checkNull(result, "cannot find result in query.");
        Element elTmp = result.getChild("rowset");
        checkNull(elTmp, "cannot find column rowset in query result");
        elTmp = elTmp.getChild("rowset-info");
        checkNull(elTmp, "cannot find column rowset-info in query result");
        elTmp = elTmp.getChild("affected-rows");
        checkNull(elTmp,
                "cannot find column affected-rows in query result");
        String affectedText = elTmp.getText();
        int affectedRows = (new Integer(affectedText.trim())).intValue();
        return (affectedRows);
    }

    static String dateToString(Date date)
    {
        String result = PsDateFormat.formatGMT(date);
        return result;
    }

    static Date stringToDate(String dateText) throws PssInternalException
    {
        long time;
        try
        {
            // ParseException is wrapped in InfraException, with the offending text in the message.
            time = PsDateFormat.parseGMT(dateText).getTime();
        }
        catch (ParseException e)
        {
            throw new InfraException(e, "cannot format date " + "("
                + dateText + ")");
        }
        Date result = new Date(time);
        return result;
    }

    /**
     * Whitespace-only strings count as filled; only null and "" do not.
     */
    static boolean isFilled(String value)
    {
        if (value == null)
            return false;
        if (value.length() == 0)
            return false;
        return true;
    }
}
