/*
 * Generates an AES secret key or an RSA key pair, keeps it under an alias, and encrypts and
 * decrypts byte arrays with it. Secret keys are written to one BKS key store file in the app's
 * files directory. Key pairs generated with an alias are created directly inside the Android key
 * store, using a generator spec built by reflection. An instance comes either from the public
 * constructor, which generates a new key with default parameters, or from create, which rebuilds
 * one from a stored key or returns null. save and delete then act on the stored copy, and encrypt
 * and decrypt use the symmetric path when a secret key is present and the block-wise RSA path
 * otherwise.
 */
package com.htc.apputil2;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCrypto {
    private static final String TAG = "EncKey";
    /**
     * Serves both as the provider for key pair generators given an alias and as the key store type
     * used to load and delete key pairs.
     */
    private static final String KSMGM = "AndroidKeyStore";

    /**
     * Used to find the files directory for the BKS file and to construct the key pair spec
     * builder.
     */
    private Context context;
    /**
     * Names the entry in both the BKS file and the Android key store; a null or empty value makes
     * save, delete and create throw InvalidParameterException.
     */
    private String alias;
    /**
     * Null only for a secret key loaded under an algorithm name other than the two recognised AES
     * forms; describe then prints algorithm, size and transformation instead of a version.
     */
    private Integer version;
    /**
     * In bits; the RSA paths divide it by 8 to get block lengths, so it must match the real key,
     * e.g. 2048 gives 256-byte cipher blocks.
     */
    private int keySize;
    /**
     * algorithm names the SecretKeySpec rebuilt for each symmetric call, and transformation is
     * passed to Cipher.getInstance on every encrypt and decrypt.
     */
    private String algorithm;
    private String transformation;
    /**
     * Only one of secretKey and keyPair is set by initialize or loadKey, and every operation tests
     * secretKey first.
     */
    private SecretKey secretKey;
    private KeyPair keyPair;

    /**
     * Generates a key at once. Because no algorithm is passed, initialize falls back to AES-256 in
     * CBC mode or to RSA-2048 with OAEP, both as version 1. For a key pair a non-null alias puts
     * the pair straight into the Android key store, while a null alias keeps it in memory only; a
     * secret key stays in memory until save is called.
     */
    public KeyStoreCrypto(String mAlias, Context mContext, boolean symmetric) {
        initialize(mAlias, mContext, symmetric, null, null, 0);
    }

    /**
     * Returns null when nothing is stored under the alias instead of generating a key, and throws
     * for an empty alias.
     */
    public static KeyStoreCrypto create(String alias, Context context, boolean symmetric) {
        return loadKey(alias, context, symmetric);
    }

    public boolean save() {
        return saveKey();
    }

    public boolean delete() {
        return deleteKey();
    }

    public byte[] encrypt(byte[] data) {
        return encryptData(data);
    }

    public byte[] decrypt(byte[] data) {
        return decryptData(data);
    }

    public static Throwable clearKeyFile(Context mContext, boolean symmetric) {
        return deleteKeyFile(mContext, symmetric);
    }

    /**
     * Controls only the warnings written when one RSA block fails in encrypt or decrypt.
     */
    public boolean isLoggable() {
        return FeatureFlags.ENABLED;
    }

    /**
     * Constant false, so the timing logs and the generation log are switched off, and describe
     * omits algorithm details for versioned keys.
     */
    public static final boolean isDebug() {
        return false;
    }

    /**
     * Used by loadKey, which fills in the fields itself without generating a key.
     */
    private KeyStoreCrypto() {
        super();
    }

    /**
     * Stores the requested parameters, then for each kind tries the requested algorithm and on
     * failure falls back to the default. If no generator can be obtained, the first failure is
     * thrown, or else an InvalidAlgorithmParameterException carrying the describe tag. Every
     * throwable is rethrown unwrapped by the outer catch.
     */
    private void initialize(String mAlias, Context mContext, boolean symmetric,
            String algo, String transform, int sizeKey) {
        try {
            final int api = Build.VERSION.SDK_INT;
            final boolean storeAndroid;
            final long ts;
            // ts doubles as the debug flag: zero skips the generation log at the end.
            if (isDebug()) {
                ts = SystemClock.elapsedRealtime();
            } else {
                ts = 0;
            }
            this.alias = mAlias;
            this.context = mContext;
            this.algorithm = algo;
            this.transformation = transform;
            this.keySize = sizeKey;
            // Computed before any fallback, so the tag reflects the requested values; with nothing
            // requested, version and algorithm are still null and size is 0, giving "S:null-0" for
            // a secret key or "AS:null-0" for a key pair.
            final String tag = describe(Boolean.valueOf(symmetric));
            Throwable errorInit = null;

            // storeAndroid only labels the generation log.
            if (symmetric) {
                storeAndroid = false;
                KeyGenerator mKey = null;
                // An empty algorithm skips the attempt and leaves mKey null, so the default below
                // applies.
                if (!TextUtils.isEmpty(algorithm)) {
                    try {
                        mKey = createKeyGenerator(false);
                    } catch (Throwable t) {
                        errorInit = t;
                    }
                }
                // fall back to the default AES setup
                if ((mKey == null) && !TextUtils.equals(algorithm, "AES")) {
                    algorithm = "AES";
                    transformation = "AES/CBC/PKCS5Padding";
                    keySize = 256;
                    version = 1;
                    mKey = createKeyGenerator(false);
                }
                // Null here only when the requested algorithm was already AES and failed; a
                // failure of the fallback call propagates directly.
                if (mKey == null) {
                    throw errorInit != null ? rethrow(errorInit) : new InvalidAlgorithmParameterException(tag);
                }
                // Zero means no size was requested; a negative value also becomes 256.
                if (keySize <= 0) {
                    keySize = 256;
                }
                // A new SecureRandom seeds generation; the key exists only in this instance until
                // save stores it.
                mKey.init(keySize, new SecureRandom());
                secretKey = mKey.generateKey();
            } else {
                // A non-null alias selects the Android key store provider, and a null alias means
                // the default provider generates the pair in memory.
                final boolean isSystem = (mAlias != null);
                storeAndroid = isSystem;
                KeyPairGenerator mKey = null;
                if (!TextUtils.isEmpty(algorithm)) {
                    try {
                        mKey = createKeyPairGenerator(isSystem);
                    } catch (Throwable t) {
                        errorInit = t;
                    }
                }
                // fall back to the default RSA setup
                if ((mKey == null) && !TextUtils.equals(algorithm, "RSA")) {
                    algorithm = "RSA";
                    transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
                    keySize = 2048;
                    version = 1;
                    mKey = createKeyPairGenerator(isSystem);
                }
                if (mKey == null) {
                    throw errorInit != null ? rethrow(errorInit) : new InvalidAlgorithmParameterException(tag);
                }
                // minKeySize(true) is 536, so a requested size below that is rejected, while zero
                // means unset and becomes 2048.
                final int minS = minKeySize(true);
                if (keySize < minS) {
                    if (keySize != 0) {
                        throw new InvalidAlgorithmParameterException(tag + " key length < " + minS);
                    }
                    keySize = 2048;
                }
                if (isSystem) {
                    // the Android key store needs a KeyPairGeneratorSpec, built via reflection
                    StringBuilder text = new StringBuilder().append("store ").append(tag);
                    AlgorithmParameterSpec mParm = null;
                    // The builder class is looked up only from API 18; below that, the API level
                    // goes into the failure text.
                    if (api >= 18) {
                        ReflectionUtil refl = new ReflectionUtil(mContext, null);
                        Class<?> clKpgs = refl.loadClass("android.security.KeyPairGeneratorSpec$Builder");
                        if (clKpgs != null) {
                            // Every builder method is looked up before any is invoked; each lookup
                            // that returns null is named in the failure text and nothing is built.
                            Object mConstructor = ReflectionUtil.getStaticExecutable(clKpgs, null, new Class<?>[] {
                                Context.class
                            });
                            Object mSetAlias = ReflectionUtil.getStaticExecutable(clKpgs, "setAlias", new Class<?>[] {
                                String.class
                            });
                            Object mSetSubject = ReflectionUtil.getStaticExecutable(clKpgs, "setSubject", new Class<?>[] {
                                X500Principal.class
                            });
                            Object mStartSerialNumber = ReflectionUtil.getStaticExecutable(clKpgs, "setSerialNumber", new Class<?>[] {
                                BigInteger.class
                            });
                            Object mSetStartDate = ReflectionUtil.getStaticExecutable(clKpgs, "setStartDate", new Class<?>[] {
                                Date.class
                            });
                            Object mSetEndDate = ReflectionUtil.getStaticExecutable(clKpgs, "setEndDate", new Class<?>[] {
                                Date.class
                            });
                            Object mBuild = ReflectionUtil.getStaticExecutable(clKpgs, "build", new Class<?>[] {
                            });
                            if (mConstructor == null || mSetAlias == null ||
                                    mSetSubject == null || mStartSerialNumber == null ||
                                    mSetStartDate == null || mSetEndDate == null ||
                                    mBuild == null) {
                                text.append(" w/o builder method:");
                                if (mConstructor == null) {
                                    text.append(" new");
                                }
                                if (mSetAlias == null) {
                                    text.append(" name");
                                }
                                if (mSetSubject == null) {
                                    text.append(" subj");
                                }
                                if (mStartSerialNumber == null) {
                                    text.append(" seq");
                                }
                                if (mSetStartDate == null) {
                                    text.append(" stdt");
                                }
                                if (mSetEndDate == null) {
                                    text.append(" eddt");
                                }
                                if (mBuild == null) {
                                    text.append(" done");
                                }
                            } else {
                                // The calls run in order on one builder object: alias, subject
                                // CN=alias, serial number 1, start and end dates, then build.
                                final Object mBuilder = ReflectionUtil.invokeExecutable(mConstructor, null, new Object[] {
                                    mContext
                                });
                                ReflectionUtil.invokeExecutable(mSetAlias, mBuilder, new Object[] {
                                    mAlias
                                });
                                ReflectionUtil.invokeExecutable(mSetSubject, mBuilder, new Object[] {
                                    new X500Principal("CN=" + mAlias)
                                });
                                ReflectionUtil.invokeExecutable(mStartSerialNumber, mBuilder, new Object[] {
                                    BigInteger.ONE
                                });
                                // A start 1 ms after the epoch and an end at the close of year
                                // 9999 (UTC) make the certificate valid for any device clock.
                                ReflectionUtil.invokeExecutable(mSetStartDate, mBuilder, new Object[] {
                                    new Date(1)
                                });
                                final Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                // clear() resets every field, milliseconds included, so only the
                                // values set next remain.
                                end.clear();
                                end.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
                                ReflectionUtil.invokeExecutable(mSetEndDate, mBuilder, new Object[] {
                                    end.getTime()
                                });
                                mParm = (AlgorithmParameterSpec) ReflectionUtil.invokeExecutable(mBuild, mBuilder);
                                // A null text marks success; any text still set below means
                                // failure and becomes the exception message.
                                text = null;
                            }
                        } else {
                            text.append(" w/o parm builder");
                        }
                    } else {
                        text.append(" in api").append(api);
                    }
                    if (text != null) {
                        throw new UnsupportedOperationException(text.toString());
                    }
                    mKey.initialize(mParm);
                } else {
                    // Only the in-memory generator receives keySize directly.
                    mKey.initialize(keySize);
                }
                keyPair = mKey.generateKeyPair();
            }
            if (secretKey == null && keyPair == null) {
                throw new InvalidParameterException(tag);
            } else if (ts != 0) {
                StringBuilder text = new StringBuilder().append("gen");
                if (storeAndroid) {
                    text.append("(system)");
                }
                text.append(' ').append(tag)
                        .append(" in ").append(SystemClock.elapsedRealtime() - ts).append("ms");
                Log.d(TAG, text.toString());
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds the short tag used in exception and log messages: 'S' for a secret key, 'AS' for a
     * key pair, '-' when unknown, then 'v' and the version. A null argument infers the kind from
     * which key is set. Algorithm, size and transformation are added only when version is null,
     * since isDebug is false, so a versioned RSA pair gives just "ASv1".
     */
    private String describe(Boolean symmetric) {
        final StringBuilder text = new StringBuilder();
        Boolean _sym = symmetric;
        if (_sym == null) {
            if (secretKey != null) {
                _sym = Boolean.TRUE;
            } else if (keyPair != null) {
                _sym = Boolean.FALSE;
            }
        }
        if (_sym != null) {
            if (!_sym.booleanValue()) {
                text.append('A');
            }
            text.append('S');
        } else {
            text.append('-');
        }
        if (version != null) {
            text.append('v').append(version.intValue());
        }
        if (isDebug() || version == null) {
            text.append(':').append(algorithm).append('-').append(keySize);
            if (transformation != null) {
                text.append('(').append(transformation).append(')');
            }
        }
        return text.toString();
    }

    /**
     * Asks the Android key store provider when isKST is true, otherwise the default provider
     * lookup; the symmetric path always passes false.
     */
    private KeyGenerator createKeyGenerator(boolean isKST) throws NoSuchAlgorithmException, NoSuchProviderException {
        return isKST ? KeyGenerator.getInstance(algorithm, KSMGM) : KeyGenerator.getInstance(algorithm);
    }

    private KeyPairGenerator createKeyPairGenerator(boolean isKST) throws NoSuchAlgorithmException, NoSuchProviderException {
        return isKST ? KeyPairGenerator.getInstance(algorithm, KSMGM) : KeyPairGenerator.getInstance(algorithm);
    }

    /**
     * One file holds every saved secret key, each under its own alias.
     */
    private static File keyStoreFile(Context mContext) {
        return new File(mContext.getFilesDir(), "keystore.bks");
    }

    /**
     * Writes a secret key into the BKS file under alias, creating the store when the file is
     * absent, and refuses to replace an alias already present in an existing file. A key pair
     * needs no write because an aliased pair is generated inside the Android key store, so only
     * the API level is checked. Returns true or throws, never false.
     */
    private boolean saveKey() {
        try {
            boolean result = false;
            final long s1 = SystemClock.elapsedRealtime();
            final StringBuilder text = new StringBuilder();
            Throwable storeError = null;
            final String tag = describe(null);
            text.append("store ").append(tag);
            if (TextUtils.isEmpty(alias)) {
                throw new InvalidParameterException(text.append(" no name").toString());
            }
            if (secretKey != null) {
                final File ks = keyStoreFile(context);
                Throwable loadError = null;
                FileInputStream in;
                if (ks.exists()) {
                    in = new FileInputStream(ks);
                } else {
                    text.append(" new fs");
                    in = null;
                }
                KeyStore mStore = null;
                try {
                    mStore = KeyStore.getInstance("BKS");
                    if (mStore != null) {
                        // A null stream yields an empty store; the store is loaded and later
                        // written without any password.
                        mStore.load(in, null);
                        // Only an existing file can already hold the alias; the override error is
                        // kept and thrown after the stream is closed.
                        if (in != null) {
                            if (mStore.containsAlias(alias)) {
                                loadError = new UnsupportedOperationException(text.append(" name[").append(alias).append("] override").toString());
                            }
                        }
                    }
                } catch (Throwable t) {
                    loadError = t;
                }
                // Closing before any error is thrown releases the input file on every path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable t1) {
                    }
                }
                if (loadError != null) {
                    throw rethrow(loadError);
                }
                if (mStore != null) {
                    // The entry has no protection parameter, matching the password-free read in
                    // loadKey; the whole store is then rewritten to the same file.
                    mStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), null);
                    final FileOutputStream out = new FileOutputStream(ks);
                    try {
                        mStore.store(out, null);
                    } catch (Throwable t) {
                        storeError = t;
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable t1) {
                        }
                    }
                } else {
                    storeError = new UnsupportedOperationException(text.append(" not support ").append("BKS").toString());
                }
            } else if (keyPair != null) {
                // key pairs already live in the Android key store
                if (Build.VERSION.SDK_INT < 18) {
                    throw new UnsupportedOperationException(text.append(" not support in api").append(Build.VERSION.SDK_INT).toString());
                }
            } else {
                throw new IllegalStateException(text.toString());
            }
            if (storeError != null) {
                throw rethrow(storeError);
            } else {
                result = true;
            }
            if (isDebug() && text != null) {
                text.append(": ").append(result).append(" in ").append(SystemClock.elapsedRealtime() - s1).append("ms");
                Log.d(TAG, text.toString());
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Rebuilds an instance from stored key material without generating anything. Returns null when
     * the BKS file is missing or empty, when the alias holds no key, or when the Android key store
     * has no entry under alias. Throws for an empty alias, for API levels below 18 on the key pair
     * path, and for any load failure.
     */
    private static KeyStoreCrypto loadKey(String mAlias, Context mContext, boolean symmetric) {
        try {
            KeyStoreCrypto result = null;
            SystemClock.elapsedRealtime();
            final StringBuilder text = new StringBuilder().append("load ");
            if (!symmetric) {
                text.append('A');
            }
            text.append('S');
            if (mAlias != null) {
                text.append('[').append(mAlias).append(']');
            }
            if (TextUtils.isEmpty(mAlias)) {
                throw new InvalidParameterException(text.append(" no name").toString());
            }
            if (symmetric) {
                final File ks = keyStoreFile(mContext);
                // Missing and empty files are treated as not found and give null rather than an
                // exception.
                if (!ks.exists()) {
                    text.append(" no file");
                } else if (ks.length() == 0) {
                    text.append(" zero-length file");
                } else {
                    Throwable loadError = null;
                    final KeyStore store = KeyStore.getInstance("BKS");
                    if (store == null) {
                        throw new IllegalStateException(text.append(" no keystore").toString());
                    } else {
                        SecretKey mKey = null;
                        final FileInputStream in = new FileInputStream(ks);
                        try {
                            store.load(in, null);
                            // A key under alias that is not a SecretKey makes this cast throw
                            // ClassCastException, which is kept and rethrown after the stream is
                            // closed.
                            mKey = (SecretKey) store.getKey(mAlias, null);
                        } catch (Throwable t) {
                            mKey = null;
                            loadError = t;
                        }
                        try {
                            in.close();
                        } catch (Throwable t1) {
                        }
                        if (loadError != null) {
                            throw rethrow(loadError);
                        }
                        if (mKey != null) {
                            final String algo;
                            final String transform;
                            final int sizeKey;
                            final Integer version;
                            final String tag = mKey.getAlgorithm();
                            // The stored algorithm name maps to the AES defaults whether it reads
                            // "AES" or the full transformation; any other name gives an instance
                            // with no version, no transformation and a key size of 0.
                            if (TextUtils.equals(tag, "AES")) {
                                algo = tag;
                                transform = "AES/CBC/PKCS5Padding";
                                sizeKey = 256;
                                version = 1;
                            } else if (TextUtils.equals(tag, "AES/CBC/PKCS5Padding")) {
                                algo = "AES";
                                transform = "AES/CBC/PKCS5Padding";
                                sizeKey = 256;
                                version = 1;
                            } else {
                                algo = tag;
                                transform = null;
                                sizeKey = 0;
                                version = null;
                            }
                            result = new KeyStoreCrypto();
                            result.context = mContext;
                            result.alias = mAlias;
                            result.algorithm = algo;
                            result.transformation = transform;
                            result.keySize = sizeKey;
                            result.version = version;
                            result.secretKey = mKey;
                            if (version != null) {
                                text.append('v').append(version.intValue());
                            }
                            if (algo != null) {
                                text.append(':').append(algo);
                            } else {
                                text.append("-null");
                            }
                        }
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < 18) {
                    throw new UnsupportedOperationException(text.append(" not support in api").append(Build.VERSION.SDK_INT).toString());
                }
                final KeyStore store = KeyStore.getInstance(KSMGM);
                if (store == null) {
                    throw new IllegalStateException(text.append(" w/o ").append(KSMGM).toString());
                }
                // The Android key store takes no stream, and its entries are read with no
                // protection parameter.
                store.load(null);
                final KeyStore.Entry mEntry = store.getEntry(mAlias, null);
                if (mEntry != null) {
                    // An entry that is not a private key entry makes this cast throw
                    // ClassCastException, which is rethrown.
                    final KeyStore.PrivateKeyEntry info = (KeyStore.PrivateKeyEntry) mEntry;
                    final Certificate pub = info.getCertificate();
                    if (pub == null) {
                        throw new IllegalStateException(text.append(" w/o public-cert").toString());
                    } else {
                        // Size and padding are not read from the key; the RSA-2048 OAEP defaults
                        // are assumed, so the block sizes in encrypt and decrypt depend on the key
                        // being 2048 bits.
                        result = new KeyStoreCrypto();
                        result.context = mContext;
                        result.alias = mAlias;
                        result.algorithm = "RSA";
                        result.transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
                        result.keySize = 2048;
                        result.version = 1;
                        result.keyPair = new KeyPair(pub.getPublicKey(), info.getPrivateKey());
                    }
                } else {
                    text.append(" not found");
                }
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Removes the stored entry for alias. For a secret key it loads the BKS file, deletes the
     * entry and rewrites the file, and succeeds quietly when the file does not exist. For a key
     * pair it deletes the entry from the Android key store. Returns true or throws.
     */
    private boolean deleteKey() {
        try {
            boolean result = false;
            final long s1 = SystemClock.elapsedRealtime();
            final StringBuilder text = new StringBuilder();
            Throwable storeError = null;
            final String tag = describe(null);
            text.append("delete ").append(tag);
            if (TextUtils.isEmpty(alias)) {
                throw new InvalidParameterException(text.append(" no name").toString());
            }
            if (secretKey != null) {
                final File ks = keyStoreFile(context);
                if (!ks.exists()) {
                    text.append(" no fs");
                } else {
                    Throwable updateError = null;
                    KeyStore store = null;
                    final FileInputStream in = new FileInputStream(ks);
                    try {
                        store = KeyStore.getInstance("BKS");
                        if (store != null) {
                            store.load(in, null);
                            store.deleteEntry(alias);
                        }
                    } catch (Throwable t) {
                        updateError = t;
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable t1) {
                        }
                    }
                    if (updateError != null) {
                        throw rethrow(updateError);
                    }
                    if (store != null) {
                        // The file is overwritten only after the load and the delete have both
                        // succeeded.
                        final FileOutputStream out = new FileOutputStream(ks);
                        try {
                            store.store(out, null);
                        } catch (Throwable t) {
                            storeError = t;
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable t1) {
                            }
                        }
                    } else {
                        storeError = new UnsupportedOperationException(text.append(" not support ").append("BKS").toString());
                    }
                    if (storeError != null) {
                        throw rethrow(storeError);
                    }
                }
            } else if (keyPair != null) {
                if (Build.VERSION.SDK_INT < 18) {
                    throw new UnsupportedOperationException(text.append(" not support in api").append(Build.VERSION.SDK_INT).toString());
                }
                final KeyStore store = KeyStore.getInstance(KSMGM);
                if (store == null) {
                    throw new IllegalStateException(text.append(" w/o ").append(KSMGM).toString());
                }
                store.load(null);
                store.deleteEntry(alias);
            } else {
                throw new IllegalStateException(text.toString());
            }
            // Reaching this point means every step succeeded; every failure above has already been
            // thrown.
            result = true;
            if (isDebug() && text != null) {
                text.append(": ").append(result).append(" in ").append(SystemClock.elapsedRealtime() - s1).append("ms");
                Log.d(TAG, text.toString());
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns 536 for true and 8 for false; initialize uses the true value as the smallest RSA
     * size it accepts, and the RSA paths print these values in their error text.
     */
    private static final int minKeySize(boolean symmetric) {
        return (symmetric) ? 536 : 8;
    }

    /**
     * Returns null for null input. Symmetric output is the 16-byte IV followed by the cipher text,
     * e.g. 20 input bytes pad to 32 cipher bytes, giving 48 in all. Key pair output is one RSA
     * block per input chunk, joined in order.
     */
    private byte[] encryptData(byte[] rawData) {
        try {
            byte[] enctyptData = null;
            final long s1 = SystemClock.elapsedRealtime();
            StringBuilder text = new StringBuilder();
            int nRun = 0;
            Throwable cryptError = null;
            final String tag = describe(null);
            text.append("encrypt ").append(tag);
            if (rawData == null) {
                text = null;
            } else if (secretKey != null) {
                // output is the random 16-byte IV followed by the cipher text
                final byte[] iv = new byte[16];
                // A fresh IV on every call makes equal plaintexts encrypt differently; decryptData
                // reads it back from the first 16 bytes.
                new SecureRandom().nextBytes(iv);
                final AlgorithmParameterSpec parm = new IvParameterSpec(iv);
                // The key is rewrapped from its encoded bytes under the current algorithm name
                // before each use.
                final Key ks = new SecretKeySpec(secretKey.getEncoded(), algorithm);
                final Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.ENCRYPT_MODE, ks, parm);
                final byte[] out = cipher.doFinal(rawData);
                enctyptData = new byte[16 + out.length];
                System.arraycopy(iv, 0, enctyptData, 0, 16);
                System.arraycopy(out, 0, enctyptData, 16, out.length);
                nRun = 1;
            } else if (keyPair != null) {
                // OAEP with SHA-256 leaves key bytes - 2 - 2 * 32 bytes of payload per block
                final int maxLength = keySize / 8 - 2 - 64;
                // A key size of 528 bits or less leaves no room for payload, e.g. 528 / 8 - 66 =
                // 0.
                if (maxLength <= 0) {
                    throw new IllegalStateException(text.append(" key len < ").append(minKeySize(true)).toString());
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                int reduce = rawData.length;
                int offs = 0;
                Throwable encError = null;
                // For example, 400 bytes split into 190, 190 and 20, which become three 256-byte
                // blocks, 768 bytes in all. An empty input gives an empty array. The loop stops at
                // the first block that fails; the failure is logged when isLoggable() is true and
                // then thrown.
                while (reduce > 0 && encError == null) {
                    final int packet = Math.min(reduce, maxLength);
                    try {
                        // Each block gets its own Cipher initialised with the public key.
                        final Cipher cipher = Cipher.getInstance(transformation);
                        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                        final byte[] cache = cipher.doFinal(rawData, offs, packet);
                        nRun++;
                        out.write(cache, 0, cache.length);
                    } catch (Throwable t) {
                        encError = t;
                        if (isLoggable()) {
                            Log.w(TAG, text.toString(), encError);
                        }
                    }
                    // Offsets still advance after a failure, but the loop condition stops before
                    // another block is tried.
                    offs += packet;
                    reduce -= packet;
                }
                if (encError != null) {
                    throw rethrow(encError);
                }
                try {
                    enctyptData = out.toByteArray();
                } catch (Throwable t) {
                    cryptError = t;
                }
                try {
                    out.close();
                } catch (Throwable t2) {
                }
                if (cryptError != null) {
                    throw rethrow(cryptError);
                }
            } else {
                throw new IllegalStateException(text.toString());
            }
            // text is null only for null input, which also suppresses this log.
            if (isDebug() && text != null) {
                text.append(" from ");
                if (rawData != null) {
                    text.append(rawData.length);
                } else {
                    text.append('-');
                }
                text.append(" to ");
                if (enctyptData != null) {
                    text.append(enctyptData.length);
                } else {
                    text.append('-');
                }
                text.append(" in ");
                if (nRun > 1) {
                    text.append(nRun).append(" run ");
                }
                text.append(SystemClock.elapsedRealtime() - s1).append("ms");
                Log.d(TAG, text.toString());
            }
            return enctyptData;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reverses encryptData. Null or empty input returns null, and the symmetric path throws
     * IllegalArgumentException for input shorter than 16 bytes.
     */
    private byte[] decryptData(byte[] enctyptData) {
        try {
            byte[] rawData = null;
            final long s1 = SystemClock.elapsedRealtime();
            final StringBuilder text = new StringBuilder();
            int nRun = 0;
            Throwable cryptError = null;
            final String tag = describe(null);
            text.append("decrypt ").append(tag);
            if (enctyptData == null || enctyptData.length <= 0) {
                // nothing to decrypt
            } else if (secretKey != null) {
                // input starts with the 16-byte IV
                final int length = enctyptData.length - 16;
                if (length < 0) {
                    throw new IllegalArgumentException("decrypt data length < 16");
                }
                // The IV is taken from the first 16 bytes, and only the bytes after them are
                // decrypted.
                final AlgorithmParameterSpec parm = new IvParameterSpec(enctyptData, 0, 16);
                final Key ks = new SecretKeySpec(secretKey.getEncoded(), algorithm);
                final Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, ks, parm);
                rawData = cipher.doFinal(enctyptData, 16, length);
                nRun = 1;
            } else if (keyPair != null) {
                // each RSA cipher block is as long as the key
                final int maxLength = keySize / 8;
                if (maxLength <= 0) {
                    throw new IllegalStateException(text.append(" key len < ").append(minKeySize(false)).toString());
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                int reduce = enctyptData.length;
                int offs = 0;
                Throwable decError = null;
                // Input is cut into keySize / 8 byte blocks; e.g. 768 bytes with a 2048-bit key
                // give three 256-byte blocks that decrypt to 190, 190 and 20 bytes, 400 in all,
                // appended in order.
                while (reduce > 0 && decError == null) {
                    final int packet = Math.min(reduce, maxLength);
                    try {
                        final Cipher cipher = Cipher.getInstance(transformation);
                        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                        final byte[] cache = cipher.doFinal(enctyptData, offs, packet);
                        nRun++;
                        out.write(cache, 0, cache.length);
                    } catch (Throwable t) {
                        decError = t;
                        if (isLoggable()) {
                            Log.w(TAG, text.toString(), decError);
                        }
                    }
                    offs += packet;
                    reduce -= packet;
                }
                // The first failing block ends the loop and its error is thrown; the bytes already
                // decrypted are dropped.
                if (decError != null) {
                    throw rethrow(decError);
                }
                try {
                    rawData = out.toByteArray();
                } catch (Throwable t) {
                    cryptError = t;
                }
                try {
                    out.close();
                } catch (Throwable t2) {
                }
                if (cryptError != null) {
                    throw rethrow(cryptError);
                }
            } else {
                throw new IllegalStateException(text.toString());
            }
            if (isDebug() && text != null) {
                text.append(" from ");
                if (enctyptData != null) {
                    text.append(enctyptData.length);
                } else {
                    text.append('-');
                }
                text.append(" to ");
                if (rawData != null) {
                    text.append(rawData.length);
                } else {
                    text.append('-');
                }
                text.append(" in ");
                if (nRun > 1) {
                    text.append(nRun).append(" run ");
                }
                text.append(SystemClock.elapsedRealtime() - s1).append("ms");
                Log.d(TAG, text.toString());
            }
            return rawData;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Deletes the whole BKS file, so every saved secret key goes at once whatever its alias. Key
     * pairs in the Android key store are left alone, and nothing happens for false or a null
     * context. The returned Throwable is null on every path.
     */
    private static Throwable deleteKeyFile(Context mContext, boolean symmetric) {
        Throwable result = null;
        if (symmetric && mContext != null) {
            final File ks = keyStoreFile(mContext);
            if (ks.exists()) {
                ks.setWritable(true);
                ks.delete();
            }
        }
        return result;
    }

    /**
     * Throws error unchanged, checked or not. T is inferred as RuntimeException at each call, so
     * no throws clause is needed, and the unchecked cast is erased at run time. Callers write
     * "throw rethrow(x)" only so the compiler sees that the statement cannot complete; the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
