/*
 * Stand-in for the platform's bundled BouncyCastle class of this name, which this host's framework
 * no longer holds; it hands on to BouncyCastle's served package.
 */
package com.android.org.bouncycastle.crypto.params;

import com.android.org.bouncycastle.crypto.CipherParameters;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter implements CipherParameters {
    public KeyParameter(byte[] key) {
        super(key);
    }
}
