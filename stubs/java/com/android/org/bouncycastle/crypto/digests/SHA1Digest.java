/*
 * Stand-in for the platform's bundled BouncyCastle class of this name, which this host's framework
 * no longer holds; it hands on to BouncyCastle's served package.
 */
package com.android.org.bouncycastle.crypto.digests;

import com.android.org.bouncycastle.crypto.Digest;

public class SHA1Digest extends org.bouncycastle.crypto.digests.SHA1Digest implements Digest {
}
