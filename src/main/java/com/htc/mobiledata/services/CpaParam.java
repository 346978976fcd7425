/*
 * Holds one named CPA parameter whose value can be moved between plain text and
 * KeyManager-encrypted bytes: encryptValue fills encryptedBytes from value, and decryptValue
 * restores value from it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.KeyManager;
import com.htc.mobiledata.MobileDataUtils;

class CpaParam {
    String name;
    String key;
    String value;
    byte[] encryptedBytes;

    CpaParam(final String name) {
        this.name = name;
    }

    /**
     * A null alias keeps the current name. The encryptedBytes array is shared with the original,
     * not cloned.
     */
    CpaParam copyWithName(final String aliasName) {
        final CpaParam copy = new CpaParam(aliasName != null ? aliasName : this.name);
        copy.key = this.key;
        copy.value = this.value;
        copy.encryptedBytes = this.encryptedBytes;
        return copy;
    }

    void setKey(final String key) {
        this.key = key;
    }

    /**
     * True when MobileDataUtils.indexOf returns null for key against
     * SvcpKddiCustomization.apnColumns. Both crypto methods do nothing unless this is false.
     */
    final boolean isKnownKey() {
        return MobileDataUtils.indexOf(key, SvcpKddiCustomization.apnColumns) == null;
    }

    Throwable encryptValue(final KeyManager km) {
        Throwable error = null;
        // value is left as is. If encryption fails, the old encryptedBytes stays and the throwable
        // is returned. Bytes use the platform default charset, as in decryptValue.
        if (km != null && !isKnownKey()) {
            if (value != null) {
                try {
                    encryptedBytes = km.encrypt(value.getBytes());
                } catch (final Throwable ex) {
                    error = ex;
                }
            } else {
                encryptedBytes = null;
            }
        }
        return error;
    }

    Throwable decryptValue(final KeyManager km) {
        Throwable error = null;
        byte[] textBytes = null;
        if (encryptedBytes != null && km != null && !isKnownKey()) {
            try {
                textBytes = km.decrypt(encryptedBytes);
            } catch (final Throwable ex) {
                error = ex;
            }
            // Only a successful decrypt replaces value and clears encryptedBytes, so after a
            // failure the ciphertext remains for another attempt.
            if (textBytes != null) {
                value = new String(textBytes);
                encryptedBytes = null;
            }
        }
        return error;
    }

}
