/*
 * Normalizes "instance-name" in place. execute reads the parameter, passes it through correct and
 * writes the result back with setParameterAndForceDefaults. The getPriority method returns
 * VALUES_BYPASS, and the entry is scoped on the same parameter it rewrites.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Brings "instance-name" to the form the instances are stored under: upper case, without
 * surrounding blanks, and the default instance by its server alone ("db1\mssqlserver" becomes
 * "DB1").
 */
public class EntrySqlServerInstanceNameCorrection extends CollectionEntryNoResponse
{
    public static final String DEFAULT_INSTANCE = "MSSQLSERVER";

    public EntrySqlServerInstanceNameCorrection(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("instance-name");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.VALUES_BYPASS;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String name = getParameters().getParameterValue("instance-name", true);
        String corrected = correct(name);
        // Writing back only on a change avoids forcing defaults when the name is already in stored
        // form.
        if (!corrected.equals(name))
        {
            setParameterAndForceDefaults("instance-name", corrected);
        }
    }

    /**
     * The name must be non-null, since trim on null throws. For example, " srv\mssqlserver " trims
     * and upper-cases to "SRV\MSSQLSERVER" (15 chars), and cutting 11 + 1 leaves "SRV".
     */
    public static String correct(String instanceName)
    {
        String name = EnhancedString.upper(instanceName.trim());
        // Upper-casing first lets the suffix match in any case. A name with a port, such as
        // "SRV\MSSQLSERVER,1433", does not end with the suffix and stays as it is.
        if (name.endsWith("\\" + DEFAULT_INSTANCE))
        {
            name = name.substring(0, name.length() - DEFAULT_INSTANCE.length() - 1);
        }
        return name;
    }
}
