package com.sydalia.infra.setup.core.files.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * One package name for every server: the prefix plus "_ALL.zip", independent of OS type or flavor.
 */
public class TransferredFileZipForAll extends TransferredFile
{

   /**
    * Constructor
    * @param dbServer dbServer
    * @param product product
    * @param filePrefix filePrefix
    * @throws PssInternalException
    **/
   public TransferredFileZipForAll(DbServer dbServer, ProductCode product, String filePrefix) throws PssInternalException
   {
      super(dbServer, product, filePrefix + "_ALL.zip");
   }

}
