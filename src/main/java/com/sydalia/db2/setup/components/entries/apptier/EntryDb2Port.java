package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * DB2 listen port entry.
 * 
 * @see EntryDb2PortSyntax db2 listen port syntax check.
 */
public class EntryDb2Port extends CollectionEntryDetectOneField
{
    /**
     * This method is responsible for the creation of the object.
     * @throws PssInternalException
     */
    public EntryDb2Port ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        // The instance is in scope because the detected port name is prefixed with the instance
        // name.
        addScope("db2-instance");
        addScope("collector-server-machine-name");
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-port";
    }

    /**
     * This method returns the DB2 port. <br>
     * The value is picked up from the script results of {@link EntryDb2Db2Instance};
     * if not found there, the default value is used.
     */
    @Override
    protected String getValue ( ) throws PssInternalException
    {
        // retrieve the instance entry holding the detection results
        EntryDb2Db2Instance detect = getEntries().getFirstEntryByClass(EntryDb2Db2Instance.class);
        LinkedList<ScriptResult> list = detect.getScriptResult();

        // For example, instance db2user1 looks up db2user1/db2-port.
        String detectedPort = getParameters().getParameterValue("db2-instance", true) + "/" + "db2-port";
        for (ScriptResult result : list)
        {
            if (result instanceof ScriptResultDetect)
            {
                ScriptResultDetect detectResult = (ScriptResultDetect) result;
                if (detectResult.getDetectedName().equals(detectedPort))
                {
                    // The first matching detection wins, and later results with the same name are
                    // ignored.
                    return detectResult.getDetectedValue();
                }
            }
        }
        // If no port was detected for this instance, the base class value is used.
        return super.getValue();
    }

    @Override
    protected boolean isAllowEditChange ( ) throws PssInternalException
    {
        return true;
    }
}
