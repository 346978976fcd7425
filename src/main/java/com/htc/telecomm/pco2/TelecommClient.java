package com.htc.telecomm.pco2;

import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;

/**
 * The telecomm service's shared component. The components it hosts reach through it the telecomm
 * store, the stored keys and the API level.
 */
public class TelecommClient extends ServiceBase {

    private ProviderSession provider;
    private final KeyStoreCrypto[] keys = new KeyStoreCrypto[2];

    @Override
    public String describe() {
        return "TcClient";
    }

    /**
     * A scheduler link of the caller's own on the service thread.
     */
    public ServiceLink getAlternateDispatcher() {
        return new ServiceLink(describe());
    }

    /**
     * The session on the telecomm store, opened on first use.
     */
    public synchronized ProviderSession getProvider() {
        if (provider == null)
            provider = new ProviderSession(getContext(), "com.htc.telecomm", Boolean.FALSE);
        return provider;
    }

    /**
     * The stored key of its kind, loaded once, or else made and stored. Null when neither works.
     */
    public synchronized KeyStoreCrypto getKey(boolean symmetric) {
        int index = symmetric ? 0 : 1;
        if (keys[index] == null) {
            String alias = symmetric ? "keySym1" : "keyAsym1";
            KeyStoreCrypto key = KeyStoreCrypto.create(alias, getContext(), symmetric);
            if (key == null) {
                key = new KeyStoreCrypto(alias, getContext(), symmetric);
                if (!key.save())
                    key = null;
            }
            keys[index] = key;
        }
        return keys[index];
    }

    /**
     * The API level the components run on.
     */
    public int newTask() {
        return SimSubscriptionUtils.getApiLevel();
    }
}
