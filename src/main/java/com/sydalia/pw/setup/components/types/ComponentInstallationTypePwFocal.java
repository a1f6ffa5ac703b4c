/*
 * Defines the PW focal component type for the setup framework. On install it writes the DBMS
 * parameters to the registry and creates the connection pool. On removal it drops the "pw" pool
 * and those parameters unless the request marks the component as still active. It supplies
 * PackagesSpecifierPwFocal for the files and builds three installers in a fixed order: the PW
 * focal installer, the focal informer and the agent control framework.
 */
package com.sydalia.pw.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwFocal;
import com.sydalia.pw.setup.components.installers.InstallerPwFocal;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypePwFocal extends ComponentInstallationTypeFocal{
	
	public ComponentInstallationTypePwFocal(){
		super(RegisteredProductPw.PRODUCT_CODE);
	}
	
	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
		// Built from the whole process here, whereas registryRemove builds DbmsParameters from the
		// proxy alone.
		DbmsParameters dbmsParameters = new DbmsParameters(process);
		dbmsParameters.setToRegistry();
		dbmsParameters.createPool();
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
		// A missing parameter defaults to false, so removal goes ahead unless the request sets it
		// to true; SchemaInstallScript.doWork checks the same parameter, so schema and registry
		// stay in step.
		if (process.getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false)){
			// the component is still active: keep its registry settings and pool
			return;
		}
		// The pool is removed before the DBMS parameters, the reverse of the order registryAdd
		// uses to create them.
		RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool("pw", process.getProxy());
		registryConnectionPool.remove();
		DbmsParameters dbmsParameters=new DbmsParameters(process.getProxy());
		dbmsParameters.remove();
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierPwFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		// A new list with new installers is built from the given process and installation on every
		// call.
		Installers list=new Installers();
		
		InstallerPwFocal installerPw=new InstallerPwFocal(process, installation);
		list.addInstaller(installerPw);

		InstallerFocalInformer focalInformer=new InstallerFocalInformer(process, installation);
		list.addInstaller(focalInformer);
		
		list.addInstaller(new AgentControlFramework(process, installation));
		
		return list;
	}

}
