/*
 * Generates, saves, reloads and deletes one named key and uses it to encrypt and decrypt byte
 * arrays. Symmetric keys are AES keys made in memory and saved as entries of one BKS keystore file
 * in the app's files directory. Asymmetric keys are RSA pairs, generated through the
 * AndroidKeyStore provider when named, with the key-pair spec built by reflection. An instance
 * comes from the constructor, which makes a new key, or from open, which returns the stored key or
 * null; save, delete, encrypt and decrypt then branch on whether secretKey or keyPair is set.
 * Private workers rethrow every Throwable unchecked.
 */
package com.htc.apputil;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An instance made by init or loadKey holds exactly one key, either secretKey for symmetric mode
 * or keyPair for asymmetric mode, together with the alias and the cipher settings that the workers
 * below read.
 */
public class KeyManager {

    /**
     * Generates a new key every time: init receives a null algorithm and size 0, so it takes the
     * AES-256 or RSA-2048 settings. A symmetric key lives only in this object until save is
     * called.
     */
    public KeyManager(String p_name, Context context, boolean p_is_use_symmetric) {
        init(p_name, context, p_is_use_symmetric, null, null, 0);
    }

    /**
     * Returns null when nothing is stored under the name, and throws for an empty name, an
     * unreadable store or API below 18 in asymmetric mode; it never generates a key.
     */
    public static KeyManager open(String p_name, Context context, boolean p_is_use_symmetric) {
        return loadKey(p_name, context, p_is_use_symmetric);
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns true or throws; only a symmetric key causes a file write, while a named RSA pair
     * already sits in AndroidKeyStore.
     */
    public boolean save() {
        return persist();
    }

    /**
     * Returns true or throws, including when the BKS file does not exist, which counts as nothing
     * to delete.
     */
    public boolean delete() {
        return deleteKey();
    }

    /**
     * Data produced here can only be read by decrypt on an instance holding the same key, because
     * the IV prefix and the RSA block split are laid out by these methods.
     */
    public byte[] encrypt(byte[] p_src) {
        return encryptData(p_src);
    }

    /**
     * Expects exactly the layout written by encrypt: a 16-byte IV prefix for symmetric keys, or
     * whole RSA blocks of keySize/8 bytes for a pair.
     */
    public byte[] decrypt(byte[] p_src) {
        return decryptData(p_src);
    }

    /**
     * Deletes the whole BKS file, dropping every symmetric key saved under any alias, but only
     * when p_is_force is true and context is non-null.
     */
    public static Throwable cleanupKeyFile(Context context, boolean p_is_force) {
        return deleteKeyFile(context, p_is_force);
    }

    /**
     * Gates only the warning logs for failed RSA blocks; the timing logs use isDebugLog instead.
     */
    public boolean isDebug() {
        return DebugConfig.debugEnabled;
    }

    /**
     * Used only by loadKey, which fills the fields directly instead of going through init.
     */
    private KeyManager() {
    }

    /**
     * Fills every field and generates the key; the catch at the end passes any failure through
     * rethrow so the constructor declares no checked exception.
     */
    private void init(String p_name, Context context, boolean p_is_use_symmetric, String p_alg, String p_tranfor, int p_key_size) {
        try {
            final long start_time = SystemClock.elapsedRealtime();

            this.alias = p_name;
            this.context = context;

            this.algorithm = p_alg;
            this.transformation = p_tranfor;
            this.keySize = p_key_size;

            // Computed before any fallback, while algorithm is null and version unset, so with the
            // constructor's arguments it reads "S:null-0" or "AS:null-0", and that text is what
            // the exceptions below carry.
            final String key_desc = describe(p_is_use_symmetric);

            final int os_ver = Build.VERSION.SDK_INT;
            // Stays false in the symmetric branch, so AES keys always come from the default
            // provider list; only the asymmetric branch changes it.
            boolean use_keystore = false;

            if(p_is_use_symmetric) {
                //for local symmetric algorithm
                Throwable error = null;
                KeyGenerator key_giv = null;
                // A null or empty algorithm skips the first attempt, and an attempt that throws is
                // kept in error so the real cause can be thrown later instead of a generic one.
                if(!TextUtils.isEmpty(this.algorithm)) {
                    try {
                        key_giv = createKeyGenerator(use_keystore);
                    } catch(Throwable e) {
                        error = e;
                    }
                }
                // Switches to AES-256 in CBC mode with PKCS5 padding and marks the settings as
                // version 1; a failure of this second attempt is not kept in error and leaves init
                // straight away.
                if((key_giv == null) && !TextUtils.equals(this.algorithm, "AES")){
                    this.algorithm = "AES";
                    this.transformation = "AES/CBC/PKCS5Padding";
                    this.keySize = 256;
                    version = Integer.valueOf(1);
                    key_giv = createKeyGenerator(use_keystore);
                }
                // Only reachable with a null generator when the algorithm was already AES and its
                // first attempt failed, so the saved error is the one thrown.
                if(key_giv == null){
                    throw (error == null)? new InvalidAlgorithmParameterException(key_desc) : error;
                }

                // A size of zero or less becomes 256 bits; after the fallback keySize is already
                // 256, so this only applies to a caller-given AES algorithm.
                if(keySize <= 0){
                    this.keySize = 256;
                }
                // Each key gets a fresh SecureRandom as its randomness source.
                key_giv.init(keySize, new SecureRandom());
                this.secretKey = key_giv.generateKey();

            } else {
                //for system asymmetric algorithm
                use_keystore = (p_name != null);

                // use_keystore is true only for a non-null name, so a named pair is generated
                // inside AndroidKeyStore and an unnamed one in memory, which persist then refuses
                // for lack of an alias.
                KeyPairGenerator key_giv = null;
                Throwable error = null;
                if(!TextUtils.isEmpty(this.algorithm)) {
                    try {
                        key_giv = createKeyPairGenerator(use_keystore);
                    } catch(Throwable e) {
                        error = e;
                    }
                }
                // RSA fallback: 2048 bits with OAEP padding over SHA-256, marked as version 1,
                // mirroring the AES case above.
                if((key_giv == null) && !TextUtils.equals(this.algorithm, "RSA")){
                    this.algorithm = "RSA";
                    this.transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
                    this.keySize = 2048;
                    version = Integer.valueOf(1);
                    key_giv = createKeyPairGenerator(use_keystore);
                }
                if(key_giv == null){
                    throw (error == null)? new InvalidAlgorithmParameterException(key_desc) : error;
                }

                // 536 bits is the smallest whole-byte size for which encryptData's block size
                // keySize/8 - 66 is positive: 536/8 = 67 bytes leaves 1, while 528/8 = 66 leaves
                // 0. A size of 0 means unset and becomes 2048; any other value below 536 is
                // rejected.
                final int min_key_sz = minKeySize(true);
                if(keySize < min_key_sz) {
                    if(keySize != 0){
                        throw new InvalidAlgorithmParameterException(key_desc + " key length < " + min_key_sz);
                    }
                    keySize = 2048;
                }

                // Holds the reason the pair cannot go into the system store; it stays null on
                // success, and any text becomes an UnsupportedOperationException after the branch.
                String why_no_store = null;
                if(use_keystore) {
                    StringBuilder why_sb = new StringBuilder();
                    why_sb.append("store ");
                    why_sb.append(key_desc);
                    // Below API 18 the branch only records the API level in the message, so the
                    // throw after the branch follows.
                    if(os_ver < 18/*Build.VERSION_CODES.JELLY_BEAN_MR2*/) {
                        why_sb.append(" in api");
                        why_sb.append(os_ver);
                        //#. not support in old platform
                        
                    } else {
                        // The builder class and its seven members are reached by reflection, a
                        // null result counting as absent; the spec is built only when all seven
                        // resolve.
                        ReflectionHelper kgs_builder = new ReflectionHelper(context, null);
                        final Class<?> clx_kps_builder = kgs_builder.loadClass("android.security.KeyPairGeneratorSpec$Builder");
                        if(clx_kps_builder != null){
                            Object m_new_kps_builder = ReflectionHelper.getExecutable(clx_kps_builder, null, new Class<?>[]{Context.class});
                            Object m_name = ReflectionHelper.getExecutable(clx_kps_builder, "setAlias", new Class<?>[]{String.class});
                            Object m_subj = ReflectionHelper.getExecutable(clx_kps_builder, "setSubject", new Class<?>[]{javax.security.auth.x500.X500Principal.class});
                            Object m_seq = ReflectionHelper.getExecutable(clx_kps_builder, "setSerialNumber", new Class<?>[]{java.math.BigInteger.class});
                            Object m_stdt = ReflectionHelper.getExecutable(clx_kps_builder, "setStartDate", new Class<?>[]{java.util.Date.class});
                            Object m_eddt = ReflectionHelper.getExecutable(clx_kps_builder, "setEndDate", new Class<?>[]{java.util.Date.class});
                            Object m_done = ReflectionHelper.getExecutable(clx_kps_builder, "build", new Class<?>[]{});

                            if((m_new_kps_builder != null) && (m_name != null) && (m_subj != null) && (m_seq != null) && (m_stdt != null) && (m_eddt != null) && (m_done != null)){					
                                // All setters run on the same builder object: the alias is the key
                                // name, the subject is CN=<name> and the serial number is 1. The
                                // spec sets no key size, so on this path keySize is recorded but
                                // not passed to the generator.
                                Object kps_bldr = ReflectionHelper.invokeExecutable(m_new_kps_builder, null, context);
                                ReflectionHelper.invokeExecutable(m_name, kps_bldr, p_name);
                                ReflectionHelper.invokeExecutable(m_subj, kps_bldr, new javax.security.auth.x500.X500Principal("CN="+p_name));
                                ReflectionHelper.invokeExecutable(m_seq, kps_bldr, java.math.BigInteger.ONE);
                                // The self-signed certificate is valid from 1 ms after the epoch
                                // to the end of year 9999 (UTC).
                                ReflectionHelper.invokeExecutable(m_stdt, kps_bldr, new java.util.Date(1));
                                // clear() zeroes every calendar field, milliseconds included, so
                                // the end instant is exactly the second set next instead of
                                // carrying the current time's milliseconds.
                                java.util.Calendar end_cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                                end_cal.clear();
                                end_cal.set(9999, java.util.Calendar.DECEMBER, 31, 23, 59, 59);
                                ReflectionHelper.invokeExecutable(m_eddt, kps_bldr, end_cal.getTime());
                                // build() returns the finished spec, which the generator takes as
                                // an AlgorithmParameterSpec.
                                final Object kg_param = ReflectionHelper.invokeExecutable(m_done, kps_bldr);
                                key_giv.initialize((AlgorithmParameterSpec)kg_param);
                                // Nulling why_sb marks success, so why_no_store stays null and no
                                // exception follows.
                                why_sb = null;
                            } else {
                                //#.key-gen-parameter-builder incomplete
                                why_sb.append(" w/o builder method:");
                                // Each missing member adds its short name, so with setSerialNumber
                                // and build absent the message reads "store AS:null-0 w/o builder
                                // method: seq done".
                                if(m_new_kps_builder == null){
                                    why_sb.append(" new");
                                }
                                if(m_name == null){
                                    why_sb.append(" name");
                                }
                                if(m_subj == null){
                                    why_sb.append(" subj");
                                }
                                if(m_seq == null){
                                    why_sb.append(" seq");
                                }
                                if(m_stdt == null){
                                    why_sb.append(" stdt");
                                }
                                if(m_eddt == null){
                                    why_sb.append(" eddt");
                                }
                                if(m_done == null){
                                    why_sb.append(" done");
                                }
                            }
                        } else {
                            //#.key-gen-parameter-builder not exist
                            why_sb.append(" w/o parm builder");
                        }
                    }
                    if(why_sb != null){
                        why_no_store = why_sb.toString();
                    }
                } else {
                    // An in-memory pair is initialised with just the key size and the generator's
                    // default randomness.
                    key_giv.initialize(keySize);
                }
                if(why_no_store != null){
                    throw new UnsupportedOperationException(why_no_store);
                }
                // Reached only when why_no_store is null, that is, after the spec was applied or
                // on the in-memory path.
                this.keyPair = key_giv.generateKeyPair();
            }
            // Makes sure init never returns without a key in one of the two fields.
            if((this.secretKey == null) && (this.keyPair == null)){
                throw new InvalidParameterException(key_desc);
            }

            // The timing log shows "(system)" for a pair generated in AndroidKeyStore and the
            // milliseconds elapsed since start_time.
            if(isDebugLog()){
                StringBuilder log_msg = new StringBuilder();
                log_msg.append("gen");
                if(use_keystore){
                    log_msg.append("(system)");
                }
                log_msg.append(' ');
                log_msg.append(key_desc);
                log_msg.append(" in ");
                final long cost_time = SystemClock.elapsedRealtime() - start_time;
                log_msg.append(cost_time);
                log_msg.append("ms");
                Log.d(TAG, log_msg.toString());
            }
        } catch (Throwable undeclared) {
            // The original Throwable leaves init unwrapped, checked or not; writing throw only
            // lets the compiler see that the path ends.
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds the key label used in logs and messages: "S" for symmetric, "AS" for asymmetric, "-"
     * when neither is known, then "v" and the version, then optional details. A null argument
     * takes the kind from whichever key field is set; for an AES key loaded by open the label is
     * "Sv1", because version is 1 and isDebugLog returns false.
     */
    private String describe(Boolean p_as_symm_key_getd) {
        StringBuilder key_desc = new StringBuilder();
        Boolean symm = p_as_symm_key_getd;
        if(symm == null){
            if(this.secretKey != null){
                symm = java.lang.Boolean.TRUE;
            } else if(this.keyPair != null){
                symm = java.lang.Boolean.FALSE;
            }
        }
        if(symm != null){
            if(!symm){
                key_desc.append('A');
            }
            key_desc.append('S');
        } else {
            key_desc.append('-');
        }
        if(version != null){
            key_desc.append('v');
            key_desc.append(version.intValue());
        }

        // Details are added whenever version is null, so a key whose settings were not recognised
        // still shows algorithm, size and transformation, for example "S:DES-0".
        boolean need_alg_detail = (isDebugLog() || (this.version == null));
        if(need_alg_detail) {
            key_desc.append(':');
            key_desc.append(this.algorithm);
            key_desc.append('-');
            key_desc.append(this.keySize);
            if(this.transformation != null){
                key_desc.append('(');
                key_desc.append(this.transformation);
                key_desc.append(')');
            }
        }
        return key_desc.toString();
    }

    /**
     * Reads this.algorithm at call time, so init must set algorithm first; true selects the
     * AndroidKeyStore provider, false the default provider list.
     */
    private KeyGenerator createKeyGenerator(boolean use_keystore) throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {
        return use_keystore? KeyGenerator.getInstance(this.algorithm, "AndroidKeyStore") : KeyGenerator.getInstance(this.algorithm);
    }

    /**
     * Same provider choice as createKeyGenerator, for key pairs.
     */
    private KeyPairGenerator createKeyPairGenerator(boolean use_keystore) throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {
        return use_keystore? KeyPairGenerator.getInstance(this.algorithm, "AndroidKeyStore") : KeyPairGenerator.getInstance(this.algorithm);
    }

    /**
     * All symmetric aliases share this single file in the app's private files directory, so saving
     * or deleting any alias reads and rewrites the whole file.
     */
    private static File getKeyFile(android.content.Context ctx) {
        return new File(ctx.getFilesDir(), "keystore.bks");
    }

    /**
     * Writes a symmetric key into the BKS file and returns true; a pair needs no write. Every
     * failure is thrown, never reported as false.
     */
    private boolean persist() {
        try {
            final long start_time = SystemClock.elapsedRealtime();

            StringBuilder log_msg = new StringBuilder();
            final String key_desc = describe(null);
            log_msg.append("store ");
            log_msg.append(key_desc);
            // Entries are addressed by alias, so a null or empty alias is refused before any file
            // is touched.
            if(TextUtils.isEmpty(this.alias)){
                //#.no store without key's alias
                log_msg.append(" no name");
                throw new java.security.InvalidParameterException(log_msg.toString());
            }

            // Branch order matters: secretKey is checked first, and the final else covers an
            // instance with neither key.
            if (this.secretKey != null) {
                //#. use app-private KeyStore (BKS format) file
                File file_key_store = getKeyFile(this.context);

                java.io.FileInputStream fis = null;
                // A missing file leaves fis null, so load() below starts an empty keystore and the
                // save creates the file.
                if (file_key_store.exists()) {
                    fis = new java.io.FileInputStream(file_key_store);
                } else {
                    log_msg.append(" new fs");
                }
                Throwable error = null;
                KeyStore ks = null;
                try{
                    ks = KeyStore.getInstance("BKS");
                    if (ks != null) {
                        // The keystore has no password: null is used both when loading here and
                        // when storing below.
                        ks.load(fis, null);
                        // An alias already in the file is refused instead of replaced; the check
                        // needs fis because a freshly created store has no entries.
                        if ((fis != null) && ks.containsAlias(this.alias)) {
                            //#.no override exsited key
                            log_msg.append(" name[");
                            log_msg.append(this.alias);
                            log_msg.append("] override");
                            throw new java.lang.UnsupportedOperationException(log_msg.toString());
                        }
                    }
                }catch(Throwable e){
                    error = e;
                }
                // The input stream is closed before any error is thrown, and a failing close is
                // ignored so it cannot hide the earlier error.
                if(fis != null){
                    try{
                        fis.close();
                    } catch(Throwable eio){
                    }
                }
                if(error != null){
                	throw error;
                }
                if (ks != null) {
                    // The entry is added with no protection parameter, so the key has no per-entry
                    // password either.
                    KeyStore.SecretKeyEntry key_store = new KeyStore.SecretKeyEntry(this.secretKey);
                    ks.setEntry(this.alias, key_store, null);

                    // Opening the output stream truncates the file, and store() then writes the
                    // whole keystore back, including every other alias loaded above.
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(file_key_store);                
                    try{
                        ks.store(fos, null);
                    } catch(Throwable e){
                        error = e;
                    }
                    if(fos != null){
                        try{
                            fos.close();
                        } catch(Throwable eio){
                        }
                    }
                } else {
                    log_msg.append(" not support ");
                    log_msg.append("BKS");
                    error = new java.lang.UnsupportedOperationException(log_msg.toString());
                }
                // Errors from store() are thrown only after the output stream has been closed.
                if(error != null){
                	throw error;
                }

            } else if (this.keyPair != null) {
                // Nothing is written for a pair: a named pair was generated inside AndroidKeyStore
                // by init, which keeps it under that alias; this branch only checks the API level.
                final int os_ver = Build.VERSION.SDK_INT;
                if(os_ver < 18/*Build.VERSION_CODES.JELLY_BEAN_MR2*/) {
                    log_msg.append(" not support in api");
                    log_msg.append(os_ver);
                    throw new java.lang.UnsupportedOperationException(log_msg.toString());
                }

            } else {
                // Reached only for an instance with no key, which neither init nor loadKey
                // produces.
                throw new IllegalStateException(log_msg.toString());
            }

            if(isDebugLog()){
                log_msg.append(": ");
                log_msg.append(true);
                log_msg.append(" in ");
                final long cost_time = SystemClock.elapsedRealtime() - start_time;
                log_msg.append(cost_time);
                log_msg.append("ms");
                Log.d(TAG, log_msg.toString());
            }
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    //#. load existed key and return the key manager for encrypt/decrypt
    private static KeyManager loadKey(String p_name, Context context, boolean p_is_use_symmetric) {
        // Returns null when the file is missing or empty, when the alias has no BKS entry, or when
        // AndroidKeyStore has no entry for the name. It throws for an empty name, an unreadable
        // file, an entry of the wrong type or API below 18 in asymmetric mode.
        try {
            SystemClock.elapsedRealtime();

            KeyManager result = null;
            StringBuilder log_msg = new StringBuilder();
            log_msg.append("load ");
            if(!p_is_use_symmetric){
                log_msg.append('A');
            }
            log_msg.append('S');
            // The label is built before validation so every failure message names the kind and
            // alias, for example "load S[mykey] no file".
            if(p_name != null){
                log_msg.append('[');
                log_msg.append(p_name);
                log_msg.append(']');
            }

            // A null name yields "load S no name", while an empty one yields "load S[] no name",
            // because brackets are added only for non-null names.
            if(TextUtils.isEmpty(p_name)){
                //#.no load without key's alias
                log_msg.append(" no name");
                throw new java.security.InvalidParameterException(log_msg.toString());
            }

            // The mode comes from the caller, not from the stored data, so a name saved as a pair
            // is not found in the BKS file and vice versa.
            if(p_is_use_symmetric){
                //#. load from app-private KeyStore (BKS format) file
                final File file_key_store = getKeyFile(context);
                // A missing or zero-length file only adds a note to the label and leaves result
                // null, so open returns null instead of trying to load an empty store.
                if(!file_key_store.exists()){
                    log_msg.append(" no file");
                } else if(file_key_store.length() == 0){
                    log_msg.append(" zero-length file");
                } else {
                    final KeyStore ks = KeyStore.getInstance("BKS");
                    if (ks == null) {
                        log_msg.append(" no keystore");
                        throw new IllegalStateException(log_msg.toString());
                    }
                    SecretKey sk = null;
                    Throwable error = null;

                    java.io.FileInputStream fis = new java.io.FileInputStream(file_key_store);
                    try{
                        ks.load(fis, null);
                        // getKey returns null for an unknown alias, leaving sk null so the method
                        // returns null; an entry that is not a SecretKey fails the cast and is
                        // thrown after the stream is closed.
                        Key key = ks.getKey(p_name, null);
                        sk = (SecretKey)key;
                    } catch(Throwable e){
                        error = e;
                    }
                    if(fis != null){
                        try{
                            fis.close();
                        } catch(Throwable eio){
                        }
                    }
                    if(error != null){
                    	throw error;
                    }

                    //#. create the local key-manager for encrypt/decrypt with the existed key
                    if(sk != null){
                        // The algorithm reported by the stored key decides the settings, since the
                        // BKS entry keeps no transformation or size.
                        String alg = sk.getAlgorithm();
                        String alt = null;
                        int sz = 0;
                        Integer ver = null;
                        // A stored AES key gets the same settings init gives new keys, so data
                        // encrypted before save can be decrypted after open. A name equal to the
                        // full transformation string is also accepted and mapped back to plain
                        // AES.
                        if(TextUtils.equals(alg, "AES")){
                            alt = "AES/CBC/PKCS5Padding";
                            sz = 256;
                            ver = Integer.valueOf(1);
                        } else if(TextUtils.equals(alg, "AES/CBC/PKCS5Padding")){
                            alg = "AES";
                            alt = "AES/CBC/PKCS5Padding";
                            sz = 256;
                            ver = Integer.valueOf(1);
                        }

                        // Fields are set directly; any other algorithm name keeps transformation
                        // null, size 0 and version null, and describe then shows full details
                        // because version is null.
                        result = new KeyManager();
                        result.context = context;                    
                        result.alias = p_name;
                        result.algorithm = alg;
                        result.transformation = alt;
                        result.keySize = sz;
                        result.version = ver;
                        result.secretKey = sk;

                        if(ver != null){
                            log_msg.append('v');
                            log_msg.append(ver.intValue());
                        }
                        if(alg != null){
                            log_msg.append(':').append(alg);
                        } else {
                            log_msg.append("-null");
                        }
                    }
                }

            } else {
                //#. load from system-keystore
                final int os_ver = Build.VERSION.SDK_INT;
                // The AndroidKeyStore path is refused below API 18, matching init and persist.
                if(os_ver < 18/*Build.VERSION_CODES.JELLY_BEAN_MR2*/) {
                    log_msg.append(" not support in api");
                    log_msg.append(os_ver);
                    throw new java.lang.UnsupportedOperationException(log_msg.toString());
                }
                // This provider holds the pairs that init generated under a non-null name.
                final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                if (ks == null) {
                    log_msg.append(" w/o ");
                    log_msg.append("AndroidKeyStore");
                    throw new IllegalStateException(log_msg.toString());
                }
                // AndroidKeyStore needs no stream or password, so load(null) just opens the system
                // store.
                ks.load(null);
                // getEntry returns null for an unknown name, which leads to " not found" and a
                // null result; an entry of another kind fails this cast.
                KeyStore.PrivateKeyEntry key_store = (KeyStore.PrivateKeyEntry)ks.getEntry(p_name, null);
                if (key_store != null) {
                    Certificate pkey = key_store.getCertificate();
                    if(pkey == null){
                        //#.no public key
                        log_msg.append(" w/o public-cert");
                        throw new IllegalStateException(log_msg.toString());
                    }
                    // The public half is taken from the entry's certificate, because a private key
                    // entry carries the private key and the certificate chain rather than a public
                    // key object.
                    final java.security.PublicKey pub_key = pkey.getPublicKey();

                    // The settings are fixed to RSA-2048 with OAEP over SHA-256, version 1,
                    // regardless of the stored key, and encryptData and decryptData derive their
                    // block sizes from this 2048.
                    String alg = "RSA";
                    String alt = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
                    int sz = 2048;
                    Integer ver = Integer.valueOf(1);
                    KeyPair pair = new KeyPair(pub_key, key_store.getPrivateKey());

                    //#. create the local key-manager for encrypt/decrypt with the existed key
                    result = new KeyManager();
                    result.context = context;
                    result.alias = p_name;
                    result.algorithm = alg;
                    result.transformation = alt;
                    result.keySize = sz;
                    result.version = ver;
                    result.keyPair = pair;

                } else {
                    // Only adds to the label; result stays null and open returns null.
                    log_msg.append(" not found");
                }
            }

            // Null here covers every not-found case above; each failure case has already thrown.
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Removes this instance's key from its store and returns true or throws; the key fields
     * themselves are left as they are, so the object can still encrypt and decrypt afterwards.
     */
    private boolean deleteKey() {
        try {
            final long start_time = SystemClock.elapsedRealtime();

            StringBuilder log_msg = new StringBuilder();
            final String key_desc = describe(null);
            log_msg.append("delete ");
            log_msg.append(key_desc);
            if(TextUtils.isEmpty(this.alias)){
                //#.no delete without key's alias
                log_msg.append(" no name");
                throw new java.security.InvalidParameterException(log_msg.toString());
            }

            // Same branch order as persist: secretKey first, then keyPair, else an instance with
            // no key.
            if (this.secretKey != null) {
                //#. remove from app-private KeyStore (BKS format) file
                final File file_key_store = getKeyFile(this.context);
                // A missing file means nothing to delete; the method notes " no fs" and still
                // returns true.
                if (file_key_store.exists()) {
                    Throwable error = null;
                    java.io.FileInputStream fis = new java.io.FileInputStream(file_key_store);
                    KeyStore ks = null;
                    try{
                        ks = KeyStore.getInstance("BKS");
                        if (ks != null) {
                            ks.load(fis, null);
                            // The entry is removed from the in-memory copy only; the file changes
                            // when the store is written back below.
                            ks.deleteEntry(this.alias);
                        }
                    }catch(Throwable e){
                        error = e;
                    }
                    if(fis != null){
                        try{
                            fis.close();
                        } catch(Throwable eio){
                        }
                    }
                    if(error != null){
                    	throw error;
                    }
                    if (ks != null) {
                        // The file is truncated and rewritten with the remaining entries, with the
                        // same password-less store as persist.
                        java.io.FileOutputStream fos = new java.io.FileOutputStream(file_key_store);
                        try{
                            ks.store(fos, null);
                        } catch(Throwable e){
                            error = e;
                        }
                        if(fos != null){
                            try{
                                fos.close();
                            } catch(Throwable eio){
                            }
                        }
                    } else {
                        //#.not support the key store
                        log_msg.append(" not support ");
                        log_msg.append("BKS");
                        error = new java.lang.UnsupportedOperationException(log_msg.toString());
                    }
                    if(error != null){
                    	throw error;
                    }
                } else {
                    //#.not found key store file
                    log_msg.append(" no fs");
                }

            } else if (this.keyPair != null) {
                //#. remove from system-keystore
                final int os_ver = Build.VERSION.SDK_INT;
                if(os_ver < 18/*Build.VERSION_CODES.JELLY_BEAN_MR2*/) {
                    log_msg.append(" not support in api");
                    log_msg.append(os_ver);
                    throw new java.lang.UnsupportedOperationException(log_msg.toString());
                }
                // The pair lives in the system store, so deletion goes there instead of the BKS
                // file.
                final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                if (ks == null) {
                    log_msg.append(" w/o ");
                    log_msg.append("AndroidKeyStore");
                    throw new IllegalStateException(log_msg.toString());
                }
                // deleteEntry works on this.alias, the name the pair was generated or loaded
                // under.
                ks.load(null);
                ks.deleteEntry(this.alias);

            } else {
                // Reached only for an instance with no key, which init and loadKey never produce.
                throw new IllegalStateException(log_msg.toString());
            }

            if(isDebugLog()){
                log_msg.append(": ");
                log_msg.append(true);
                log_msg.append(" in ");
                final long cost_time = SystemClock.elapsedRealtime() - start_time;
                log_msg.append(cost_time);
                log_msg.append("ms");
                Log.d(TAG, log_msg.toString());
            }
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns 536 bits for asymmetric keys and 8 for symmetric ones; init uses the asymmetric
     * value as its lower bound, and the RSA error messages print these values.
     */
    private static final int minKeySize(boolean p_is_asymm) {
        int min_sz = p_is_asymm? 536 : 8;
        return min_sz;
    }

    /**
     * Returns null for null input. Symmetric output is the 16-byte IV followed by the ciphertext;
     * asymmetric output is one RSA block per input chunk, concatenated.
     */
    private byte[] encryptData(byte[] p_src) {
        try {
            final long start_time = SystemClock.elapsedRealtime();

            byte[] result = null;
            int run_cnt = 0;
            StringBuilder log_msg = new StringBuilder();
            final String key_desc = describe(null);
            log_msg.append("encrypt ");
            log_msg.append(key_desc);

            // Branch order: null input first, then secretKey, then keyPair, else an instance with
            // no key.
            if (p_src == null) {
                // Nulling log_msg skips the timing log for a null input.
                log_msg = null;
                result = null;
            } else if (this.secretKey != null) {
                // A fresh random IV for each call makes two encryptions of the same data differ;
                // the IV travels in front of the ciphertext so decryptData can read it back.
                final byte[] iv_data = new byte[16];
                final java.security.SecureRandom rand = new java.security.SecureRandom();
                rand.nextBytes(iv_data);
                byte[] dst = iv_data;

                final IvParameterSpec ivs = new IvParameterSpec(iv_data);
                // The SecretKeySpec is rebuilt from the raw key bytes under this.algorithm, so
                // algorithm must fit the cipher named by transformation.
                final SecretKeySpec skc = new SecretKeySpec(this.secretKey.getEncoded(), this.algorithm);
                final Cipher cipher = Cipher.getInstance(this.transformation);
                cipher.init(Cipher.ENCRYPT_MODE, skc, ivs);
                byte[] enc_data = cipher.doFinal(p_src);
                // Example: 20 input bytes pad to 32 under AES/CBC/PKCS5Padding, so the result is
                // 16 + 32 = 48 bytes; an empty input still yields 16 + 16 = 32 bytes.
                result = dst = new byte[iv_data.length + enc_data.length];
                System.arraycopy(iv_data, 0, dst, 0, iv_data.length);
                System.arraycopy(enc_data, 0, dst, iv_data.length, enc_data.length);
                run_cnt = 1;
            } else if (this.keyPair != null) {
                // Each plaintext chunk must fit a single OAEP block over SHA-256, which is
                // keySize/8 bytes less 66 bytes of overhead; for 2048 bits that gives 256 - 66 =
                // 190 bytes.
                final int blk_sz = (this.keySize/8) - 2 - 64;/* 2*32= 64 for OAEP pad*/;
                if (blk_sz <= 0) {
                    log_msg.append(" key len < ");
                    log_msg.append(minKeySize(true));
                    throw new IllegalStateException(log_msg.toString());
                }

                Throwable error = null;
                java.io.ByteArrayOutputStream enc_data = new java.io.ByteArrayOutputStream();
                int data_off = 0;
                int rlen = p_src.length;
                // a failed block stops the loop and is thrown once the buffer is closed
                while((rlen > 0) && (error == null)){
                    // Example with 2048 bits: 400 input bytes become chunks of 190, 190 and 20,
                    // each encrypted into its own 256-byte block, giving 768 bytes in 3 runs. An
                    // empty input skips the loop and returns an empty array.
                    int slen = Math.min(rlen, blk_sz);
                    try {
                        // A new Cipher is created and initialised with the public key for every
                        // chunk, since each doFinal is a separate RSA operation.
                        final Cipher cipher = Cipher.getInstance(this.transformation);
                        cipher.init(Cipher.ENCRYPT_MODE, this.keyPair.getPublic());
                        byte[] enc = cipher.doFinal(p_src, data_off, slen);
                        run_cnt ++;
                        enc_data.write(enc, 0, enc.length);
                    } catch(Throwable e) {
                        error = e;
                        if (isDebug()) {
                            android.util.Log.w(TAG, log_msg.toString(), error);
                        }
                    }
                    data_off += slen;
                    rlen -= slen;
                }
                // The buffer is read and closed in every case; a chunk error is then thrown before
                // any buffer error, so partial output is never returned.
                Throwable out_error = null;
                try{
                    result = enc_data.toByteArray();
                } catch(Throwable e) {
                    result = null;
                    out_error = e;
                }
                try{
                    enc_data.close();
                } catch(Throwable eio){
                }
                if(error != null){
                    throw error;
                }
                if(out_error != null){
                    throw out_error;
                }
            } else {
                throw new IllegalStateException(log_msg.toString());
            }

            // The log reports input and output lengths and the number of RSA runs when there was
            // more than one.
            if(isDebugLog() && log_msg != null){
                log_msg.append(" from ");
                if(p_src != null){
                    log_msg.append(p_src.length);
                } else {
                    log_msg.append('-');
                }
                log_msg.append(" to ");
                if(result != null){
                    log_msg.append(result.length);
                } else {
                    log_msg.append('-');
                }
                log_msg.append(" in ");
                if(run_cnt > 1){
                    log_msg.append(run_cnt);
                    log_msg.append(" run ");
                }
                final long cost_time = SystemClock.elapsedRealtime() - start_time;
                log_msg.append(cost_time);
                log_msg.append("ms");
                android.util.Log.d(TAG, log_msg.toString());
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reverses encryptData. Null and empty input both give null; symmetric input must start with
     * the 16-byte IV, and asymmetric input is cut into keySize/8-byte blocks.
     */
    private byte[] decryptData(byte[] p_src) {
        try {
            final long start_time = SystemClock.elapsedRealtime();

            byte[] result = null;
            int run_cnt = 0;
            StringBuilder log_msg = new StringBuilder();
            final String key_desc = describe(null);
            log_msg.append("decrypt ");
            log_msg.append(key_desc);

            // Empty input returns null here, while encryptData turns empty input into a non-empty
            // result, so the two are not symmetric for zero-length data.
            if (p_src == null) {
                result = null;
            } else if (p_src.length <= 0) {
                result = null;
            } else if (this.secretKey != null) {
                byte[] iv_data = new byte[16];
                // Anything shorter than the IV is rejected. Example: 48 input bytes give an IV
                // from bytes 0 to 15 and dlen = 32 bytes of ciphertext starting at offset 16.
                int dlen = p_src.length - iv_data.length;
                if(dlen < 0){
                    throw new IllegalArgumentException("decrypt data length < " + iv_data.length);
                }

                byte[] dst = iv_data;
                // The IV is read in place from the first 16 input bytes; iv_data only supplies the
                // length.
                final IvParameterSpec ivs = new IvParameterSpec(p_src, 0, iv_data.length);
                final SecretKeySpec skc = new SecretKeySpec(this.secretKey.getEncoded(), this.algorithm);
                final Cipher cipher = Cipher.getInstance(this.transformation);
                cipher.init(Cipher.DECRYPT_MODE, skc, ivs);
                result = dst = cipher.doFinal(p_src, iv_data.length, dlen);
                run_cnt = 1;
            } else if (this.keyPair != null) {
                // Every block must be exactly keySize/8 bytes, matching what encryptData writes:
                // with 2048 bits, 768 input bytes split into three 256-byte blocks, each
                // decrypting back to one chunk. A keySize that differs from the real modulus would
                // cut blocks at the wrong offsets.
                final int blk_sz = (this.keySize/8);
                // Only a keySize below 8 bits makes this zero or negative, and the message then
                // reports 8 from minKeySize(false).
                if (blk_sz <= 0) {
                    log_msg.append(" key len < ");
                    log_msg.append(minKeySize(false));
                    throw new IllegalStateException(log_msg.toString());
                }

                Throwable error = null;
                java.io.ByteArrayOutputStream enc_data = new java.io.ByteArrayOutputStream();
                int data_off = 0;
                int rlen = p_src.length;
                // a failed block stops the loop and is thrown once the buffer is closed
                while((rlen > 0) && (error == null)){
                    // A trailing block shorter than keySize/8 is still passed to the cipher, which
                    // then fails and stops the loop.
                    int slen = Math.min(rlen, blk_sz);
                    try {
                        final Cipher cipher = Cipher.getInstance(this.transformation);
                        // Each block is decrypted with the private key in a fresh Cipher,
                        // mirroring the public-key loop in encryptData.
                        cipher.init(Cipher.DECRYPT_MODE, this.keyPair.getPrivate());
                        byte[] enc = cipher.doFinal(p_src, data_off, slen);
                        run_cnt ++;
                        enc_data.write(enc, 0, enc.length);
                    } catch(Throwable e) {
                        error = e;
                        if (isDebug()) {
                            android.util.Log.w(TAG, log_msg.toString(), error);
                        }
                    }
                    data_off += slen;
                    rlen -= slen;
                }
                // Same handling as encryptData: the buffer is always read and closed, then a block
                // error is thrown ahead of any buffer error.
                Throwable out_error = null;
                try{
                    result = enc_data.toByteArray();
                } catch(Throwable e) {
                    result = null;
                    out_error = e;
                }
                try{
                    enc_data.close();
                } catch(Throwable eio){
                }
                if(error != null){
                    throw error;
                }
                if(out_error != null){
                    throw out_error;
                }
            } else {
                throw new IllegalStateException(log_msg.toString());
            }

            if(isDebugLog() && log_msg != null){
                log_msg.append(" from ");
                if(p_src != null){
                    log_msg.append(p_src.length);
                } else {
                    log_msg.append('-');
                }
                log_msg.append(" to ");
                if(result != null){
                    log_msg.append(result.length);
                } else {
                    log_msg.append('-');
                }
                log_msg.append(" in ");
                if(run_cnt > 1){
                    log_msg.append(run_cnt);
                    log_msg.append(" run ");
                }
                final long cost_time = SystemClock.elapsedRealtime() - start_time;
                log_msg.append(cost_time);
                log_msg.append("ms");
                android.util.Log.d(TAG, log_msg.toString());
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Does nothing unless p_is_force is true and context is non-null; the file is made writable
     * before deletion, and the result of delete() is not used.
     */
    private static Throwable deleteKeyFile(Context context, boolean p_is_force) {
        if(p_is_force && (context != null)){
            final File file_key_store = getKeyFile(context);
            if (file_key_store.exists()) {
                file_key_store.setWritable(true);
                file_key_store.delete();
            }
        }
        // Returns null in every path.
        return null;
    }
    /**
     * Used only by the BKS-file paths, to find the app's files directory.
     */
    private Context context;
    /**
     * Name of the BKS entry or the AndroidKeyStore entry; persist, deleteKey and loadKey refuse a
     * null or empty value.
     */
    private String alias;
    /**
     * Algorithm name such as AES or RSA, used for the generators and for the SecretKeySpec in the
     * symmetric cipher paths.
     */
    private String algorithm;
    /**
     * Full cipher string passed to Cipher.getInstance in encryptData and decryptData; null for a
     * loaded key whose algorithm was not recognised.
     */
    private String transformation;
    /**
     * Key length in bits; the RSA block sizes in encryptData and decryptData are derived from it,
     * so it must match the actual key.
     */
    private int keySize;
    /**
     * 1 when the built-in AES or RSA settings are in use, null when the settings are unknown;
     * describe leaves out algorithm details only when it is set.
     */
    private Integer version;
    /**
     * Set for symmetric mode only; every worker checks it before keyPair.
     */
    private SecretKey secretKey;
    /**
     * Set for asymmetric mode only; the public half encrypts and the private half decrypts.
     */
    private KeyPair keyPair;

    /**
     * Log tag used by the timing and warning logs.
     */
    private static final String TAG = "EncKey";

    /**
     * Gates the timing logs and the extra detail in describe; it returns the constant false.
     */
    public static final boolean isDebugLog() {
        return false;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable leaves unchanged
        // whatever its type; T is inferred as RuntimeException at the call sites, and the method
        // never returns normally.
        throw (T) thrown;
    }

}
