/*
 * Runs a caller-supplied free-text query against one database proxy and hands the raw answer back
 * to the caller. Only a precise admin may call it, and every query text is logged against the
 * calling user before it is sent. The proxy chosen by id supplies the server name and port. If the
 * answer reports an error at any level, the error description is read from the answer and may be
 * prefixed with a hint. The hint names a SELECT column that is an unaliased function call, and the
 * whole is raised as an InfraException with error number -1.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

public class RequestQueryFromDb extends GuiApi
{
    public static final String TYPE = "run-query"; //$NON-NLS-1$

    @SuppressWarnings("nls")
    @Override
    public void performRequest(Element request, Element response) throws Throwable
    {
        // The permission check comes first, so a rejected caller never reaches the audit log or
        // the database.
        UserPermissionsManager.verifyPreciseAdmin(request);

        String queryText = request.getChildText("query-text");
        
        int rowsNum = XmlUtility.getChildTextAsInteger(request, "max-rows");
        
        int proxyId = XmlUtility.getChildTextAsInteger(request, "proxy-id");
 
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        
        InfraQueriesBuilder qb = new InfraQueriesBuilder("pw", true);
        // The max-rows value limits the rows returned; the other two arguments are passed through
        // unchanged.
        MetaDataBuilder metaData = new MetaDataBuilder(rowsNum, 0, 30);
        qb.addFreeQuery("query-pmdb", queryText, metaData);
        
        Auditing.log(userId, queryText);
        
        DbProxy dbProxy = DbProxy.loadById(proxyId, true);
        
        Document result = qb.sendRequestToServer(dbProxy.getFullName(), dbProxy.getPort());
        
        Element root = result.getRootElement();
        
        try
        {
            // Any error found here is turned into an InfraException below instead of returning a
            // partial rowset.
            XmlAnswer.checkNoErrorAllLevels(root);
        }
        catch (Exception e)
        {
            String error = new XmlFlat(root).getElementText("rowset/error/description");
            
            error = handleError(error, queryText);
            
            // When the description is empty and no alias hint was added, the external description
            // is used instead.
            if (error.equals(""))
            {
                error = new XmlFlat(root).getElementText("rowset/error/external-description");
            }
            
            InfraException infraException = new InfraException(e, error);
            infraException.setErrorNumber (-1);
            
            throw infraException;
        }
        
        // JDOM lets an element have only one parent, so the root must leave its Document before it
        // can be added to the response.
        root.detach();
        response.addContent(root);
    }

    /**
     * Prefixes the server error with a hint naming the first function-call column that has no
     * alias, or returns the error unchanged. Any exception thrown while parsing the query is
     * swallowed, so a query the scan cannot handle still yields the original error.
     */
    private String handleError(String originalError, String queryText)
    {
        String error = originalError;
        
        try
        {
            String column = findDbFunctionColumnWithoutAlias(queryText);
            
            if (column != null)
            {
                error = "\r\nColumn format is invalid, Please add alias to column: " + //$NON-NLS-1$
                        column + "\r\n\r\n" + error;  //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            // nop
        }
        
        return error;
    }

    /**
     * Uppercases the query and scans each SELECT up to the next FROM, splitting the column list on
     * commas. It returns the first trimmed column that ends in ")". For example, "select
     * count(id), name from t" yields "COUNT(ID)", while "COUNT(ID) C" ends in an alias and is
     * skipped. It returns null when no SELECT is left to scan.
     */
    private String findDbFunctionColumnWithoutAlias(String queryText)
    {
        int start = 0;
        
        queryText = EnhancedString.upper(queryText);
        
        while (true)
        {   
            start = queryText.indexOf("SELECT", start);  //$NON-NLS-1$
            
            if (start == -1)
            {
                break;
            }
            
            // If no FROM follows, end is -1 and substring throws; handleError catches that.
            int end = queryText.indexOf("FROM", start);  //$NON-NLS-1$
            
            String columns = queryText.substring(start + "SELECT".length(), end); //$NON-NLS-1$
            
            // The next search resumes at this FROM, so nested or later SELECTs are also checked.
            start = end;
            
            String delims = "[,]"; //$NON-NLS-1$
            
            String [] tokens = columns.split(delims);
                
            for (String token : tokens)
            {
                token = token.trim();
                
                int aliasIndex = token.lastIndexOf(")"); //$NON-NLS-1$
                
                if (aliasIndex != -1 && aliasIndex + 1 == token.length())
                {
                    return token;
                }
            }
        }
        
        return null;
    }
}
