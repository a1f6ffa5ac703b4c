package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class defines an abstract collection entry to verify installations.<br>
 * The collection entry can run scripts to gather information for the verification.
 *
 *
 */
public abstract class CollectionEntryVerifierNoResponse extends CollectionEntryNoResponse
{
    /**
     * Class Constructor.
     *
     * @param process
     *            the setup process which the collection entry belongs to
     *
     * @throws PssInternalException
     */
    public CollectionEntryVerifierNoResponse( SetupProcess process ) throws PssInternalException
    {
        super( process );
    }

    /**
     * Sets the status of the collection entry to be done or not done.<br>
     * The method avoids marking as DONE in case of simulation run.<br>
     * In any case, no other operations are done.
     *
     * @param done
     *            indicates if to mark as done or not
     * @param simulation
     *            indicates if the current run is in simulation mode
     */
    @Override
    public void setDone( boolean done, boolean simulation )
    {
        // In a simulation run the status is left as it was, whether done is true or false; only a
        // real run reaches the base class.
        if ( simulation )
        {
            return;
        }

        super.setDone( done, simulation );
    }

    /**
     * Run script used to gather information for the verification.
     *
     * @param setupOwner
     *            the setup process of the run server of this script
     * @param runServerId
     *            the infra id of the server that the script should run on
     * @param scriptInput
     *            the script input to run the script with
     * @param dbServer
     *            the db server of the script
     *
     * @return the collection of the script
     *
     * @throws PssInternalException
     */
    protected ScriptCollection runScript( SetupProcess setupOwner, String runServerId, ScriptInput scriptInput, DbServer dbServer )
            throws PssInternalException
    {
        ScriptCollection scriptCollection = new ScriptCollection( setupOwner, runServerId, scriptInput, dbServer );
        // The hook runs before invoke(), so any property changes a subclass makes in
        // updateScriptProperties apply to this run.
        updateScriptProperties( scriptCollection );
        // The collection is returned after it has run, so callers read the gathered information
        // from it directly.
        scriptCollection.invoke();
        return scriptCollection;
    }

    /**
     * Update properties of the script.
     *
     * @param scriptCollection
     *            collection of the script to update parameters for
     * @throws PssInternalException
     */
    protected void updateScriptProperties( ScriptCollection scriptCollection ) throws PssInternalException
    {
        // Do nothing by default.
    }
}
