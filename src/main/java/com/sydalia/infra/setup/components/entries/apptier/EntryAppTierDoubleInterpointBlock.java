/*
 * Base for entries that take no response and reject a setup in which two interpoint indications
 * are both set. Subclasses pass the two parameter names, which also become the entry's scope.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryAppTierDoubleInterpointBlock extends CollectionEntryNoResponse
{
  /**
   * These hold parameter names, not values; execute reads each one as a boolean.
   */
  private String m_peoplesoftIndication;
  private String m_sapIndication;
  
  public EntryAppTierDoubleInterpointBlock(SetupProcess setupProcess, String peoplesoftIndication,
      String sapIndication) throws PssInternalException
  {
    super(setupProcess);
    
    m_peoplesoftIndication = peoplesoftIndication;
    m_sapIndication = sapIndication;
    
    addScope(m_peoplesoftIndication);
    addScope(m_sapIndication);
  }
  
  @Override
  protected void execute() throws PssInternalException
  {
    // Either indication being false is enough to pass. Only when both read true does the code fall
    // through to error 17548.
    if (!getParameters().getParameterValueAsBoolean(m_peoplesoftIndication, true))
    {
      return;
    }
    
    if (!getParameters().getParameterValueAsBoolean(m_sapIndication, true))
    {
      return;
    }
    
    InfraException infraException = new InfraException(null, "only one interpoint allowed");
    infraException.setErrorNumber(17548);
    throw infraException;
  }
}
