/*
 * Checks that the main database server has enough free disk space before setup goes on. It takes
 * the minimum from the product code, measures free space in the main server's installation folder
 * and returns quietly when there is enough; otherwise it throws error 17603 with the numbers
 * found.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.BasicCheckDiskSpace;
import com.sydalia.shared.util.files.FilesHandler;

public class EntryCheckFreeSpaceOnMain extends CollectionEntryVerifierNoResponse
{
    //C'tor
    public EntryCheckFreeSpaceOnMain(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

   //Overridden
    @Override
    protected void execute() throws PssInternalException
    {
        //init data
        DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        // The minimum depends only on the registered product code, so every server shares the same
        // threshold.
        long minimumRequiredKBytes = BasicCheckDiskSpace.getMinimumRequiredKBytes(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
        String folder = main.getInstallationFolder();
        
        //read free space on the main server
        FilesHandler filesHandler = new FilesHandler(main);
        // Free space is read through a FilesHandler bound to the main server, so the folder path
        // is measured on that machine.
        long freeKBytes = filesHandler.freeSpaceKilobytes(folder);
        
        //success
        if (minimumRequiredKBytes < freeKBytes)
            return;
        
        //fail
        InfraException infraException = new InfraException(null, "not enough disk space on main");
        // The success test above is strict, so equal values still fail: with 1000 required and
        // 1000 free it does not return and this error is raised.
        infraException.setErrorNumber(17603);
        infraException.setParameter("folder", folder);
        infraException.setParameter("server", main.getName());
        infraException.setParameter("free", freeKBytes);
        infraException.setParameter("required", minimumRequiredKBytes);
        throw infraException;
    }

    @Override
    protected boolean runInMode(SetupMode setupMode) throws PssInternalException
    {
        // The check runs in every setup mode.
        return true;
    }
}
