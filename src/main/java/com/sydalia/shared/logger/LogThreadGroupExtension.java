package com.sydalia.shared.logger;

/**
 * 
 * Thread group that holds the logger context of its threads.
 * 
 */
public class LogThreadGroupExtension extends ThreadGroup implements LogInterface
{
  /**
   * Bound once at construction and never replaced; every getter reads from it.
   */
  private final LogContext logContext;
// -------------------------------------------------------------------------------------------------------------------------------------------------------
// Constructors  
// -------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor for minimum parameter.
     * @param fileName logger file name
     */
    public LogThreadGroupExtension(String fileName)
      {
        // The file name is also used as the thread group name.
        super(fileName);
        // Bound after super(), so bindLogContext receives a group whose name and parent are
        // already set.
        logContext = LogContext.bindLogContext(this, fileName);
      }
    
    /**
     * constructor with all parameters
     * @param fileName logger file name
     * @param productCode product code
     * @param installationCd installation code
     * @param instanceName instance group name
     * @param technolgyCode technology code
     */
    public LogThreadGroupExtension(final String fileName, final String productCode, final String installationCd, final String instanceName, final String technolgyCode)
    {
      super(fileName);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCd, instanceName, technolgyCode);
    }

    /**
     * Constructor for minimum parameters.
     * @param parent parent thread group
     * @param fileName logger file name
     */
    public LogThreadGroupExtension(ThreadGroup parent, String fileName)
      {
		// The group gets the given parent and is named after the file.
		super(parent,fileName);
        logContext = LogContext.bindLogContext(this, fileName);
      }
    
    /**
     * Constructor for minimum parameter.
     * @param name thread group name
     * @param fileName logger file name
     */
    public LogThreadGroupExtension(String name, String fileName)
      {
		// Here the group name and the file name are separate; only fileName reaches the log
		// context.
		super(name);
        logContext = LogContext.bindLogContext(this, fileName);
      }
    
    /**
     * constructor with all parameters
     * @param parent parent group
     * @param fileName logger file name
     * @param productCode product code
     * @param installationCd installation code
     * @param instanceName instance group name
     * @param technolgyCode technology code
     */
	public LogThreadGroupExtension(ThreadGroup parent, String fileName, String productCode, String installationCd, String instanceName, String technolgyCode) 
    {
      // Same as the parent-only constructor, plus the product, installation, instance and
      // technology codes for the context.
      super(parent,fileName);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCd, instanceName, technolgyCode);
    }
    
    /**
     * constructor with all parameters
     * @param name thread group name
     * @param fileName logger file name
     * @param productCode product code
     * @param installationCd installation code
     * @param instanceName instance group name
     * @param technolgyCode technology code
     */
	public LogThreadGroupExtension(String name, String fileName, String productCode, String installationCd, String instanceName, String technolgyCode) 
    {
      // The group is named by name; fileName goes only to the log context.
      super(name);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCd, instanceName, technolgyCode);
    }      
// -------------------------------------------------------------------------------------------------------------------------------------------------------
// getters  
// -------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Get product code
     * @return product code. can be <code>NULL</code>.
     */
    public String getProductCode()
    {
      return logContext.getProductCode();
    }
    
    /**
     * Get installation Code
     * @return installation code. can be <code>NULL</code>.
     */
    public String getInstallationCode()
    {
      return logContext.getInstallationCode();
    }
      
    /**
     * Get instance group name
     * @return instance group name, can be <code>NULL</code>.
     */
    public String getInstanceName()
    {
      return logContext.getInstanceName();
    }
      
    /**
     * Get technology code
     * @return technology code, can be <code>NULL</code>.
     */
    public String getTechnologyCode()
    {
      return logContext.getTechnologyCode();
    }

    /**
     * Satisfies LogInterface by delegating to the bound context.
     */
    @Override
    public String getHandlerFileName()
      {
        return logContext.getHandlerFileName();
      }
}

// -------------------------------------------------------------------------------------------------------------------------------------------------------
// End
// -------------------------------------------------------------------------------------------------------------------------------------------------------
