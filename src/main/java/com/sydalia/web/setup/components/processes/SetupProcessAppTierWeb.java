/*
 * Builds the setup process for the web application tier: the parameter keys it uses, which
 * optional web components to install, the entries that setup collects and validates, and how
 * earlier choices are reloaded. loadSelfParameters fills the shared parameter set from components
 * already installed. getComponents later reads those same boolean keys to decide which optional
 * collectors to produce. getCollectionEntries binds every entry to this process and links some
 * entries to others. updateSummary and getWebServerRoot read the stored values, and
 * removeNonUserParameters drops keys that hold detected values rather than user choices.
 */
package com.sydalia.web.setup.components.processes;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterName;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterNameValidate;
import com.sydalia.infra.cluster.core.install.entries.EntryInstanceIdentifier;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.entries.apptier.EntryWebAllowRestart;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApacheConfigurationFile;
import com.sydalia.web.setup.components.entries.apptier.EntryWebAppTierName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationType;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationVersion;
import com.sydalia.web.setup.components.entries.apptier.EntryWebCollectExtendedInformation;
import com.sydalia.web.setup.components.entries.apptier.EntryWebCollectExtendedInformationValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebConfigurationFile;
import com.sydalia.web.setup.components.entries.apptier.EntryWebConfigurationFileVerify;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDetectedSite;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDialogResorceId;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDynamicInstrumantationAddOn;
import com.sydalia.web.setup.components.entries.apptier.EntryWebFilterAddOn;
import com.sydalia.web.setup.components.entries.apptier.EntryWebForceAdvancedForClientCollector;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIisInstance;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIisInstanceAlreadyInstalled;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstallInstrumentation;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstanceName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstanceNameValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstrumentLater;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstrumentationDialogId;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIsCluster;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIsClusterValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebModifyInstrumentation;
import com.sydalia.web.setup.components.entries.apptier.EntryWebMonitoringOptionsNote;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPorts;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPortsValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerBits;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerDirectories;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerType;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerTypeValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerVersion;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServers;
import com.sydalia.web.setup.components.entries.apptier.EntryWebSiteName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebStaticInstrumantationAddOn;
import com.sydalia.web.setup.components.entries.apptier.EntryWebStaticInstrumentationSyntax;
import com.sydalia.web.setup.components.entries.apptier.EntryWebSyntaxMandatory;
import com.sydalia.web.setup.components.entries.apptier.EntryWebUseClientCollector;
import com.sydalia.web.setup.components.entries.apptier.EntryWebUseClientCollectorValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyIisMonitoringOptions;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyInstanceProperties;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyInstrumentation;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyMonitoringOptions;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationKeyPath;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationKeyPathValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPassword;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPasswordValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPath;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPathValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebSSLSpecialChipers;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerDomain;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerDomainValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerMethod;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerMethodValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerPassword;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerPasswordValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerUserName;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerUserNameValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseAuthentication;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseAuthenticationValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseClientCertification;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseClientCertificationValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseSSL;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseSSLValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebVerifyConnectionParameters;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapApplicationServer;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapClientId;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapPassword;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapSetCollectorServer;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapSystem;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapSystemNumber;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSapUser;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebSyntaxSap;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebVerifySapInstance;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebVerifySapInstrumentation;
import com.sydalia.web.setup.components.entries.apptier.sap.EntryWebVerifySapMonitoringOptions;
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerUninstallClusterActionItemWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import org.jdom.Element;

/**
 * Cluster loading and cleanup are handed to a SetupProcessAppTierWithCluster wrapped around this
 * instance, so this class keeps only the web-specific steps.
 */
public class SetupProcessAppTierWeb extends SetupProcessAppTierLocal implements InterfaceSetupProcessWithCluster
{
	/**
	 * Key under which the chosen web server type is stored; getWebServerRoot compares its value
	 * with WebServerTypeCode constants.
	 */
	public static final String PARAMETER_WEB_SERVER_TYPE = "web-type";
	public static final String PARAMETER_WEB_DIALOG_RESOURCE_ID = "web-dialog-resource-id";
	public static final String PARAMETER_WEB_SERVER_VERSION = "web-server-version";
	public static final String PARAMETER_WEB_REAL_NAME = "web-real-name";
	public static final String PARAMETER_WEB_IIS_INSTANCE_NUMBER = "web-iis-instance-number";
	public static final String PARAMETER_WEB_APPLICATION_TYPE = "web-application-used";
	public static final String PARAMETER_WEB_APPLICATION_VERSION = "web-application-used-version";
	public static final String PARAMETER_WEB_ALLOW_RESTART = "web-allow-restart";

	// Web ports
	public static final String PARAMETER_WEB_PORTS = "web-ports"; // multi-valued, stored as a complex parameter
	/**
	 * Each of these four keys holds a boolean that getComponents reads to pick optional
	 * components, and loadSelfParameters writes them back from the existing installation.
	 */
	public static final String PARAMETER_WEB_INSTALL_WEB_FILTERS = "install-filters";
	public static final String PARAMETER_WEB_USE_CLIENT_COLLECTOR_AS_PROXY = "web-use-client-collector";
	public static final String PARAMETER_WEB_INSTALL_INSTRUMENTATION = "install-instrumentation";
	public static final String PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION = "install-dynamic-instrumentation";
	public static final String PARAMETER_WEB_ADDON_STATIC_INSTRUMENTATION = "install-static-instrumentation";
	/**
	 * Holds a detected value, not a user choice, so removeNonUserParameters deletes it.
	 */
	public static final String PARAMETER_WEB_DETECTED_COLLECT_EXTENDED_INFORAMTION =
		"web-detected-collect-extended-information";
	public static final String PARAMETER_WEB_CONFIGURATION_FILE = "web-configuration-file";
	/**
	 * Holds a detected value, so removeNonUserParameters deletes it along with the other detected
	 * keys.
	 */
	public static final String PARAMETER_WEB_DETECTED_WEB_SITE = "web-detected-web-site";
	public static final String PARAMETER_WEB_APACHE_CONFIGURATION_FILE = "web-apache-configuration-file";
	public static final String PARAMETER_WEB_INSTRUMENTATION_DIALOG_RESOURCE_ID =
		"web-instrumentation-dialog-resource-id";
	public static final String PARAMETER_WEB_INSTRUMENTATION_DIRECTORIES = "web-instrumentation-directories";

	/**
	 * The constant is named INSTRUMENT_LATER but stores its value under the key
	 * web-manual-instrumentation, so search by the key string when tracing stored values.
	 */
	public static final String PARAMETER_WEB_INSTRUMENT_LATER = "web-manual-instrumentation";
	public static final String PARAMETER_WEB_MODIFY_INSTRUMENTATION = "web-modify-instrumentation";
	public static final String PARAMETER_WEB_SERVER_BITS = "web-server-bits";

	// Ssl
	public static final String PARAMETER_WEB_SITE_NAME = "web-site-name";
	public static final String PARAMETER_WEB_USE_SPECIAL_SSL = "web-use-special-ssl-configuration";
	public static final String PARAMETER_WEB_SSL_CIPHERS = "web-special-ssl-ciphers";
	public static final String PARAMETER_WEB_SSL_USE_CLIENT_CERTIFICATION = "web-ssl-use-client-certification";
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_PATH = "web-ssl-client-certification-path";
	/**
	 * Only the encrypted form of the client certificate password is kept under this key.
	 */
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_ENCRYPTED_PASSWORD = "web-ssl-client-certification-encrypted-password";
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_KEY_PATH = "web-ssl-client-certification-key-path";

	// Credentials for Web server connection
	public static final String PARAMETER_WEB_SERVER_USE_AUTHENTICATION =
		"web-server-uses-authentication";
	public static final String PARAMETER_WEB_SERVER_USER_NAME =
		"web-server-i3-user-name";
	/**
	 * As with the SSL certificate, the server password is stored under a key that names it
	 * encrypted.
	 */
	public static final String PARAMETER_WEB_SERVER_ENCRYPTED_PASSWORD = 
			"web-server-i3-encrypted-password";
	public static final String PARAMETER_WEB_SERVER_DOMAIN =
			"web-server-domain";
	public static final String PARAMETER_WEB_SERVER_METHOD =
			"web-server-method";

	// Web server SAP
	public static final String PARAMETER_WEB_SAP_SYSTEM =
		"web-sap-system-name";
	public static final String PARAMETER_WEB_SAP_APPLICATION_SERVER =
		"web-sap-default-application-server";
	public static final String PARAMETER_WEB_SAP_SYSTEM_NUMBER =
		"web-sap-system-number";
	public static final String PARAMETER_WEB_SAP_USER =
		"web-sap-i3-user";
	/**
	 * The SAP password key likewise names an encrypted value.
	 */
	public static final String PARAMETER_WEB_SAP_ENCRYPTED_PASSWORD =
		"web-sap-i3-encrypted-password";
	public static final String PARAMETER_WEB_SAP_CLIENT_ID =
		"web-sap-client-id";

	public static final String PARAMETER_WEB_MONITORING_OPTIONS_NOTE = "web-monitoring-options-note";

	/**
	 * Detected generic values are removed by removeNonUserParameters before parameters are kept as
	 * user input.
	 */
	public static final String PARAMETER_WEB_DETECTED_GENERIC = "web-detected-generic";

	/**
	 * Child element names inside each web-ports domain; formatDomain reads ssl, port and ip as
	 * required children, and host-header only if present.
	 */
	public static final String COMPLEX_PARAMETER_WEB_PORTS_IP = "ip";
	public static final String COMPLEX_PARAMETER_WEB_PORTS_PORT = "port";
	public static final String COMPLEX_PARAMETER_WEB_PORTS_SSL = "ssl"; // value must be either "true" / "false" case insensitive
	public static final String COMPLEX_PARAMETER_WEB_PORTS_HEADER = "host-header";
	public static final String COMPLEX_PARAMETER_WEB_PORTS_IP_VALUE_ALL = "ALL"; // case sensitive

	/*
	 * Generic path & value
	 */
	public static final String COMPLEX_PARAMETER_WEB_GENERIC_PATH = "path";
	public static final String COMPLEX_PARAMETER_WEB_GENERIC_VALUE = "value";

	/**
	 * Always reports the web technology constant, which getCollectionEntries also passes to the
	 * focal and framework checks.
	 */
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	/**
	 * Returns four optional components in a fixed order: filters, dynamic instrumentation, static
	 * instrumentation and the new collector. Filters get the parameter key itself, while the other
	 * three get a flag computed here from the stored booleans.
	 */
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations components = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation filters = factory.produceOptionalCollector(this, RegisteredProductWeb.TYPE_FILTERS, PARAMETER_WEB_INSTALL_WEB_FILTERS);
		components.addComponentInstallation(filters);
		
		// Only this read supplies a default: if the key is absent, the client collector is taken
		// as the proxy (true), which leans toward not installing the new collector.
		boolean isClientCollectorAsProxy = this.getParameters().getParameterValueAsBooleanWithDefault(PARAMETER_WEB_USE_CLIENT_COLLECTOR_AS_PROXY, true);
		boolean isInstallFilters = this.getParameters().getParameterValueAsBoolean(PARAMETER_WEB_INSTALL_WEB_FILTERS, true);
		boolean isFullInstrumantation = this.getParameters().getParameterValueAsBoolean(PARAMETER_WEB_INSTALL_INSTRUMENTATION,true);
		boolean isDynamicInstrumantation = this.getParameters().getParameterValueAsBoolean(PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION,true);
		// The new collector is needed when filters are installed or the client collector is not
		// used as proxy. For example, filters=false and proxy=true gives false, filters=false and
		// proxy=false gives true, and filters=true gives true whatever the proxy value.
		boolean isInstallCollector = isInstallFilters || !isClientCollectorAsProxy;
		// Dynamic instrumentation needs both the overall instrumentation switch and its own add-on
		// flag. For example, full=true and dynamic=false gives false, so the add-on cannot be
		// chosen without the main switch.
		ComponentInstallationPerInstance dynamicInstrumentationInstaller = factory.produceOptionalCollector(this, RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION, isFullInstrumantation && isDynamicInstrumantation);
		components.addComponentInstallation(dynamicInstrumentationInstaller);
		
		boolean isStaticInstrumantation = this.getParameters().getParameterValueAsBoolean(PARAMETER_WEB_ADDON_STATIC_INSTRUMENTATION,true);
		// Static instrumentation follows the same AND rule as dynamic, so turning
		// install-instrumentation off disables both add-ons together.
		ComponentInstallationPerInstance instrumentationInstaller = factory.produceOptionalCollector(this, RegisteredProductWeb.TYPE_INSTRUMENTATION, isFullInstrumantation &&  isStaticInstrumantation);
		components.addComponentInstallation(instrumentationInstaller);
		
		ComponentInstallationPerInstance newCollector = factory.produceOptionalCollector(this, RegisteredProductWeb.TYPE_NEW_COLLECTOR, isInstallCollector);
		components.addComponentInstallation(newCollector);
		return components;
	}

	/**
	 * Builds a new collection on each call holding a single SetupProcessFocalWeb, which makes the
	 * focal web process a requirement of this tier.
	 */
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		SetupProcesses requiredProcesses = new SetupProcesses();
		requiredProcesses.addSetupProcess(new SetupProcessFocalWeb());
		return requiredProcesses;
	}

	/**
	 * Starts from the entries of the parent process and appends the web entries, each built with
	 * this process so it can reach the shared parameters. Entries whose objects are needed later
	 * are kept in locals, so their dependencies can be attached with addDependency before the
	 * dependent entry is added.
	 */
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryWebConfigurationFileVerify(this));
		entries.addEntry(new EntryInstanceIdentifier(this));
		entries.addEntry(new EntryClusterName(this));
		entries.addEntry(new EntryClusterNameValidate(this));
		entries.addEntry(new EntryWebIsCluster(this));
		entries.addEntry(new EntryWebIsClusterValidate(this));
		entries.addEntry(new EntryWebAllowRestart(this));
		entries.addEntry(new EntryWebApacheConfigurationFile(this));
		entries.addEntry(new EntryWebAppTierName(this));
		entries.addEntry(new EntryWebCollectExtendedInformation(this));
		entries.addEntry(new EntryWebCollectExtendedInformationValidate(this));
		entries.addEntry(new EntryWebConfigurationFile(this));
		entries.addEntry(new EntryWebApplicationType(this));
		entries.addEntry(new EntryWebApplicationVersion(this));
		entries.addEntry(new EntryWebDialogResorceId(this));
		entries.addEntry(new EntryWebPorts(this));
		entries.addEntry(new EntryWebPortsValidate(this));
		entries.addEntry(new EntryWebIisInstance(this));
		// Kept in a local because the server-bits entry below is made dependent on it.
		EntryWebDetectedSite entryWebDetectedSite = new EntryWebDetectedSite(this);
		entries.addEntry(entryWebDetectedSite);
		entries.addEntry(new EntryWebServerType(this));
		entries.addEntry(new EntryWebServerTypeValidate(this));
		entries.addEntry(new EntryWebServerVersion(this));
		entries.addEntry(new EntryWebDynamicInstrumantationAddOn(this));
		entries.addEntry(new EntryWebFilterAddOn(this));
		entries.addEntry(new EntryWebServers(this));
		entries.addEntry(new EntryWebIisInstanceAlreadyInstalled(this));
		// Kept in a local so the force-advanced entry can depend on it later in this method.
		EntryWebInstallInstrumentation entryWebInstallInstrumentation = new EntryWebInstallInstrumentation(this);
		entries.addEntry(entryWebInstallInstrumentation);
		entries.addEntry(new EntryWebInstanceName(this));
		entries.addEntry(new EntryWebInstanceNameValidate(this));
		entries.addEntry(new EntryWebInstrumentationDialogId(this));
		entries.addEntry(new EntryWebInstrumentLater(this));
		entries.addEntry(new EntryWebModifyInstrumentation(this));
		entries.addEntry(new EntryWebServerDirectories(this));
		entries.addEntry(new EntryWebStaticInstrumantationAddOn(this));
		entries.addEntry(new EntryWebStaticInstrumentationSyntax(this));
		entries.addEntry(new EntryWebSyntaxMandatory(this));
		entries.addEntry(new EntryWebVerifyIisMonitoringOptions(this));
		entries.addEntry(new EntryWebVerifyInstanceProperties(this));
		entries.addEntry(new EntryWebVerifyInstrumentation(this));
		entries.addEntry(new EntryWebVerifyMonitoringOptions(this));
		entries.addEntry(new EntryWebSapApplicationServer(this));
		entries.addEntry(new EntryWebSapClientId(this));
		entries.addEntry(new EntryWebSapPassword(this));
		entries.addEntry(new EntryWebSapSetCollectorServer(this));
		entries.addEntry(new EntryWebSapSystem(this));
		entries.addEntry(new EntryWebSapSystemNumber(this));
		entries.addEntry(new EntryWebSapUser(this));
		entries.addEntry(new EntryWebSyntaxSap(this));
		entries.addEntry(new EntryWebVerifySapInstance(this));
		entries.addEntry(new EntryWebVerifySapInstrumentation(this));
		entries.addEntry(new EntryWebVerifySapMonitoringOptions(this));
		
		EntryWebServerBits entryWebServerBits = new EntryWebServerBits(this);
		// Server bits depends on the detected site entry, so the dependency is registered before
		// the entry is added to the collection.
		entryWebServerBits.addDependency(entryWebDetectedSite);
		entries.addEntry(entryWebServerBits);
		
		entries.addEntry(new EntryWebSiteName(this));		
		entries.addEntry(new EntryWebClientCertificationKeyPath(this));
		entries.addEntry(new EntryWebClientCertificationKeyPathValidate(this));
		entries.addEntry(new EntryWebClientCertificationPassword(this));
		entries.addEntry(new EntryWebClientCertificationPasswordValidate(this));
		entries.addEntry(new EntryWebClientCertificationPath(this));
		entries.addEntry(new EntryWebClientCertificationPathValidate(this));
		entries.addEntry(new EntryWebSSLSpecialChipers(this));
		entries.addEntry(new EntryWebUseClientCertification(this));
		entries.addEntry(new EntryWebUseClientCertificationValidate(this));
		entries.addEntry(new EntryWebUseSSL(this));
		entries.addEntry(new EntryWebUseSSLValidate(this));
		entries.addEntry(new EntryWebUseAuthentication(this));
		entries.addEntry(new EntryWebUseAuthenticationValidate(this));
		entries.addEntry(new EntryWebServerDomain(this));
		entries.addEntry(new EntryWebServerDomainValidate(this));
		entries.addEntry(new EntryWebServerMethod(this));
		entries.addEntry(new EntryWebServerMethodValidate(this));
		entries.addEntry(new EntryWebServerUserName(this));
		entries.addEntry(new EntryWebServerUserNameValidate(this));
		entries.addEntry(new EntryWebServerPassword(this));
		entries.addEntry(new EntryWebServerPasswordValidate(this));
		entries.addEntry(new EntryWebVerifyConnectionParameters(this));

		// Kept in a local because the force-advanced entry is linked to both this entry and the
		// install-instrumentation entry.
		EntryWebUseClientCollector entryWebUseClientCollector = new EntryWebUseClientCollector(this);
		entries.addEntry(entryWebUseClientCollector);
		entries.addEntry(new EntryWebUseClientCollectorValidate(this));
		
		EntryWebForceAdvancedForClientCollector entryWebForceAdvancedForClientCollector = new EntryWebForceAdvancedForClientCollector(this);
		// The force-advanced entry has two dependencies, the client collector choice and the
		// instrumentation choice, and both entries were created earlier in this method.
		entryWebForceAdvancedForClientCollector.addDependency(entryWebUseClientCollector);
		entryWebForceAdvancedForClientCollector.addDependency(entryWebInstallInstrumentation);
		entries.addEntry(entryWebForceAdvancedForClientCollector);
		
		entries.addEntry(new EntryWebMonitoringOptionsNote(this));

		// The focal checks use the focal component type, and the installed-focal and framework
		// checks are also given the web technology code.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductWeb.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductWeb.TYPE_FOCAL, RegisteredProductWeb.TECHNOLOGY_WEB));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductWeb.TECHNOLOGY_WEB));

		return entries;
	}

	/**
	 * Runs the parent load first, then restores each optional-component flag from what is already
	 * installed. It then derives the overall instrumentation switch, loads cluster parameters, and
	 * loads instance data with the caller's password option.
	 */
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// Each loader call pairs a component type with the parameter key that getComponents later
		// reads for it; a new ParametersLoader is created for every call.
		new ParametersLoader(this).loadExistParameter(RegisteredProductWeb.TYPE_FILTERS, SetupProcessAppTierWeb.PARAMETER_WEB_INSTALL_WEB_FILTERS);
		boolean isDynamicInstrumantation = new ParametersLoader(this).loadExistParameter(RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION, SetupProcessAppTierWeb.PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION);
		boolean isStaticInstrumantation = new ParametersLoader(this).loadExistParameter(RegisteredProductWeb.TYPE_INSTRUMENTATION, SetupProcessAppTierWeb.PARAMETER_WEB_ADDON_STATIC_INSTRUMENTATION);
		// The overall switch is the OR of the two add-on flags. For example, dynamic=true and
		// static=false stores true, so getComponents, which ANDs each add-on with this switch,
		// reproduces the same choice.
		getParameters().setParameter(SetupProcessAppTierWeb.PARAMETER_WEB_INSTALL_INSTRUMENTATION, isDynamicInstrumantation || isStaticInstrumantation);
		
		new SetupProcessAppTierWithCluster(this).loadSelfParameters();
		// Passes loadPasswords through, so the caller decides whether password values are read
		// during the registry load.
		new InstallerInstanceWeb(this).registryLoad(loadPasswords);
		// Called last, after every step above has filled the parameter set it reads from.
		EntryWebInstanceName.loadIdentifier(getParameters());
	}

	/**
	 * After the parent summary, adds the ports line only when is-cluster is false; a true value
	 * leaves ports out.
	 */
	public void updateSummary(Summary summary) throws PssInternalException
	{
		super.updateSummary(summary);

		// ports are listed only for a non-cluster installation
		if (getParameters().getParameterValueAsBoolean("is-cluster", true) == false)
		{
			updatePortsSummary(summary);
		}
	}

	private void updatePortsSummary(Summary summary) throws PssInternalException
	{
		// Must be complex parameter
		ComplexParameter webPortsComplex = (ComplexParameter) getParameters().getParameter(PARAMETER_WEB_PORTS, true);
		String niceValue = "";
		boolean first = true;
		// Each child of the UI XML form is one domain element; the first flag puts ", " before
		// every domain except the first.
		for (Object domain : webPortsComplex.toUiXmlFormat().getChildren())
		{
			if (first)
				first = false;
			else
				niceValue += ", ";

			niceValue += formatDomain((Element) domain);
		}

		// The third argument is true only when the current mode is SetupModeInstall, so the
		// summary can tell a new installation apart from other modes.
		summary.addAdvancedChange(PARAMETER_WEB_PORTS, niceValue, getMode() instanceof SetupModeInstall);
	}

	/**
	 * Renders one domain element as scheme, address and optional host header.
	 */
	private String formatDomain(Element domainElement) throws PssInternalException
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text
		// counts as plain http; the ssl, port and ip children are read without a null check.
		boolean isSSL = Boolean.parseBoolean(domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_SSL).getValue());
		String port = domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_PORT).getValue();
		String ip = domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_IP).getValue();
		Element hostHeaderElement = domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_HEADER);
		String hostHeader = "";
		// host-header is optional: a missing element leaves the empty string, so no parentheses
		// are added below.
		if (hostHeaderElement != null)
		{
			hostHeader = hostHeaderElement.getValue();
		}

		String niceValue;
		if (isSSL)
		{
			niceValue = "https";
		}
		else
		{
			niceValue = "http";
		}

		// The match with ALL is exact and case sensitive, since String.equals is used. An all-IPs
		// domain on port 443 with SSL renders as "https", the localized PORT text, "443 -", and
		// the localized ALL_IPS text.
		if (ip.equals(COMPLEX_PARAMETER_WEB_PORTS_IP_VALUE_ALL))
		{
			UiLanguage language = new UiLanguage(getParameters());
			UiMessageConstants constants = new UiMessageConstants(language);
			niceValue += " " + constants.getConstantSafe("PORT") + " " + port + " - " + constants.getConstantSafe("ALL_IPS");
		}
		else
		{
			niceValue += "://" + ip + ":" + port;
		}

		if (!hostHeader.equals(""))
		{
			niceValue += " (" + hostHeader + ")";
		}

		return niceValue;
	}

	/**
	 * Picks the root from the server type: SAP WAS ABAP gets a fixed path, OTHER gets an empty
	 * string, and every other type gets a folder under the collector DB server's installation
	 * folder.
	 */
	public String getWebServerRoot() throws PssInternalException
	{
		String type = getParameters().getParameterValue(SetupProcessAppTierWeb.PARAMETER_WEB_SERVER_TYPE, true);
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type))
			return "/SAP/BC/BSP/PRECISE/I4WEB/";
		if (WebServerTypeCode.OTHER.equals(type))
			return "";

		// For example, installation folder F and allocated instance id 3 give
		// "F/products/www/instances/3/" with a trailing slash.
		String installationFolder = this.getCollectorDbServer().getInstallationFolder();
		return installationFolder + "/products/www/instances/" + getAllocatedInstanceId(true) + "/";
	}

	/**
	 * Keeps every installer from the parent and appends the web cluster uninstall action item
	 * after them.
	 */
	protected Installers getSelfInstallers() throws PssInternalException
	{
		Installers selfInstallers = super.getSelfInstallers();
		selfInstallers.addInstaller(new InstallerUninstallClusterActionItemWeb(this));
		return selfInstallers;
	}

	/**
	 * Removes parameters in the order parent, then cluster helper, then the three web keys that
	 * hold detected values, so only the user's choices remain.
	 */
	public void removeNonUserParameters() throws PssInternalException
	{
		super.removeNonUserParameters();

		new SetupProcessAppTierWithCluster(this).removeNonUserParameters();

		getParameters().removeParameter(PARAMETER_WEB_DETECTED_COLLECT_EXTENDED_INFORAMTION);
		getParameters().removeParameter(PARAMETER_WEB_DETECTED_GENERIC);
		getParameters().removeParameter(PARAMETER_WEB_DETECTED_WEB_SITE);
	}
}
