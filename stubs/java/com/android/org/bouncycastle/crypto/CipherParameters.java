/*
 * Stand-in for the platform's bundled BouncyCastle class of this name, which this host's framework
 * no longer holds; it hands on to BouncyCastle's served package.
 */
package com.android.org.bouncycastle.crypto;

public interface CipherParameters extends org.bouncycastle.crypto.CipherParameters {
}
