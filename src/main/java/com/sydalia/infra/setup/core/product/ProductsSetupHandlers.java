/*
 * Combines the setup handlers of several products into one. Each query method loops over the
 * handlers in the order they were added, asks each one for its part and merges the non-null
 * results into a fresh container, so callers get one combined answer per setup process. Adding a
 * handler also passes its reported setup processes the shared name table, which getSetupProcess
 * and getSetupProcessName later search. An exception thrown by any handler stops the loop and
 * reaches the caller.
 */
package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * A container for setup handlers of different product families {@link ProductSetupHandler} 
 *
 */
public class ProductsSetupHandlers
	{
	/**
	 * Kept in insertion order, which fixes the order in which each handler's results are merged.
	 */
	private LinkedList<ProductSetupHandler> m_handlers;
	/**
	 * Shared by the setup processes of every added handler; searched by name and by instance
	 * further down.
	 */
	private ClassesTable<SetupProcess> m_setupProcesses;
	
	public ProductsSetupHandlers()
		{
		m_handlers = new LinkedList<>();
		m_setupProcesses = new ClassesTable<>();
		}
	public void addSetupHandler(ProductSetupHandler setupHandler) throws PssInternalException
		{
		// A product without a setup handler is skipped silently rather than failing its
		// registration.
		if(setupHandler == null)
			{
			return;
			}
		// The handler is listed before its processes are set up, so if reportSetupProcesses
		// throws, the handler still stays in the list.
		m_handlers.add(setupHandler);
		initializeProcesses(setupHandler);
		}
	private void initializeProcesses(ProductSetupHandler setupHandler) throws PssInternalException
        {
        SetupProcesses reportSetupProcesses = setupHandler.reportSetupProcesses();
        // A handler that reports no processes contributes nothing to the shared name table.
        if(reportSetupProcesses == null)
            {
            return;
            }
        reportSetupProcesses.setClassHandlers(m_setupProcesses);
        }
	
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException
		{
		ComponentsInstallations installations = new ComponentsInstallations();
		for(ProductSetupHandler handler:m_handlers)
			{
			ComponentsInstallations handlerInstallations = handler.getComponents(process);
			if(handlerInstallations == null)
				{
				continue;
				}
			installations.addComponentsInstallations(handlerInstallations);
			}
		return installations;
		}
	
	public void loadParameters(SetupProcess process,LoadPasswords passwords) throws PssInternalException
        {
        for(ProductSetupHandler handler:m_handlers)
            {
            // No null check or merging here: each handler loads its own parameters, and a failure
            // in one skips all the handlers after it.
            handler.loadParameters(process,passwords);
            }
        }
	
	public TransferredFiles getTransferredFiles(SetupProcess process,ComponentInstallation installation,String subTemplate) throws PssInternalException
		{
		TransferredFiles files = new TransferredFiles();
		for(ProductSetupHandler handler:m_handlers)
			{
			addProductFiles(process,files,handler,installation,subTemplate);
			}
		return files;
		}
	private void addProductFiles(SetupProcess process,TransferredFiles files,ProductSetupHandler handler,
    		ComponentInstallation installation,String subTemplate) throws PssInternalException
		{
		// Handlers that return no files handler are skipped before installation is used at all.
		PackagesSpecifier packagesSpecifier = handler.getFilesHandler(installation);
		if(packagesSpecifier == null)
			{
			return;
			}
		TransferredFiles productFiles;
		// A null subTemplate selects the two-argument overload; any other value is passed on.
		// installation must be non-null from here on, since getServer is called on it.
		if(subTemplate == null)
			{
			productFiles = packagesSpecifier.getFilesForInstallationComponent(process, installation.getServer());
			}
		else
			{
			productFiles = packagesSpecifier.getFilesForInstallationComponent(process, installation.getServer(),subTemplate);
			}
		if(productFiles != null)
			{
			files.addFiles(productFiles);
			}
		}
	
    public SetupProcess getSetupProcess(String name) throws PssInternalException
    	{
    	// The true flag is passed straight to the table lookup, and what it changes is decided by
    	// ClassesTable.
    	return m_setupProcesses.getClassInstance(name, true);
    	}
    public String getSetupProcessName(SetupProcess process) throws PssInternalException
    	{
    	return m_setupProcesses.getInstanceCode(process, true);
    	}
    public Installers getInstallers(SetupProcess process,ComponentInstallation installation) throws PssInternalException
    	{
    	Installers installers = new Installers();
    	for(ProductSetupHandler handler:m_handlers)
    		{
    		Installers productInstallers = handler.getInstallers(process,installation);
    		if(productInstallers == null)
    			{
    			continue;
    			}
    		installers.addInstallers(productInstallers);
    		}
    	return installers;
    	}
    
    public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException
        {
        CollectionEntries entries = new CollectionEntries();
        for(ProductSetupHandler handler:m_handlers)
            {
            CollectionEntries productEntries = handler.getCollectionEntries(process);
            if(productEntries == null)
                {
                continue;
                }
            entries.addEntries(productEntries);
            }
        return entries;
        }

	}
