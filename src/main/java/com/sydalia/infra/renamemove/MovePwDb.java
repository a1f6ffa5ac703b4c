/*
 * Reruns the framework setup in install mode using the existing passwords, then sends a
 * synchronized notification tagged MOVE-PW-DB. invoke copies the stored settings into fresh
 * parameters and produces a setup process from them. It loads the full password set, then lays the
 * stored settings on top again. install adds the install-mode flags and runs a new setup process
 * from those same parameters. inform then sends a request keyed by the first process's proxy id.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class MovePwDb
{

	private SetupParameters m_parameters;
	private String m_userId;

	public MovePwDb( final SetupParameters updatedSettings, final String userId )
			throws PssInternalException
	{
		this.m_parameters = updatedSettings;
		this.m_userId = userId;
	}

	public void invoke() throws PssInternalException
	{
		final SetupParameters parameters = new SetupParameters();
		parameters.setParameters( this.m_parameters );
		parameters.setParameter( "setup-process", "framework" );

		// run install using existing passwords
		final SetupProcess fw = new FactorySetupProcess().produce( parameters, null );
		// Passwords are loaded before the caller's settings are copied back in, so for any key the
		// caller's settings hold, their value replaces what loading put there.
		fw.loadParameters( LoadPasswords.FULL, true );
		fw.getParameters().setParameters( this.m_parameters );
		install( fw );

		inform( fw.getProxy() );
	}

	private void install( final SetupProcess fw ) throws PssInternalException
	{
		fw.getParameters().setParameter( "component-still-active", true );
		fw.getParameters().setParameter( "setup-mode", FactorySetupMode.INSTALL );
		fw.getParameters().setParameter( "move-pw-db", true );
		fw
				.getParameters()
				.setParameter(
						"setup-mode-override-components",
						FactorySetupMode.INSTALL );

		// produceAndRun builds and runs its own process from the flagged parameters; fw only
		// carries those parameters into it.
		SetupProcess.produceAndRun( fw.getParameters(), null, this.m_userId, false );
	}

	private
	void inform( final DbProxy proxy ) throws PssInternalException
	{
		final InformerParameters parameters = new InformerParameters(
				RegisteredProductPw.PRODUCT_CODE.getCode(),
				InstallationCode.FOCAL.getCode(),
				null,
				proxy.getId(),
				"MOVE-PW-DB" );
		// The request is flagged synchronized and error-suppressing before it is queued, and send
		// dispatches it.
		parameters.setSynchronized( true );
		parameters.setSuppressError( true );

		final InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest( parameters );
		requestor.send();
	}

}
