/*
 * Stand-in for the platform's bundled BouncyCastle class of this name, which this host's framework
 * no longer holds; it hands on to BouncyCastle's served package.
 */
package com.android.org.bouncycastle.crypto.macs;

import com.android.org.bouncycastle.crypto.CipherParameters;
import com.android.org.bouncycastle.crypto.Digest;

public class HMac extends org.bouncycastle.crypto.macs.HMac {
    public HMac(Digest digest) {
        super(digest);
    }

    public void init(CipherParameters params) {
        super.init(params);
    }
}
