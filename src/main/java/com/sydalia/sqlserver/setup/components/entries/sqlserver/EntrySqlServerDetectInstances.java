/*
 * Builds the choices for "instance-name". It resolves the proxy from the parameters with
 * EntryProxyId.detectProxy, loads that proxy's instances of the SQL technology and keeps those
 * filterByMonitored(false) returns. The result is their names, sorted. isAllowEditChange returns
 * false.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Offers, for "instance-name", the SQL Server instances that auto-discovery found on the proxy and
 * that are not monitored yet, sorted by name. Any other name may still be typed in.
 */
public class EntrySqlServerDetectInstances extends CollectionEntryDetectList
{
    public EntrySqlServerDetectInstances(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // The scope ties this entry to "detected-proxy-id", the parameter from which getList
        // resolves the proxy.
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "instance-name";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return false;
    }

    @Override
    protected List<String> getList() throws PssInternalException
    {
        List<String> names = new LinkedList<String>();
        DbInstances instances = DbInstances.loadByTechnology(EntryProxyId.detectProxy(getParameters(), true), RegisteredProductSqlServer.TECHNOLOGY_SQL, false);
        for (DbInstance instance : instances.filterByMonitored(false))
        {
            names.add(instance.getName());
        }
        // Natural String order is case-sensitive, so "DB3" sorts before "db2", since upper case
        // comes first. Duplicate names are kept.
        Collections.sort(names);
        return names;
    }
}
