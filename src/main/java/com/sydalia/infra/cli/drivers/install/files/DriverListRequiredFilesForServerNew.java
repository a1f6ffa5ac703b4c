/*
 * Builds a DbServer in memory from the os, bits and cpu-model arguments and lists the files needed
 * to install the server CLI on it through the inherited produceList. getDummyServer copies the
 * name, full name and port of the installed main infrastructure server. It sets bits, os type, os
 * flavor and proxy from the arguments, then derives a hardware model only when a cpu model
 * applies.
 */
package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.ServerCliFiles;
import com.sydalia.infra.setup.core.types.os.types.CpuModel;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Lists the files required for installing the server CLI on a new server,
 * described only by its os, bits and cpu model arguments.
 */
public class DriverListRequiredFilesForServerNew extends DriverListRequiredFiles
{

    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("os");
        // only required for 64 bit Windows and Linux
        getArguments().addValidArgument("cpu-model");
        getArguments().addValidArgument("bits");
        getArguments().addValidArgument("proxy-alias");
    }

    @Override
    public void doWorkOnMainJvm() throws PssInternalException
    {
        // build a dummy server object from the arguments
        DbServer server = getDummyServer(getArguments());
        // Product and installation are fixed to the infrastructure product's BA installation, and
        // ServerCliFiles.SERVER_CLI is passed as the sub code.
        produceList(server, RegisteredProductInfrastructure.PRODUCT_CODE,
                RegisteredProductInfrastructure.INSTALLATION_BA, ServerCliFiles.SERVER_CLI);
    }

    /**
     * Static and takes the Arguments explicitly, so it needs no driver instance.
     */
    public static DbServer getDummyServer(Arguments arguments) throws PssInternalException
    {
        String bits = arguments.getArgument("bits", true);
        String osTypeName = arguments.getArgument("os", true);
        DbProxy proxy = arguments.getProxy();
        OsType type = new FactoryOsType().getByDbName(osTypeName);

        // Integer.parseInt throws NumberFormatException for text such as "x64", while any integer
        // such as 32 or 64 passes.
        int bitsActual = Integer.parseInt(bits);
        CpuModel model = null;
        // the cpu model is only needed for 64 bit Windows and Linux
        if (bitsActual == 64 && (type.equals(FactoryOsType.WIN) || type.equals(FactoryOsType.LINUX)))
        {
            String cpuModel = arguments.getArgument("cpu-model", true);
            model = CpuModel.produce(cpuModel);
        }

        // Only bits, os and proxy come from the arguments; the server identity comes from the
        // installed main server.
        DbServer server = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        DbServer regServer = new DbServer();
        regServer.setName(server.getName());
        regServer.setFullName(server.getFullName());
        regServer.setPort(server.getPort());
        regServer.setBits(bitsActual);
        regServer.setOsFlavor(type.getOsFlavor());
        regServer.setOsType(type);
        regServer.setProxy(proxy);
        if (model == null)
        {
            // This literal covers every case without a cpu model, such as 32 bit servers or other
            // os types.
            regServer.setOsHardwareModel("dummy");
        }
        else
        {
            regServer.setOsHardwareModel(type.getOsHardwareModel(model));
        }
        return regServer;
    }
}
