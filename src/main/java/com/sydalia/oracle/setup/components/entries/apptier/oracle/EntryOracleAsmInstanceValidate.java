package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * ASM instance entry validate - if free-text parameter it validate it 
 */
public class EntryOracleAsmInstanceValidate extends CollectionEntryNoResponse
{

  public EntryOracleAsmInstanceValidate(
      SetupProcess process)
  throws PssInternalException
      {
	super(process);
	addScope("install-asm");
	addScope("oracle-asm-instance");
	
      }

  /**
   * Is running in ASM mode
   * @return true if running in ASM mode
   * @throws PssInternalException
   */
  private boolean isAsm() throws PssInternalException
  {
    // A missing "install-asm" counts as false.
    return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
  }
  
  @Override
  protected boolean isMandatory()
  throws PssInternalException
  {
	// A value is required only with ASM selected; with ASM off, execute checks nothing.
	if (!isAsm())
	{
	    return false;
	}
	return true;
  }
  
  @Override 
  protected void execute()
  throws PssInternalException
  {
	if (!isAsm())
	{
	    return;
	}
	// With ASM on, an empty instance name is rejected.
	getParameters().validateNotEmpty("oracle-asm-instance");
  }
}
