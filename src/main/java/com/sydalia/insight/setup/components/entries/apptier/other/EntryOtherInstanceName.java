/*
 * Offers the instance names of the other technology as a selectable table and chooses which one is
 * preselected. buildTable loads the proxy's instances of that technology and narrows them to the
 * apptier-name parameter when application-type-filter is set. It then adds one sorted row per
 * name, using the name as both value and display text. handleDefaults fills both instance-name and
 * instance-name-display from either apptier-name or the instance loaded through the instance-id
 * parameter. When application-type-filter is set the entry is disabled, so the name stays fixed to
 * apptier-name.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * entry=EntryOtherInstanceName
 */
public class EntryOtherInstanceName extends CollectionEntryDetectTable
{
    
    public static final String INSTANCE_ID = "instance-id"; 
    
	public EntryOtherInstanceName(SetupProcess process) throws PssInternalException
	{
	    super(process);
	    addScope("detected-proxy-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}

	private boolean isApplicationInstaller() throws PssInternalException
	{
	    // Only the presence of application-type-filter matters here; its value is never examined.
	    String applicationFilter = getParameters().getParameterValue("application-type-filter", false);
	    if (applicationFilter == null)
        {
            return false;
        }
	    return true;
	}
	
	@Override
	protected void buildTable() throws PssInternalException
	{
		setNames(getRequiredField(), getRequiredField() + "-display");

		DbInstances dbInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(), RegisteredProductInsight.TECHNOLOGY_OTHER, true);
		if (isApplicationInstaller())
        {
		    String apptier = getParameters().getParameterValue("apptier-name", true);
		    dbInstances = dbInstances.filterByName(apptier);
        }
		
		// Duplicate names are dropped except in edit mode, so instances named b, a, b give rows a,
		// b normally and a, b, b in edit mode.
		List<String> instancesNames = new ArrayList<String>();
		for (DbInstance dbInstance : dbInstances)
        {
		    String instanceName = dbInstance.getName();
            if (instancesNames.contains(instanceName) && !(getSetupProcess().getMode() instanceof SetupModeEdit))
            {
                continue;
            }
            
            instancesNames.add(dbInstance.getName());
        }
		
		Collections.sort(instancesNames);
        for (String instanceName : instancesNames)
        {
            addRow(instanceName, instanceName);
        }
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
	    String instanceName = getDefaultInstanceName();
	    if (instanceName == null)
	    {
	        return;
	    }
		getDefaults().setDefaultValue(getRequiredField(), instanceName);
		getDefaults().setDefaultValue(getRequiredField() + "-display", instanceName);
	}
	
	private String getDefaultInstanceName() throws PssInternalException
	{

	    if (isApplicationInstaller())
        {
	        return getParameters().getParameterValue("apptier-name", true);
        }

	    // With no instance-id, or an id whose instance is not found, the method returns null and
	    // handleDefaults sets no default.
	    String instanceId = getParameters().getParameterValue(INSTANCE_ID, false);
	    if (instanceId == null)
        {
	        return null;
        }

	    DbInstance dbInstance = DbInstance.loadById(Integer.parseInt(instanceId), false);
	    if (dbInstance == null)
        {
	        return null;
        }

	    return dbInstance.getName();
        
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
	    // Disabled here because buildTable and the default both already fix the name to
	    // apptier-name.
	    if (isApplicationInstaller())
        {
            return false;
        }
	    return super.isEnabled();
	}
	
}
