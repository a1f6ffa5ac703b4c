package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class EncryptPools {

    /**
     * re-encrypts the pools' passwords and writes the encrypted values back to the
     * registry
     * 
     * @throws PssInternalException
     *             on db error or encryption error
     */
    public void doWork() throws PssInternalException {
        // Every proxy returned by loadAll(true) gets its pools rewritten, one proxy at a time.
        for (DbProxy db : DbProxies.loadAll(true)) {
            encryptPools(db);
        }
    }

    /** encrypts db pools for specific proxy */
    private void encryptPools(DbProxy db) throws PssInternalException {
        Element pools = QuickRegistry.getTree("/registry/connection-pools/jdbc/pools/", db);

        encrypt(pools);

        // The element read from the pools/ path is passed back whole and written under its parent
        // jdbc/ path.
        QuickRegistry.setTree("/registry/connection-pools/jdbc/", pools, db);
    }

    /** encrypts sub tree */
    @SuppressWarnings("unchecked")
    private void encrypt(Element xml) throws PssInternalException {
        // if leaf then encrypt
        if (xml.getChildren().size() == 0) {
            // Only leaves named password are changed; every other leaf value is left as it is.
            if (!xml.getName().equals("password"))
                return;
            String encrypted = xml.getText();

            I3Encrypt i3Encrypt = new I3Encrypt();

            // The stored text is decrypted and then encrypted again, so it must already be
            // readable by I3Encrypt; a failure there propagates and stops the whole run.
            encrypted = i3Encrypt.encrypt(i3Encrypt.decrypt(encrypted));

            xml.setText(encrypted);
            return;
        }

        // otherwise, handle children
        for (Element child : XmlUtility.getChildren(xml)) {
            encrypt(child);
        }
    }
}
