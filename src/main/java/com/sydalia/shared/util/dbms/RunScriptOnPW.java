/*
 * Action item that runs an SQL script from ./infra/patch-scripts/ on the pw pool, but only when
 * the registry lists a pw pool. doWork builds the path from the "script" input and turns
 * backslashes into slashes. It then checks that the canonical path stays inside the scripts folder
 * before passing it to SQLScriptHandler. Any failure is rethrown as InfraException 23040 with the
 * script and error message as parameters.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.actionitem.core.ActionItemScriptServerClass;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.jdom.Element;

public class RunScriptOnPW extends ActionItemScriptServerClass
{
    public static final String SERVICE_ID = "in-run-sql-script-on-pw";

    @Override
    protected void doWork(Hashtable<String, String> input, OutputStream out) throws PssInternalException
    {
        // Run the sql script only if a 'pw' pool is configured

        Element pools = QuickRegistry.getTree("/registry/connection-pools/jdbc/pools/");
        Element pwPools = pools.getChild("pw");

        if (pwPools == null)
        {
            // No 'pw' is found, so return without running the sql script
            return;
        }

        String scriptsFolder = "./infra/patch-scripts/";
        String scriptPath = scriptsFolder + input.get("script");
        // Backslashes are turned into '/', so a script given with Windows separators resolves the
        // same way on every platform.
        scriptPath = new EnhancedString(scriptPath).replaceAll("\\", "/");

        SQLScriptHandler handler = new SQLScriptHandler();

        try
        {
            // Comparing canonical paths rejects names such as "../other.sql" that resolve outside
            // the scripts folder; the exception is caught below and wrapped like any other
            // failure.
            if (!isInsideFolder(new File(scriptsFolder), new File(scriptPath)))
            {
                throw new IllegalArgumentException("Sql script " + scriptPath + " is not located under " + scriptsFolder);
            }

            handler.run("pw", scriptPath, "Dummy", true, false);
        }
        catch (Exception e)
        {
            InfraException exception = new InfraException(e, "Sql script " + scriptPath + " failed");
            exception.setErrorNumber(23040);
            exception.setParameter("script", scriptPath);
            exception.setParameter("error", e.getMessage());
            throw exception;
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling folder does not pass as a prefix:
        // "/a/patch-scripts-old/x.sql" starts with "/a/patch-scripts" but not with
        // "/a/patch-scripts/".
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }
}
