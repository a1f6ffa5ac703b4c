package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;

/**
 * Lists all the files required for a given product and installation on an existing server.
 */
public class DriverListRequiredFilesForServerExisting extends DriverListRequiredFiles
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("product");
        getArguments().addValidArgument("installation");
        getArguments().addValidArgument("server");
        getArguments().addValidArgument("proxy-alias");
    }

    @Override
    public void doWorkOnMainJvm() throws PssInternalException
    {
        // Resolves the target server from the server argument, going through the proxy alias when
        // one is needed.
        DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
        RegisteredProducts products = RegisteredProducts.getInstance();
        // get the product from arguments
        String productName = getArguments().getArgument("product", true);
        // get the installation from arguments
        String installationName = getArguments().getArgument("installation", true);
        // get the product code from the product
        ProductCode productCode = products.produceProduct(productName);
        // get the installation code from the installation
        InstallationCode installationCode = products.produceInstallation(installationName);
        // No sub code is passed, so the list is not narrowed the way the new-server driver narrows
        // it to the server CLI files.
        produceList(server, productCode, installationCode, null);
    }

    @Override
    protected Resource<?> getRequiredResource() throws PssInternalException
    {
        // Any resource is accepted; the install permission from the base class still applies.
        return new ResourceAny();
    }
}
