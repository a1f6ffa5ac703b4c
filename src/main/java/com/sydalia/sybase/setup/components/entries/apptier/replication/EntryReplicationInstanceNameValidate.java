/*
 * Validates the instance name for the replication setup by running the base checks first. It then
 * rejects any "instance-name" that contains a slash, colon, question mark, angle bracket, pipe or
 * one further fixed character sequence.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryReplicationInstanceNameValidate extends EntryInstanceNameValidate
{
    public EntryReplicationInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        super.execute();
        
        String instanceName = getParameters().getParameterValue("instance-name", true);
          // A single match fails the whole name; for example "rs/01" throws because of the slash.
          // The error carries the message from getUiValidationErrorMessage.
          if(instanceName.indexOf("/") != -1 || instanceName.indexOf(":") != -1 ||
             instanceName.indexOf("?") != -1 || instanceName.indexOf("\u00ef\u00bf\u00bd") != -1 ||
             instanceName.indexOf("<") != -1 || instanceName.indexOf(">") != -1 || instanceName.indexOf("|") != -1)
          {
              throw new InfraException(getUiValidationErrorMessage());
          }
    }
    /**
     * Because this overrides the base method, any base-class call to it also gets message 17669.
     */
    @Override
    protected UiMessage getUiValidationErrorMessage()
    {
        return new UiMessage(17669);
    }    

}
