/*
 * Adds to the SLA types a type with code "A" that skips the technology and agent checks of
 * SlaType. Permission is checked on the application instead of on a technology, and the
 * application's id is added to the parameters.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.GuiOnlyAdminResources;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * The availability SLA, which every application has whatever its technologies. It has no file and
 * no technology. The user is checked by SlaTypes through hasViewPermissions.
 */
public class SlaTypeAvailability extends SlaType {
	public static final String SLA_TYPE_CODE_AVAILABILITY = "A";

	private int m_environmentId;

	public SlaTypeAvailability(UiLanguage language, DbEnvironment dbEnvironment, int userId) throws PssInternalException {
		// With a null technology and RFC indicator, the inherited getParameters() writes empty
		// TECHNOLOGY and RFC values.
		super(SLA_TYPE_CODE_AVAILABILITY, null, new GuiOnlyAdminResources(language).getResource("AVAILABILITY"), null, null);
		// Only the id is kept. It serves both the permission check and the parameters.
		m_environmentId = dbEnvironment.getId();
	}

	@Override
	public boolean includes(TechnologiesCodes environmentTechnologies, ComponentInstallationTypes environmentTypes) {
		// The base check reads the technology and the server-side data, neither of which this type
		// has.
		return true;
	}

	/**
	 * Viewing the application is enough.
	 */
	@Override
	public boolean hasViewPermissions(UserPermissionsManager userPermissionsManager) throws PssInternalException {
		return userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_ENVIRONMENT, m_environmentId, UserPermissionsManager.MONITOR_VIEW);
	}

	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException {
		Parameters parameters = super.getParameters(configuration);
		// Added to the name, code "A" and empty technology and RFC set by SlaType.
		parameters.setParameter("ENVIRONMENT_ID", m_environmentId);
		return parameters;
	}
}
