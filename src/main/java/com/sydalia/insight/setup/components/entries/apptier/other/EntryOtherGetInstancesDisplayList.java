/*
 * Lists the names of Other-technology instances known to the setup process's proxy as a sorted
 * table whose code and display columns hold the same text, and presets the choice from an
 * instance-id parameter. buildTable loads the instances with DbInstances.loadByTechnology and
 * drops repeated names, except in edit mode, where every instance name is added. handleDefaults
 * loads the instance by its id and writes its name as both the value default and the display
 * default.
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

/*********************************************************
 * Find all instance names belonging to Other technology
 */
public class EntryOtherGetInstancesDisplayList extends CollectionEntryDetectTable
{
	/**
	 * Parameter key whose value, when present, is the numeric id of the instance to preselect.
	 */
	public static final String INSTANCE_ID = "instance-id";
	/**
	 * Serves as the value field name and, with "-display" added, as the display field name.
	 */
	private static final String INSTANCES_DISPLAY_LIST_SUFFIX = "instances-list";


	public EntryOtherGetInstancesDisplayList(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
	}


	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return INSTANCES_DISPLAY_LIST_SUFFIX;
	}

	@Override
	protected void buildTable() throws PssInternalException
	{
		this.setNames(getRequiredField(),getRequiredField() + "-display");

		DbInstances dbInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(),
				RegisteredProductInsight.TECHNOLOGY_OTHER, true);

		List<String> instancesNames = new ArrayList<String>();
		for(DbInstance dbInstance : dbInstances)
		{
			String instanceName = dbInstance.getName();
			// Example: instances named B, A, B give [A, B] in other modes but [A, B, B] in
			// SetupModeEdit, where the duplicate check is bypassed.
			if (!instancesNames.contains(instanceName) || getSetupProcess().getMode() instanceof SetupModeEdit)
			{
				instancesNames.add(dbInstance.getName());			
			}
		}

		// Sorting after the filter makes the row order alphabetical whatever order the database
		// returns.
		Collections.sort(instancesNames);

		for(String instanceName : instancesNames)
		{
			this.addRow(instanceName,instanceName);			
		}
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		String instanceId = getParameters().getParameterValue(INSTANCE_ID,false);
		if(instanceId == null)
		{
			// Without an instance-id no preset is made.
			return;
		}
		// Integer.parseInt throws NumberFormatException if the id is not numeric.
		DbInstance dbInstance = DbInstance.loadById(Integer.parseInt(instanceId),false);
		if(dbInstance == null)
		{
			// An id that matches no instance leaves the defaults unchanged.
			return;
		}
		String instanceName = dbInstance.getName();
		getDefaults().setDefaultValue(getRequiredField(),instanceName);
		getDefaults().setDefaultValue(getRequiredField() + "-display",instanceName);
	}
}
