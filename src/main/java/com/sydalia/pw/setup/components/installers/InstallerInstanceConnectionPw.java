/*
 * Connects a PW instance as an add-on by reusing the inherited add-on connection installer
 * unchanged. It supplies only RegisteredProductPw.TYPE_FOCAL as the framework installation type
 * the parent asks for.
 */
package com.sydalia.pw.setup.components.installers;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceAddOnConnection;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceConnectionPw extends InstallerInstanceAddOnConnection {

	public InstallerInstanceConnectionPw(SetupProcess process) throws PssInternalException {
		super(process);
	}
	@Override
	protected ComponentInstallationType getFrameworkInstallationType() {
		return RegisteredProductPw.TYPE_FOCAL;
	}
}
