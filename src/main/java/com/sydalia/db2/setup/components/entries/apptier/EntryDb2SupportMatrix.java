/*
 * Hooks the DB2 collector into the shared support-matrix check. It supplies two things: the
 * parameter that names the server to check, and the installation type
 * RegisteredProductDb2.TYPE_COLLECTOR.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SupportMatrix extends EntrySupportMatrixForServerParameter
{

    /**
     * @throws PssInternalException
     */
    public EntryDb2SupportMatrix ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    public String getServerParameterName ( ) throws PssInternalException
    {
        // The base class looks up the server through this parameter name, the same collector
        // parameter used by the partition and port entries.
        return "collector-server-machine-name";
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType ( ) throws PssInternalException
    {
        // The support matrix is checked for the collector installation type of the DB2 product.
        return RegisteredProductDb2.TYPE_COLLECTOR;
    }

}
