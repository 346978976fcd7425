/*
 * Reads and writes Android settings by a numeric table type: 1 for Settings.System, 2 for
 * Settings.Secure, and 3 for Settings.Global, which is reached by reflection. Each public method
 * first calls createHandle to build a SettingHandle holding the type and key, plus a looked-up
 * Settings.Global method for type 3. It then passes the handle to readInt, readString, writeInt or
 * writeString, each of which branches on the type. Booleans are stored as the strings "1" and "0".
 * Checked exceptions from the reflection or from the invoked method are rethrown through
 * rethrowUnchecked, so callers can receive them even where they are not declared.
 */
package com.htc.apputil;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsAccessor {
    private static final String[] settingsTypeNames = {"Global", "Secure", "System"};
    private static final int[] typePriorities = {3, 2, 1};

    /**
     * Requires a non-null context, because every read and write asks it for the ContentResolver.
     */
    public SettingsAccessor(Context context) {
        if (context != null) {
            this.context = context;
            return;
        }
        throw new UnsupportedOperationException("No context");
    }

    /**
     * Uses the three-argument getInt, so a missing key yields def instead of throwing; for type 3
     * the boxed default is passed to the reflected Settings.Global.getInt(ContentResolver, String,
     * int).
     */
    public int getIntWithDefault(int which, String key, int def) throws Settings.SettingNotFoundException, IllegalAccessException {
        boolean firstArgIsResolver = true;
        boolean forGet = true;
        SettingHandle handle = createHandle(which, key, Integer.TYPE, firstArgIsResolver, forGet);
        return readInt(handle, Integer.valueOf(def));
    }

    /**
     * Uses the two-argument getInt, so a missing key throws Settings.SettingNotFoundException; for
     * type 3 that exception comes out of the reflected call and rethrowTarget throws it unwrapped.
     */
    public int getIntOrThrow(int which, String key) throws Settings.SettingNotFoundException, IllegalAccessException {
        boolean firstArgIsResolver = false;
        return readInt(createHandle(which, key, Integer.TYPE, firstArgIsResolver, true), null);
    }

    /**
     * Returns null when the key is absent; for type 3 the reflected two-argument getString is
     * used.
     */
    public String getString(int which, String key) throws IllegalAccessException {
        boolean firstArgIsResolver = false;
        return readString(createHandle(which, key, String.class, firstArgIsResolver, true));
    }

    /**
     * Reads the value as a string, so a stored value that is not numeric cannot fail to parse:
     * null gives false, "0" gives false, and anything else, such as "1" or "abc", gives true.
     */
    public boolean getBoolean(int which, String key) throws IllegalAccessException {
        boolean firstArgIsResolver = false;
        String s = readString(createHandle(which, key, String.class, firstArgIsResolver, true));
        boolean result = false;
        if (s != null) {
            // XOR with true negates the comparison, so the result is true exactly when the string
            // is not "0".
            result = TextUtils.equals("0", s);
            result = result ^ true;
        }
        return result;
    }

    /**
     * For type 3 this looks up the three-argument putInt, and it returns the boolean success flag
     * reported by the settings call.
     */
    public boolean putIntSetting(int which, String key, int value) throws IllegalAccessException {
        boolean firstArgIsResolver = true;
        return writeInt(createHandle(which, key, Integer.TYPE, firstArgIsResolver, false), value);
    }

    /**
     * Stores true as "1" and false as "0" through putString, which matches the values getBoolean
     * reads back.
     */
    public boolean putBooleanSetting(int which, String key, boolean value) throws IllegalAccessException {
        return writeString(createHandle(which, key, String.class, true, false), value ? "1" : "0");
    }

    /**
     * Always false here; rethrowTarget checks it to choose between throwing the wrapped cause and
     * throwing the InvocationTargetException itself.
     */
    public static final boolean isVerbose() {
        return false;
    }

    /**
     * Builds the Settings method name from a get or put prefix and a type suffix. For example,
     * Integer.TYPE with forGet false gives "putInt", while String.class or null gives "getString"
     * or "putString".
     */
    private String buildMethodName(Class valueClass, boolean forGet) {
        String typeName = "String";
        if (valueClass != null) {
            if (valueClass == Integer.TYPE) {
                typeName = "Int";
            } else if (valueClass == Long.TYPE) {
                typeName = "Long";
            } else if (valueClass == Float.TYPE) {
                typeName = "Float";
            }
        }
        String methodName = forGet ? "get" : "put";
        return methodName.concat(typeName);
    }

    // Types 1 and 2 use Settings.System / Settings.Secure directly; type 3 resolves Settings.Global by reflection.
    private SettingHandle createHandle(int which, String key, Class valueClass, boolean firstArgIsResolver, boolean forGet) {
        try {
            SettingHandle settingHandle;
            // Types 1 and 2 skip the reflection and fall through to the plain handle built below,
            // which leaves method null.
            if (which != 1 && which != 2) {
                Class<?> cls;
                Method method;
                String str;
                if (which == 3) {
                    settingHandle = new SettingHandle(this);
                    settingHandle.type = which;
                    settingHandle.name = key;
                    // Settings.Global exists only from API level 17, so older devices get an
                    // UnsupportedOperationException such as "api16 for type: 3".
                    if (Build.VERSION.SDK_INT >= 17) {
                        cls = Class.forName("android.provider.Settings$Global");
                        str = buildMethodName(valueClass, forGet);
                        // True selects the three-parameter form (ContentResolver, String,
                        // valueClass), which is used by getInt with a default and by every put.
                        // False selects the two-parameter form (ContentResolver, String), which is
                        // used by the plain gets.
                        if (firstArgIsResolver) {
                            Class[] clsArr = new Class[3];
                            clsArr[0] = ContentResolver.class;
                            clsArr[1] = String.class;
                            clsArr[2] = valueClass;
                            method = cls.getMethod(str, clsArr);
                        } else {
                            Class[] clsArr2 = new Class[2];
                            clsArr2[0] = ContentResolver.class;
                            clsArr2[1] = String.class;
                            method = cls.getMethod(str, clsArr2);
                        }
                        settingHandle.method = method;
                        return settingHandle;
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("api");
                        stringBuilder.append(Build.VERSION.SDK_INT);
                        stringBuilder.append(" for type: ");
                        stringBuilder.append(which);
                        throw new UnsupportedOperationException(stringBuilder.toString());
                    }
                } else {
                    // Any type other than 1, 2 or 3 fails; for example, 0 gives the message "type:
                    // 0".
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("type: ");
                    stringBuilder2.append(which);
                    throw new UnsupportedOperationException(stringBuilder2.toString());
                }
            }
            settingHandle = new SettingHandle(this);
            settingHandle.type = which;
            settingHandle.name = key;
            return settingHandle;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * A null defVal selects the throwing two-argument getInt and a non-null one selects the
     * defaulting three-argument form, matching the signature createHandle looked up for type 3.
     */
    private int readInt(SettingHandle handle, Integer defVal) throws Settings.SettingNotFoundException, IllegalAccessException {
        if (handle != null) {
            ContentResolver resolver = this.context.getContentResolver();
            int i = handle.type;
            int retVal;
            if (i != 1) {
                if (i != 2) {
                    Integer num = null;
                    if (i == 3) {
                        if (handle.method != null) {
                            try {
                                if (defVal != null) {
                                    // Method.invoke unboxes the Integer default into the int
                                    // parameter, and because the method is static the receiver is
                                    // null.
                                    num = (Integer) handle.method.invoke(null, new Object[]{resolver, handle.name, defVal});
                                } else {
                                    num = (Integer) handle.method.invoke(null, new Object[]{resolver, handle.name});
                                }
                            } catch (InvocationTargetException e) {
                                rethrowTarget(e);
                            }
                        }
                        // If no value was obtained, throwNotSupported throws a RuntimeException
                        // whose message is the key and the type, such as "key.3".
                        if (num != null) {
                            retVal = num;
                            return retVal;
                        }
                        throwNotSupported(handle);
                    }
                    return 0;
                } else if (defVal != null) {
                    retVal = Settings.Secure.getInt(resolver, handle.name, defVal);
                } else {
                    retVal = Settings.Secure.getInt(resolver, handle.name);
                }
            } else if (defVal != null) {
                retVal = Settings.System.getInt(resolver, handle.name, defVal);
            } else {
                retVal = Settings.System.getInt(resolver, handle.name);
            }
            return retVal;
        } else {
            return 0;
        }
    }

    /**
     * Returns the raw stored string, or null when it is absent; type 3 invokes the two-argument
     * Settings.Global.getString that createHandle looked up.
     */
    private String readString(SettingHandle handle) throws IllegalAccessException {
        if (handle != null) {
            ContentResolver resolver = this.context.getContentResolver();
            int i = handle.type;
            String str;
            if (i != 1) {
                str = null;
                if (i != 2) {
                    if (i == 3) {
                        if (handle.method != null) {
                            try {
                                str = (String) handle.method.invoke(null, new Object[]{resolver, handle.name});
                            } catch (InvocationTargetException e) {
                                rethrowTarget(e);
                            }
                            // Unlike readInt, a null result from the reflected call is returned as
                            // is, because a null string means the key is absent.
                            return str;
                        }
                        throwNotSupported(handle);
                    }
                    return null;
                }
                return Settings.Secure.getString(resolver, handle.name);
            }
            str = Settings.System.getString(resolver, handle.name);
            return str;
        } else {
            return null;
        }
    }

    /**
     * Returns the success flag from the settings call. For type 3 the reflected putInt result is
     * cast to Boolean, and a missing method ends in throwNotSupported rather than in a false
     * return.
     */
    private boolean writeInt(SettingHandle handle, int value) throws IllegalAccessException {
        if (handle != null) {
            boolean success = false;
            ContentResolver resolver = this.context.getContentResolver();
            int i = handle.type;
            if (i != 1) {
                if (i != 2) {
                    Boolean valueOf = null;
                    if (i == 3) {
                        if (handle.method != null) {
                            try {
                                valueOf = (Boolean) handle.method.invoke(null, new Object[]{resolver, handle.name, Integer.valueOf(value)});
                            } catch (InvocationTargetException e) {
                                rethrowTarget(e);
                            }
                        }
                        if (valueOf != null) {
                            success = valueOf.booleanValue();
                        } else {
                            throwNotSupported(handle);
                        }
                    }
                } else {
                    success = Settings.Secure.putInt(resolver, handle.name, value);
                }
            } else {
                success = Settings.System.putInt(resolver, handle.name, value);
            }
            return success;
        }
        return false;
    }

    /**
     * Mirrors writeInt but passes a string to putString; in this class putBooleanSetting supplies
     * the value "1" or "0".
     */
    private boolean writeString(SettingHandle handle, String str) throws IllegalAccessException {
        if (handle != null) {
            boolean success = false;
            ContentResolver resolver = this.context.getContentResolver();
            int i = handle.type;
            if (i != 1) {
                if (i != 2) {
                    Boolean valueOf = null;
                    if (i == 3) {
                        if (handle.method != null) {
                            try {
                                valueOf = (Boolean) handle.method.invoke(null, new Object[]{resolver, handle.name, str});
                            } catch (InvocationTargetException e) {
                                rethrowTarget(e);
                            }
                        }
                        if (valueOf != null) {
                            success = valueOf.booleanValue();
                        } else {
                            throwNotSupported(handle);
                        }
                    }
                } else {
                    success = Settings.Secure.putString(resolver, handle.name, str);
                }
            } else {
                success = Settings.System.putString(resolver, handle.name, str);
            }
            return success;
        }
        return false;
    }

    /**
     * Unwraps an InvocationTargetException so that callers see the exception thrown inside the
     * reflected settings method, such as SettingNotFoundException, rather than the reflection
     * wrapper.
     */
    private void rethrowTarget(InvocationTargetException t) {
        try {
            if (t != null) {
                Throwable e = t.getTargetException();
                // When isVerbose is true the cause is discarded and the wrapper is thrown; with
                // the current false value the cause is thrown.
                if (isVerbose()) {
                    e = null;
                }
                // If the wrapper carries no cause, the wrapper itself is thrown instead.
                if (e != null) {
                    throw e;
                }
                throw t;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Always throws, with a message made of the key, a dot and the type; for example, key
     * screen_brightness with type 3 gives "screen_brightness.3".
     */
    private void throwNotSupported(SettingHandle handle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(handle.name);
        stringBuilder.append(".");
        stringBuilder.append(handle.type);
        throw new RuntimeException(stringBuilder.toString());
    }

    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked Throwable escapes unwrapped. The method
        // never returns: its RuntimeException return type only lets callers write throw
        // rethrowUnchecked(...) so that the compiler accepts the statement.
        throw (T) thrown;
    }

    /**
     * Set once by the constructor and non-null from then on; each read and write asks it for a
     * ContentResolver.
     */
    private Context context;
}
