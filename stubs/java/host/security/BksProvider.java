// Stand-in for the device platform's java.security layer as it serves BKS key stores: Android
// lets a secret key entry be stored with no password, the host JVM does not. This provider
// serves "BKS" through BouncyCastle's own key store with that one difference. The host
// registers it ahead of the others through stubs/host.security (surefire's
// -Djava.security.properties).
package host.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

public class BksProvider extends Provider {

    public BksProvider() {
        super("HostBKS", "1.0", "BKS key store that takes entries without a password");
        put("KeyStore.BKS", Spi.class.getName());
    }

    public static class Spi extends BcKeyStoreSpi.Std {
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (protection == null && entry instanceof KeyStore.SecretKeyEntry) {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
            } else {
                super.engineSetEntry(alias, entry, protection);
            }
        }
    }
}
