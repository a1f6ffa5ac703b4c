/*
 * Looks up the product's focal installation on the given proxy and pings its server's listener
 * through CheckServerUp, using that server's full name and port.
 */
package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Verifies that the server holding a product's focal on the proxy answers.
 */
public class CheckFocalUp extends CheckServerUp
{
    public CheckFocalUp(GuiApi guiApi, ProductCode productCode, DbProxy proxy) throws PssInternalException
    {
        // The lookup runs inside the constructor call, so a failed load throws before any ping is
        // attempted.
        super(guiApi, DbInstallation.loadByProductAndType(proxy, productCode, InstallationCode.FOCAL, false, true).getServer());
    }
}
