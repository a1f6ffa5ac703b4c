package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a DB2 Partition entry. <br>
 * The detection itself is performed by {@link EntryDb2Db2Instance DB2 Instance}; this class reads the results of that detection. <br>
 * 
 * <ul>
 * <li>The detected names are prefixed with the instance name, e.g. InstanceName/db2-partition.</li>
 * 
 * <li>In this class, the {@link #getList() list of partition objects} is read from the script results of {@link EntryDb2Db2Instance}.</li>
 * 
 * <li>DB2-CLUSTER-TYPE is set to '{@value #PARTITION_TYPE_SA}' by default, and is overridden by the detected value if one exists. It will be '{@value #PARTITION_TYPE_PARTITION}'
 * only when the DB2 database is a partitioned database</li>
 * 
 * <li><u>When the cluster type is not '{@value #PARTITION_TYPE_SA}', DB2 is partitioned and the user must explicitly select the partition on which collection takes place.</u></li>
 * </ul>
 */
public class EntryDb2Partition extends CollectionEntryDetectList
{
    /**
     * See {@link EntryDb2Partition} method {@link #readScriptResult()} for explanation behind this used value.
     */
    private List<String> m_partitionList;

    /**
     * Used internally <br>
     * This variable is used to make this collection entry enabled only for partitioned DBs.
     */
    private boolean      m_partitionEnabled;

    /**
     * Possible value for DB2-CLUSTER-TYPE in DB2, specifying a partitioned database.
     */
    public static final String PARTITION_TYPE_PARTITION = "Partitioned";

    /**
     * Possible value for DB2-CLUSTER-TYPE in DB2, specifying a non-partitioned database.
     */
    public static final String PARTITION_TYPE_SA        = "SA";

    /**
     * Prefix of the detected parameter names: the instance name followed by '/'.
     */
    private String       m_detectedPrefix;

    /**
     * @param _process
     * @throws PssInternalException
     */
    public EntryDb2Partition ( SetupProcess _process ) throws PssInternalException
    {
        // The instance is in scope because every detected name read by this entry starts with the
        // instance name.
        super(_process);
        addScope("db2-instance");
        addScope("collector-server-machine-name");
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-partition";
    }

    /**
     * First, the method "readScriptResult" reads the results of the DB2 Instance entry, which is where the detection code is
     * being run. <br>
     * <br>
     * The {@link #m_partitionList} is a cached value that the "detection process" creates / overrides.
     */
    @Override
    protected List<String> getList ( ) throws PssInternalException
    {
        // The results are read again on every call, so the list always reflects the current DB2
        // Instance detection and instance selection.
        readScriptResult();
        return m_partitionList;
    }

    /**
     * This method converts DB2-INSTANCE to its form as it is written in the scripts results. E.g. DB2-PARTITION detected in instance db2user1 will be db2user1/db2-partition.
     * @throws PssInternalException
     */
    private void setDetectedPartition ( ) throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // For example, instance db2user1 gives the prefix "db2user1/", so only results named
        // db2user1/db2-partition or db2user1/db2-cluster-type match.
        m_detectedPrefix = process.getParameters().getParameterValue("db2-instance", true) + "/";
    }

    /**
     * This method goes over the results of execution of the DB2 Instance entry to detect partition(s) and DB2-CLUSTER-TYPE
     * @throws PssInternalException
     */
    private void readScriptResult ( ) throws PssInternalException
    {
        // A new list is built on each pass, so partitions from an earlier read or another instance
        // never pile up.
        m_partitionList = new LinkedList<String>();
        EntryDb2Db2Instance detect = getEntries().getFirstEntryByClass(EntryDb2Db2Instance.class);
        LinkedList<ScriptResult> list = detect.getScriptResult();
        // The SA default must be set before the loop so that a detected cluster type can overwrite
        // it. Without a detected type, the entry stays SA.
        setDefaultType();
        // The prefix has to be set before the loop compares detected names against it.
        setDetectedPartition();

        m_partitionEnabled = false;

        for (ScriptResult result : list)
        {
            if (!(result instanceof ScriptResultDetect))
            {
                // only detect results are checked
                continue;
            }
            ScriptResultDetect resultDetect = (ScriptResultDetect) result;
            // Each matching result adds one partition in detection order, and duplicates are kept.
            if (resultDetect.getDetectedName().equals(m_detectedPrefix + "db2-partition"))
            {
                m_partitionList.add(resultDetect.getDetectedValue());
            }
            else
            {
                // Other results are checked for the cluster type. Names belonging to other
                // instances are ignored.
                if (setParameter(resultDetect, "db2-cluster-type"))
                {
                    continue;
                }
            }
        }
        // This must run after the loop because it depends on the final cluster type.
        clearListIfNeeded();
    }

    /**
     * @throws PssInternalException
     */
    private void setDefaultType ( ) throws PssInternalException
    {
        getParameters().setParameter("db2-cluster-type", PARTITION_TYPE_SA);
    }

    /**
     * @param _resultDetect
     * @param _parameterName
     * @return - true if parameter was detected.
     * @throws PssInternalException
     */
    private boolean setParameter ( ScriptResultDetect _resultDetect, String _parameterName ) throws PssInternalException
    {
        // Only an exact name match with the instance prefix counts. If several results match, the
        // last one wins.
        if (_resultDetect.getDetectedName().equals(m_detectedPrefix + _parameterName))
        {
            getParameters().setParameter(_parameterName, _resultDetect.getDetectedValue());
            return true;
        }
        return false;
    }

    /**
     * For SA DB2 type, the partition is always "0".
     * @throws PssInternalException
     */
    private void clearListIfNeeded ( ) throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        SetupParameters parameters = process.getParameters();
        // Any cluster type other than SA enables the entry and keeps the detected list, even if
        // that list is empty.
        m_partitionEnabled = true;
        if (parameters.getParameterValue("db2-cluster-type", true).equals(PARTITION_TYPE_SA))
        {
            m_partitionEnabled = false;
            // For SA, the detected partitions are discarded and "0" becomes the only choice and
            // the default.
            m_partitionList = new LinkedList<String>();
            m_partitionList.add("0");
            getDefaults().setDefaultValue(getRequiredField(), "0");
        }
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        // The entry is enabled only when the base class allows it and the cluster type is not SA.
        boolean partitionEnabled = super.isEnabled();
        // The results are re-read even when the base class says no, so the cluster type parameter
        // is refreshed either way.
        readScriptResult();
        if (partitionEnabled)
        {
            return m_partitionEnabled;
        }
        return partitionEnabled;
    }
}
