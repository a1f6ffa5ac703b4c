/*
 * Runs the base instance-name check first. It then tests the stored "instance-name" with
 * isValidSqlServerName and throws InfraException with the UI validation message if the test fails.
 * getValidSpecialChars adds the comma to the base character set so that the port separator passes
 * the base rules.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

/**
 * On top of the base rules, a SQL Server instance is "server", "server\instance" or either with
 * ",port": one backslash at most, a non-empty server, a named instance of at most 16 characters
 * and a numeric port.
 */
public class EntrySqlServerInstanceNameValidate extends EntryInstanceNameValidate
{
    public static final int MAX_NAMED_INSTANCE_LENGTH = 16;

    public EntrySqlServerInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        super.execute();
        if (!isValidSqlServerName(getParameters().getParameterValue("instance-name", true)))
        {
            throw new InfraException(getUiValidationErrorMessage());
        }
    }

    @Override
    protected List<Character> getValidSpecialChars()
    {
        // The comma is appended to the list the base returns, so ",port" is not refused by the
        // inherited character check.
        List<Character> chars = super.getValidSpecialChars();
        chars.add(',');
        return chars;
    }

    /**
     * The name must be non-null. The port is split off at the first comma, so a second comma
     * leaves a non-digit in the port. For "DB1\SALES,1433", the port "1433" is all digits, the
     * server is "DB1" and the instance is "SALES" (5 chars), so the result is true.
     */
    public static boolean isValidSqlServerName(String instanceName)
    {
        String name = instanceName;
        int comma = name.indexOf(',');
        if (comma != -1)
        {
            String port = name.substring(comma + 1);
            // "DB1," fails because its port is empty, and "DB1,14a" fails on a non-digit.
            if (port.length() == 0 || !port.chars().allMatch(Character::isDigit))
            {
                return false;
            }
            name = name.substring(0, comma);
        }
        int slash = name.indexOf('\\');
        if (slash == -1)
        {
            return name.length() > 0;
        }
        String server = name.substring(0, slash);
        String instance = name.substring(slash + 1);
        // This rejects "\SALES" (empty server), "DB1\" (empty instance) and "A\B\C" (a second
        // backslash).
        if (server.length() == 0 || instance.length() == 0 || instance.indexOf('\\') != -1)
        {
            return false;
        }
        // An instance name of 16 characters passes, and one of 17 fails.
        return instance.length() <= MAX_NAMED_INSTANCE_LENGTH;
    }
}
