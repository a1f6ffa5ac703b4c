/*
 * Names a package built per OS type of the server. The base name gets an underscore, the OS type's
 * package name and ".zip". Everything else is inherited.
 */
package com.sydalia.infra.setup.core.files.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileZipPerPlatform extends TransferredFile
{

   /**
    * Constructor
    * @param dbServer dbServer
    * @param product product
    * @param filePrefix filePrefix
    * @throws PssInternalException
    **/
   public TransferredFileZipPerPlatform(DbServer dbServer, ProductCode product, String filePrefix) throws PssInternalException
   {
      super(dbServer, product, filePrefix);
      // For example, "psab_x" with OS package "t" becomes "psab_x_t.zip".
      String fileName = super.getFileName() + "_" + getServer().getOsType().getPackageName() + ".zip";
      this.setFileName(fileName);
   }

}
