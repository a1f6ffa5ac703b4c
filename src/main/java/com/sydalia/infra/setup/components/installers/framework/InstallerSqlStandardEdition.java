package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

/**
 Installs a Precise Standard Edition product. Adds a SQL Instance, and a SQL focal point.
 <p>Type: java</p>
 **/
public class InstallerSqlStandardEdition extends InstallerProcess
{
 /** Time per process */
 private static final int TIME_PER_PROCESS = 120;
 
 /** Is this process installing SQL Standard Edition? */
 private boolean m_isSqlEdition = true;

 /** Constructor */
 public InstallerSqlStandardEdition(SetupProcess setupProcess) throws PssInternalException
 {
  // The presence of "sqlserver-authentication" decides whether this installer does anything at
  // all.
  super(setupProcess);
  
  // Check if sql standard edition is to be installed
  if ( getParameters().getParameter("sqlserver-authentication", false)==null )
   m_isSqlEdition = false;
 }

 /** Returns the time of both setup processes */
 @Override
 protected int getTimeEstimationInstall() throws PssInternalException
 {
  // Two nested processes, focal and instance, give 2 × 120 = 240.
  if ( m_isSqlEdition )
   return TIME_PER_PROCESS * 2;
  else
   return 0;
 }
 
 /** Don't do anything in uninstall */
 @Override
 protected int getTimeEstimationUninstall() throws PssInternalException
 {
  return 0;
 }
 
 /** Don't do anything in edit */
 @Override
 protected int getTimeEstimationEdit() throws PssInternalException
 {
  return 0;
 }
 
 /** Desired priority as last install */
 @Override
 protected InstallerPriority getPriority() throws PssInternalException
 {
  // Runs after all other installs.
  return InstallerPriority.INSTALL_LAST;
 }

 /** Run SQL focal point and SQL instance installations */
 @Override
 protected void doInstall() throws PssInternalException
 {
  // Definitions
  int loginUserId = getParameters().getParameterValueAsInteger("login-user-id", true);

  // Sql standard installs
  if ( m_isSqlEdition )
  {
   // Indicate that the registry shall be accessed without authentication
   updateRemoteRegistry(true);
   
   // Run SQL focal setup process
   runSqlFocal(loginUserId);
   
   // Run SQL instance setup process
   runSqlInstance(loginUserId);
  }
 }

 /** Sets whether the SQL Server remote registry is accessed without authentication */
 public static void updateRemoteRegistry(boolean isSqlStandard) throws PssInternalException
 {
  // Within this class it is only ever set to true.
  QuickRegistry.setValue("/registry/products/infrastructure/setup/products/SQ/remote-without-authentication", isSqlStandard);
 }
 
 /** Run SQL focal point installation */
 private void runSqlFocal(int loginUserId) throws PssInternalException
 {
  // Each nested process gets a slice of TIME_PER_PROCESS, so both slices together make up the
  // install estimate.
  GuiApiProgressSubComponent guiApi = new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), TIME_PER_PROCESS, "Sql Standard install Focal");
  
  // Create setup process to install the focal point
  SetupParameters parameters = new SetupParameters();
  parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
  parameters.setParameter("setup-process", "focal-"+RegisteredProductSqlServer.PRODUCT_CODE.getCode());
  setCdPath(parameters);
  
  // Execute the setup process
  SetupProcess.produceAndRun(parameters, guiApi, Integer.toString(loginUserId), false);
 }
 
 /** Sets the cd path when running from cli */
 private void setCdPath(Parameters parameters) throws PssInternalException
 {
  // In GUI mode no cd path is passed on.
  if ( GuiApi.isGuiMode(getSetupProcess().getGuiApi()) )
   return;

  parameters.setParameter(getParameters().getParameter("installation-cd-path", false));
 }
 
 
 /** Run SQL instance installation */
 private void runSqlInstance(int loginUserId) throws PssInternalException
 {
  // Create setup process to install the SQL instance
  SetupParameters parameters;

  parameters = new SetupParameters();
  parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
  parameters.setParameter("setup-process", "apptier-"+RegisteredProductSqlServer.TECHNOLOGY_SQL.getCode());

  // "instance-name" is copied unchanged, and setInstanceServer also derives the server name from
  // it.
  addParameter(parameters, "instance-name");
  // Copy the i3 machine as collector machine
  parameters.setParameter("collector-server-machine-name", getParameters().getParameterValue("i3fp-server-machine-name", true));
  setInstanceServer(parameters);
  setCdPath(parameters);
  
  addParameter(parameters, "os-user");
  addParameter(parameters, "os-encrypted-password");
  addParameter(parameters, "os-domain");
  
  addParameter(parameters, "sqlserver-authentication");
  String sqlServerAuthentication = getParameters().getParameterValue("sqlserver-authentication", true);
  // The SQL user and password are copied only for SQL authentication; other authentication types
  // pass neither.
  if ( sqlServerAuthentication.equals(new SqlServerAuthenticationSql().getCode()) )
  {
   addParameter(parameters, "sqlserver-i3-user");
   addParameter(parameters, "sqlserver-i3-encrypted-password");
  }
  
  
  GuiApiProgressSubComponent guiApi = new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), TIME_PER_PROCESS, "Sql Standard install Instance");
  
  // Execute the setup process
  SetupProcess.produceAndRun(parameters, guiApi, Integer.toString(loginUserId), false);
 }
 
 /** Adds the parameter (as a copy) to the sql instance installer parameters */
 private void addParameter(Parameters sqlInstanceParameters, String parameterName) throws PssInternalException
 {
  // The parameter is copied under its own name.
  sqlInstanceParameters.setParameter(getParameters().getParameter(parameterName, true));
 }
 
 /** Sets the sql instance server */
 private void setInstanceServer(Parameters parameters) throws PssInternalException
 {
  String instanceServer = getParameters().getParameterValue("instance-name", true);
  
  // Remove instance
  int pos = instanceServer.indexOf('\\');
  // The instance part after the backslash is dropped: "DBSRV01\INST1" becomes "DBSRV01". A name
  // without a backslash is kept whole.
  if( pos!=-1 )
   instanceServer = instanceServer.substring(0, pos);
  
  // Lower case
  instanceServer = EnhancedString.lower(instanceServer);
  
  // The stored name is the lower-cased host, for example "dbsrv01".
  parameters.setParameter("instance-server-machine-name", instanceServer);
 }
 
 /** Don't do anything in edit */
 @Override
 protected void doEdit() throws PssInternalException
 {
 }
 
 /** Don't do anything in uninstall */
 @Override
 protected void doUninstall() throws PssInternalException
 {
 }
 
 /** Don't do anything in delete */
 @Override
 protected void doDelete() throws PssInternalException
 {
 }	
 
}
