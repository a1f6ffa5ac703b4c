/*
 * Declares the contract an update step uses to act on servers: it looks up server and instance
 * details, stages, extracts and rolls back packages, creates and checks action items, starts and
 * stops agents, runs scripts, queries databases, updates schemas, reads and writes the registry,
 * and manages commit markers, backups, files and folders. Many operations come in families that
 * differ by scope (current server, another server, current node, per product or per instance), and
 * parameter order shifts between families, so each signature must be matched with care. The
 * interface itself holds no state and fixes no order of calls; any such link lies with the
 * implementing class.
 */
package com.sydalia.shared.util.update;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;

/**
 * Services an update step can call; every method may throw PssInternalException. Forms named
 * CurrentServer take no server name, and their siblings take serverName.
 */
public interface InterfaceUpdateClassUtilities
{
	/**
	 * Takes no arguments and returns nothing, so its only effect is on state held by the
	 * implementing object.
	 */
	public void updateCache() throws PssInternalException;

	/**
	 * The id is a String, the same type that isUpdateSuccessfullyInstalledOnCurrentServer and the
	 * Another script runners take as update ids.
	 */
	public String getUpdateId() throws PssInternalException;
	
	public String getCurrentServerName() throws PssInternalException;

	/**
	 * A second String accessor for the current server, separate from getCurrentServerName above.
	 */
	public String getCurrentServerFullName() throws PssInternalException;

	/**
	 * Here Current sits at the end of the name; the form that takes a name is getServerDetails.
	 */
	public InterfaceUpdateServer getServerDetailsCurrent() throws PssInternalException;
	
	/**
	 * Returns an int, and getCurrentServerId further down is a separate int accessor, so callers
	 * pick one by name.
	 */
	public int getCurrentServerProxyId() throws PssInternalException;
	
	/**
	 * Returns the same InterfaceUpdateServer type as getServerDetailsCurrent, for any named
	 * server.
	 */
	public InterfaceUpdateServer getServerDetails(String serverName) throws PssInternalException;
	
	/**
	 * Takes one server name and returns another name as a String.
	 */
	public String getFocalServerName(String serverName) throws PssInternalException;
	
	/**
	 * Only a current-server form is declared; no serverName overload exists.
	 */
	public boolean isFileExistOnCurrentServer(String fileName) throws PssInternalException;
	
	/**
	 * Neither rollback call takes a package name, unlike the single-package calls below.
	 */
	public void packagesRollbackRemove() throws PssInternalException; 
	
	public void packagesRollback() throws PssInternalException;
	
	/**
	 * Staging delete takes only the package name; the copy below adds a force flag.
	 */
	public void packageDeleteStaging(String packageName) throws PssInternalException;

	public void packageCopyToStaging(String packageName, boolean force) throws PssInternalException;

	/**
	 * Overloads add, in order, an extract event type and then a newFilesOnly flag to the shorter
	 * forms.
	 */
	public void packageExtractOnCurrentServer(String packageName, boolean force) throws PssInternalException;
	
	/**
	 * Passing an event type without newFilesOnly uses this three-argument form.
	 */
	public void packageExtractOnCurrentServer(String packageName, boolean force, FileExtractEventType fileExtractEventType) throws PssInternalException;

	/**
	 * The only current-server extract that accepts newFilesOnly, and it requires an event type to
	 * be passed as well.
	 */
	public void packageExtractOnCurrentServer(String packageName, boolean force, FileExtractEventType fileExtractEventType, boolean newFilesOnly) throws PssInternalException;
	
	/**
	 * On another server, the server name comes right after the package name.
	 */
	public void packageExtractOnServer(String packageName, String serverName, boolean force) throws PssInternalException;

	/**
	 * Mirrors the current-server event-type overload with serverName inserted after packageName.
	 */
	public void packageExtractOnServer(String packageName, String serverName, boolean force, FileExtractEventType fileExtractEventType) throws PssInternalException;

	/**
	 * The longest form, with every optional parameter, for a named server.
	 */
	public void packageExtractOnServer(String packageName, String serverName, boolean force, FileExtractEventType fileExtractEventType, boolean newFilesOnly)  throws PssInternalException;
	
	/**
	 * Takes a ready-built ActionItem instead of the type, name and target pieces that its siblings
	 * take.
	 */
	public void actionItemCreate(ActionItem actionItem) throws PssInternalException;
	
	/**
	 * The argument is passed as a UiMessage, not as plain text.
	 */
	public void actionItemCreateForCurrentServer(String type, String name, UiMessage argument) throws PssInternalException;
	
	/**
	 * Product, installation and instance go between name and argument.
	 */
	public void actionItemCreateForCurrentServerPerInstance(String type, String name, String product, String installation, String instance, UiMessage argument) throws PssInternalException;

	/**
	 * serverName comes right after name, before the UiMessage argument.
	 */
	public void actionItemCreateForOtherServer(String type, String name, String serverName, UiMessage argument)  throws PssInternalException;

    /**
     * serverName precedes product, installation and instance, with the argument last.
     */
    public void actionItemCreateForOtherServerPerInstance(String type, String name, String serverName, String product, String installation, String instance, UiMessage argument) throws PssInternalException;

	/**
	 * Takes the same type, name and argument as actionItemCreateForCurrentServer, plus a trailing
	 * ignoreArgument flag.
	 */
	public boolean actionItemExistsForCurrentServer(String type, String name, UiMessage argument, boolean ignoreArgument) throws PssInternalException;

	/**
	 * The per-instance existence check, with the same trailing ignoreArgument flag.
	 */
	public boolean actionItemExistsForCurrentServerPerInstance(String type, String name, String product, String installation, String instance, UiMessage argument, boolean ignoreArgument) throws PssInternalException;

    /**
     * Argument order differs between sibling runners. This form takes user, password, host and
     * port after instance, while the form below takes host before password and has no user.
     */
    public List<String> runExistingScriptOnCurrentServerSetupApiPerInstance(String scriptName, String account, String installation, String instance, String user, String password, String host, String port, int timeout) throws PssInternalException; 

    /**
     * timeout, an int, stays last in every runExistingScript form.
     */
    public List<String> runExistingScriptOnCurrentServerSetupApi(String scriptName, String account, String installation, String host, String password, int timeout) throws PssInternalException; 

    /**
     * The WizardApi forms take commitChanges first, before the script name.
     */
    public List<String> runExistingScriptOnCurrentServerWizardApiPerInstance(boolean commitChanges, String scriptName, String account, String installation, String instance, String user, String password, String host, String port, int timeout) throws PssInternalException;

    /**
     * Same parameters as the SetupApi form above, with commitChanges in front.
     */
    public List<String> runExistingScriptOnCurrentServerWizardApi(boolean commitChanges, String scriptName, String account, String installation, String host, String password, int timeout) throws PssInternalException;

	/**
	 * Start and stop share the order wait, antInherited, then the target; per-instance forms add
	 * instance, user and password. The single forms return a String and the All forms return
	 * nothing.
	 */
	public String agentStartOnCurrentServerPerInstance(boolean wait, boolean antInherited, String product, String installation, String instance, String user, String password) throws PssInternalException;

	/**
	 * Takes exactly the parameters of the per-instance start above.
	 */
	public String agentStopOnCurrentServerPerInstance(boolean wait, boolean antInherited, String product, String installation, String instance, String user, String password) throws PssInternalException;

	/**
	 * Without an instance, no user or password is passed; product and installation name the
	 * target.
	 */
	public String agentStartOnCurrentServer(boolean wait, boolean antInherited, String product, String installation) throws PssInternalException;

	public String agentStopOnCurrentServer(boolean wait, boolean antInherited, String product, String installation) throws PssInternalException;

	/**
	 * serverName comes after the two flags and before product.
	 */
	public String agentStartOnAnotherServer(boolean wait, boolean antInherited, String serverName, String product, String installation)  throws PssInternalException;
	
	public String agentStopOnAnotherServer(boolean wait, boolean antInherited, String serverName, String product, String installation)  throws PssInternalException;
	
	/**
	 * Only the two flags are passed, and nothing is returned.
	 */
	public void agentsStopAllOnCurrentServer(boolean wait, boolean antInherited)  throws PssInternalException;

	public void agentsStartAllOnCurrentServer(boolean wait, boolean antInherited)  throws PssInternalException;

	/**
	 * Scoped to one product, with no installation.
	 */
	public void agentsStopOnCurrentServerAllPerProduct(boolean wait, boolean antInherited, String product)  throws PssInternalException;

	/**
	 * Scoped to the current node rather than a server; it takes product and installation and
	 * returns nothing.
	 */
	public void agentsStopOnCurrentNode(boolean wait, boolean antInherited, String product, String installation)  throws PssInternalException;

	public void agentsStartOnCurrentServerAllPerProduct(boolean wait, boolean antInherited, String product)  throws PssInternalException;

	/**
	 * Status calls take no wait or antInherited flags and return a String.
	 */
	public String agentGetStatusOnCurrentServerPerInstance(String product, String installation, String instance, String user, String password) throws PssInternalException;

	public String agentGetStatusOnCurrentServer(String product, String installation) throws PssInternalException;

	/**
	 * Installation checks exist at three scopes: this current-server form,
	 * isInstallationOnServerInCurrentNode and isInstallationOnCurrentNode.
	 */
	public boolean isInstallationOnCurrentServer(String product, String installation) throws PssInternalException;
	
	public boolean isTechnologyOnCurrentServer(String technology) throws PssInternalException;
	
	/**
	 * Selects instances by product and installation, while the two methods below select them by
	 * technology.
	 */
	public List<InterfaceUpdateInstance> getInstallationInstances(String product, String installation) throws PssInternalException;
	
	public List<InterfaceUpdateInstance> getInstancesOnCurrentServer(String technology) throws PssInternalException;
	
	/**
	 * Node-wide counterpart of getInstancesOnCurrentServer, with the same
	 * List<InterfaceUpdateInstance> result.
	 */
	public List<InterfaceUpdateInstance> getInstancesOnCurrentNodeServers(String technology) throws PssInternalException;

	/**
	 * Query families per database: Pw, Infra, Main and named pools. Predefined forms take a query
	 * name and product, with values as a Hashtable or a list of BindVariable; Free forms take
	 * query text. All of them return an XML Element.
	 */
	public Element queryPwPredefined(String queryName, String product, Hashtable<String, String> values) throws PssInternalException;
	
	/**
	 * The same predefined query, with bind variables given as a list in place of a Hashtable.
	 */
	public Element queryPwPredefined(String queryName, String product, List<BindVariable> bindVars) throws PssInternalException;

	public Element queryPwFree(String query) throws PssInternalException;
	
	/**
	 * Pw and pool free queries accept bind variables; the Infra and Main ones do not.
	 */
	public Element queryPwFree(String query, List<BindVariable> bindVars) throws PssInternalException;
	
	/**
	 * Same two-overload pattern as the Pw predefined queries.
	 */
	public Element queryInfraPredefined(String queryName, String product, Hashtable<String, String> values) throws PssInternalException;
	
	public Element queryInfraPredefined(String queryName, String product, List<BindVariable> bindVars) throws PssInternalException;

	/**
	 * The Infra and Main free queries have no bind-variable overload.
	 */
	public Element queryInfraFree(String query) throws PssInternalException;

	public Element queryMainPredefined(String queryName, String product, Hashtable<String, String> values) throws PssInternalException;

	public Element queryMainPredefined(String queryName, String product, List<BindVariable> bindVars) throws PssInternalException;

	/**
	 * Takes only the query text.
	 */
	public Element queryMainFree(String query) throws PssInternalException;

	/**
	 * Pool queries take the pool name first.
	 */
	public Element queryPoolFree(String poolName, String query) throws PssInternalException;
	
	/**
	 * Pool free query with bind variables, poolName still first.
	 */
	public Element queryPoolFree(String poolName, String query, List<BindVariable> bindVars) throws PssInternalException;
	
	/**
	 * poolName comes before queryName and product.
	 */
	public Element queryPoolPredefined(String poolName, String queryName, String product, Hashtable<String, String> values) throws PssInternalException;
	
	public Element queryPoolPredefined(String poolName, String queryName, String product, List<BindVariable> bindVars) throws PssInternalException;
	
	/**
	 * The script is named by a relative file name, and nothing is returned.
	 */
	public void runSqlScript(String relativeScriptFileName, String product) throws PssInternalException;
	
	/**
	 * Update script runners name their timeout timeoutSec. PerInstance forms take technology and
	 * instanceName; the others take installationName.
	 */
	public List<String> runUpdateScriptOnCurrentServerSetupApiPerInstance(String xmlFileName, String product, String technology, String instanceName, String user, String password, String host, String port, int timeoutSec) throws PssInternalException;

	/**
	 * Unlike the SetupApi existing-script runner, this form takes user and password but no host or
	 * port.
	 */
	public List<String> runUpdateScriptOnCurrentServerSetupApi(String xmlFileName, String product, String installationName, String user, String password, int timeoutSec)  throws PssInternalException;
	
	/**
	 * commitChanges comes after xmlFileName here, while the runExistingScript WizardApi forms put
	 * it first.
	 */
	public List<String> runUpdateScriptOnCurrentServerWizardApiPerInstance(String xmlFileName, boolean commitChanges, String product, String technology, String instanceName, String user, String password, String host, String port, int timeoutSec) throws PssInternalException;

	/**
	 * The Another forms take the other update's id first.
	 */
	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApi(String anotherUpdateId, String xmlFileName, boolean commitChanges, String product, String installationName, String user, String password, int timeoutSec)  throws PssInternalException ; 

	/**
	 * Here host is followed by installationName, not by port as in
	 * runUpdateScriptOnCurrentServerSetupApiPerInstance.
	 */
	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApiPerInstance(String anotherUpdateId, String xmlFileName, String product, String technology, String instanceName, String user, String password, String host, String installationName, int timeoutSec) throws PssInternalException;

	/**
	 * Matches runUpdateScriptOnCurrentServerSetupApi with anotherUpdateId in front.
	 */
	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApi(String anotherUpdateId, String xmlFileName, String product, String installationName, String user, String password, int timeoutSec)  throws PssInternalException ; 

	/**
	 * Like its SetupApi sibling, host is followed by installationName, and commitChanges follows
	 * xmlFileName.
	 */
	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApiPerInstance(String anotherUpdateId, String xmlFileName, boolean commitChanges, String product, String technology, String instanceName, String user, String password, String host, String installationName, int timeoutSec) throws PssInternalException;

	/**
	 * Non-instance WizardApi form: installationName replaces technology and instanceName, and
	 * there is no host or port.
	 */
	public List<String> runUpdateScriptOnCurrentServerWizardApi(String xmlFileName, boolean commitChanges, String product, String installationName, String user, String password, int timeoutSec)  throws PssInternalException; 

	/**
	 * Each schema update takes the schema name and ignoreErrors, then one or two values for its
	 * database type.
	 */
	public void schemaPwUpdate(String schemaName, boolean ignoreErrors, String encryptionSeed) throws PssInternalException;
	
	/**
	 * The Oracle form takes one user name after the flag.
	 */
	public void schemaOracleUpdate(String schemaName, boolean ignoreErrors, String oracleUser) throws PssInternalException;
	
	/**
	 * The Db2 form is the only schema update that takes two values.
	 */
	public void schemaDb2Update(String schemaName, boolean ignoreErrors, String schemaOwner, String tablespace) throws PssInternalException;
	
	/**
	 * Registry access by key: single values are Strings and trees are XML Elements.
	 */
	public String registryGetValue(String key) throws PssInternalException;

	/**
	 * Tree reads return an XML Element, while getValue returns a String.
	 */
	public Element registryGetTree(String key) throws PssInternalException;

	public void registrySetValue(String key, String value) throws PssInternalException;
	
	/**
	 * Writes a whole Element under the key; the partial variant below takes the same arguments.
	 */
	public void registrySetTree(String key, Element tree) throws PssInternalException;
	
	public void registrySetTreePartial(String key, Element tree) throws PssInternalException;
	
	/**
	 * Takes only a key and returns nothing.
	 */
	public void registryCreateDir(String key) throws PssInternalException;
	
	/**
	 * The recursive flag is passed explicitly on every delete.
	 */
	public void registryDelete(String key, boolean recursive) throws PssInternalException;
	
	/**
	 * The default file is named relative, like other relative file parameters here.
	 */
	public void registryApplyDefaultFile(String key, String relativeFileName) throws PssInternalException;

	/**
	 * Takes plain text, while guiUpdateDescription takes a UiMessage.
	 */
	public void logMessage(String s) throws PssInternalException;

	/**
	 * Commit markers for the current server are created and checked by id; the clean call removes
	 * them all.
	 */
	public void commitCreateForCurrentServer(String commitId) throws PssInternalException;
	
	/**
	 * Returns whether a marker exists for the given commitId.
	 */
	public boolean commitCheckOnCurrentServer(String commitId) throws PssInternalException;
	
	/**
	 * Takes no id, unlike create and check.
	 */
	public void commitCleanAllForCurrentServer() throws PssInternalException;
	
	public void guiUpdateDescription(UiMessage description) throws PssInternalException;

	/**
	 * filesToSave is varargs and may be empty.
	 */
	public void backupCreateOnCurrentServer(String relativeBackupFileName, boolean resetReports, String... filesToSave) throws PssInternalException;
	
	/**
	 * Backup delete and restore each take one file name, without the flags used by create.
	 */
	public void backupDeleteOnCurrentServer(String relataiveFileName) throws PssInternalException;
	
	public void backupRestoreOnCurrentServer(String relativeBackupFileName) throws PssInternalException;
	
	/**
	 * Takes an update id, not necessarily the one from getUpdateId.
	 */
	public boolean isUpdateSuccessfullyInstalledOnCurrentServer(String updateId) throws PssInternalException;

	/**
	 * The classes to include are given as a single String.
	 */
	public void updateClassesInJarOnCurrentServer(String jarFileName, String updateClassesToInclude) throws PssInternalException;

	/**
	 * agingDuration is a long, paired with its unit given as a String.
	 */
	public void restartBaOnCurrentServer(String product, String installationName, long agingDuration, String timeoutUnit) throws PssInternalException;

	public void updateSyncFiles() throws PssInternalException;

	/**
	 * Takes four names: product, installation, service and instance.
	 */
	public void serviceUpdateInit(String product, String installationName, String serviceName, String instanceName) throws PssInternalException;

	/**
	 * Returns a long and takes no arguments.
	 */
	public long diskSpaceStandard() throws PssInternalException;

	public boolean isInstallationOnServerInCurrentNode(String serverName, String product, String installation) throws PssInternalException;
	
	/**
	 * Takes one String, tcpLocalService, and returns a boolean for the current node.
	 */
	public boolean isFocalInstalledInCurrentNode(String tcpLocalService) throws PssInternalException;

	public boolean isInstallationOnCurrentNode(String product, String installation) throws PssInternalException;
	
	public int getCurrentServerId() throws PssInternalException;
	
	/**
	 * Returns the type as a String.
	 */
	public String getPwType() throws PssInternalException;

	/**
	 * Parameter names and values are passed as two separate String arrays; timeout is the trailing
	 * int.
	 */
	public List<String> runJavaScriptOnCurrentServer(String scriptName, String costomizedUpdater, String[] arrParamNames, String[] arrParamsValues, String account, String productVersion, String productInstance, String scriptType, int timeout) throws PssInternalException;

	public void fileDeleteOnCurrentServer(String pathToFileToDelete) throws PssInternalException;

	/**
	 * The IfExists variants take the same single path as the plain deletes.
	 */
	public void fileDeleteOnCurrentServerIfExists(String fileToDelete) throws PssInternalException;
	
	/**
	 * Folder create takes only a path.
	 */
	public void folderCreateOnCurrentServer(String pathToCreate) throws PssInternalException;
	
	public void folderDeleteOnCurrentServer(String pathToDelete) throws PssInternalException;
	
	public void folderDeleteOnCurrentServerIfExists(String pathToDelete) throws PssInternalException;
}
