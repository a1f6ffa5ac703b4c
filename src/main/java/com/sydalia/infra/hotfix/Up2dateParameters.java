package com.sydalia.infra.hotfix;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateResources;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The prepared parameters of each update: its resources_xx.xml files (title, description, product,
 * added texts) are kept under PARAMETERS_ROOT/<update id>, relative to the working folder.
 */
public class Up2dateParameters
{
	public static final String PARAMETERS_ROOT = "up2date";

	/**
	 * Writes the resource files of the update into the update folder; fails when none is prepared.
	 */
	public static void saveResource(String updateId, String folder) throws PssInternalException
	{
		new UpdateResources(PARAMETERS_ROOT + "/" + updateId).save(folder, new UpdateId(updateId));
	}
}
