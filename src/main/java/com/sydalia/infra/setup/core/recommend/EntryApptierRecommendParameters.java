/*
 * A collection entry that prefills an install from a stored recommendation. It runs only in
 * install mode, is optional, and comes before the server and instance entries. It reads
 * "recommend-id", loads the matching recommendation, and offers its instance name, server name and
 * extra parameters one by one. Any offered value that is null, or that the user already gave, is
 * skipped. loadRecommend is also used by InstallerDeleteRecommendation once the install is
 * committed.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installs the instance a recommendation names: with "recommend-id", the recommendation's
 * instance, server and additional parameters fill whatever the user did not give.
 */
public class EntryApptierRecommendParameters extends CollectionEntryNoResponse
{
    public EntryApptierRecommendParameters(SetupProcessTier process) throws PssInternalException
    {
        super(process);
        addScope(SetupProcessTier.PARAMETER_RECOMMEND_ID);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected boolean runInMode(SetupMode setupMode) throws PssInternalException
    {
        return setupMode instanceof SetupModeInstall;
    }

    /**
     * Before the server and instance entries, which read the values set here.
     */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.VALUES_BYPASS_SERVER;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        // Read as mandatory, so a process that reaches execute without an id fails here.
        int recommendId = getParameters().getParameterValueAsInteger(SetupProcessTier.PARAMETER_RECOMMEND_ID, true);
        // Mandatory as well: an id with no matching recommendation throws InfraException.
        DbInstallRecommend recommend = loadRecommend(recommendId, true);

        setIfNotGiven(new Parameter(SetupProcessTier.PARAMETER_INSTANCE_NAME, recommend.getInstanceName()));
        // The server parameter's name depends on the process. For a local tier process it is the
        // collector server parameter.
        setIfNotGiven(new Parameter(process.getInstanceServerNameParameterName(), recommend.getServerName()));
        for (Parameter parameter : recommend.getParameters().getParameters().values())
        {
            // A clone is set rather than the recommendation's own Parameter object.
            setIfNotGiven(parameter.deepClone());
        }
    }

    private void setIfNotGiven(Parameter parameter) throws PssInternalException
    {
        if (parameter.getValue() == null)
            return;
        // A value already in the parameters wins. For example, if the user gave instance name
        // "db1" and the recommendation says "db2", "db1" stays.
        if (getParameters().getParameterNotMandatory(parameter.getName()) != null)
            return;
        setParameterAndDefaults(parameter);
    }

    /**
     * The recommendation of that id; null when there is none and mandatory is false.
     */
    public static DbInstallRecommend loadRecommend(int recommendId, boolean mandatory) throws PssInternalException
    {
        // Linear scan over every stored recommendation; the first with an equal id is returned.
        for (DbInstallRecommend recommend : DbInstallRecommends.loadAll())
        {
            if (recommend.getId() == recommendId)
                return recommend;
        }
        if (mandatory)
            throw new InfraException(null, "install recommendation " + recommendId + " not found");
        return null;
    }
}
