/*
 * Declares the Insight VM installation type as a plain ComponentInstallationType rather than a
 * collector subtype. Every server is accepted and every registry hook does nothing.
 * getFilesHandler and getInstallers both return null, so callers get no package handler and no
 * installers for this type.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeVmCollector extends ComponentInstallationType
{
	public ComponentInstallationTypeVmCollector()
	{
		super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VM);
	}

	/**
	 * Loading registry values does nothing for this type, and aLoadPasswords is ignored.
	 */
	public void registryLoad(SetupProcess aProcess, LoadPasswords aLoadPasswords) throws PssInternalException
	{
	}

	@Override
	public boolean isServerValid(DbServer aDbServer) throws PssInternalException
	{
		// There is no OS restriction, so S390 servers are accepted too.
		return true;
	}

    @Override
    public void registryAdd(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
    {
    }

	@Override
	public void registryRemove(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess aProcess, ComponentInstallation aInstallation) throws PssInternalException
	{
		return null;
	}
}
