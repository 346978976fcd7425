/*
 * Reads integer values from Android's System, Secure and Global settings. getInt treats its
 * argument as the name of a static constant field: resolveSetting looks that field up on
 * Settings.Global, then Secure, then System, and uses the field's value as the setting key.
 * getIntOrDefault and getIntForType instead pass the key and scope code straight to
 * createAccessor. Both paths yield a SettingAccessor that readSetting turns into
 * Settings.System.getInt or Settings.Secure.getInt, or, for Global, into a reflective call to a
 * static Settings.Global getter whose parameter count matches whether a default is passed.
 */
package com.htc.apputil2;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build.VERSION;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class SystemSettingsReader {
    private Context context;

    // Parallel arrays: namespace class suffix and its type code (3 = Global, 2 = Secure, 1 = System).
    private static final String[] SETTING_NAMESPACES = {"Global", "Secure", "System"};
    private static final int[] SETTING_TYPE_CODES = {3, 2, 1};

    public SystemSettingsReader(Context context) {
        if (context != null) {
            this.context = context;
            return;
        }
        throw new UnsupportedOperationException("No context");
    }

    public static final boolean isDebugEnabled() {
        return false;
    }

    /**
     * Joins an action prefix and a type word. For example, (Integer.TYPE, true) gives getInt and
     * (Long.TYPE, false) gives putLong; null or any other type, such as Boolean.TYPE, falls back
     * to String, giving getString or putString.
     */
    private String buildMethodName(Class returnType, boolean readAction) {
        String actionPrefix = readAction ? "get" : "put";
        String typeName = "String";
        if (returnType != null) {
            if (returnType == Integer.TYPE) {
                typeName = "Int";
            } else if (returnType == Long.TYPE) {
                typeName = "Long";
            } else if (returnType == Float.TYPE) {
                typeName = "Float";
            }
        }
        return actionPrefix.concat(typeName);
    }

    /**
     * Reads the static String field fieldName from the named class as the setting key. When
     * methodName is given, it also looks up the public method taking (ContentResolver, String),
     * plus the value type for a write. Any failure, such as a missing class, field or method, is
     * swallowed and yields null, so the caller moves on to the next namespace. An empty or null
     * fieldName also gives null.
     */
    private SettingAccessor findSettingAccessor(String namespace, String fieldName, String methodName, Class returnType, boolean readAction) {
        SettingAccessor result = null;
        if (fieldName != null && fieldName.length() > 0) {
            try {
                Class namespaceClass = Class.forName(namespace);
                Field namespaceField = namespaceClass.getDeclaredField(fieldName);
                if (namespaceField != null) {
                    namespaceField.setAccessible(true);
                    String settingName = (String) namespaceField.get(null);
                    if (settingName != null) {
                        SettingAccessor accessor = new SettingAccessor();
                        accessor.settingName = settingName;
                        if (methodName != null) {
                            if (readAction) {
                                accessor.accessor = namespaceClass.getMethod(methodName, ContentResolver.class, String.class);
                            } else {
                                accessor.accessor = namespaceClass.getMethod(methodName, ContentResolver.class, String.class, returnType);
                            }
                        }
                        return accessor;
                    }
                }
            } catch (Throwable error) {
                if (isDebugEnabled()) {
                    Log.d("SysSets", "Fail to get " + fieldName + " from class " + namespace + " for " + methodName, error);
                }
            }
        }
        return result;
    }

    /**
     * Tries the namespaces in array order until one yields an accessor. Only the Global candidate
     * receives a method name, so Secure and System accessors carry no Method and are later read
     * through the direct Settings calls. For example, on API 16 only Secure then System are tried.
     */
    private SettingAccessor resolveSetting(String fieldName, Class returnType, boolean readAction) throws SettingNotFoundException {
        String methodName = buildMethodName(returnType, readAction);
        int apiLevel = VERSION.SDK_INT;
        // Settings.Global only exists from API 17 on
        int i = apiLevel < 17 ? 1 : 0;
        SettingAccessor accessor = null;
        while (accessor == null && i < SETTING_NAMESPACES.length) {
            String namespaceSuffix = SETTING_NAMESPACES[i];
            StringBuilder debugMessage = null;
            if (isDebugEnabled()) {
                debugMessage = new StringBuilder();
                debugMessage.append("[v").append(apiLevel).append("] Settings.").append(namespaceSuffix).append('.').append(fieldName).append(' ');
            }
            String fullyQualifiedName = "android.provider.Settings$".concat(namespaceSuffix);
            int candidateType = SETTING_TYPE_CODES[i];
            accessor = findSettingAccessor(fullyQualifiedName, fieldName, candidateType == 3 ? methodName : null, returnType, readAction);
            if (accessor != null) {
                accessor.settingType = candidateType;
                if (debugMessage != null) {
                    debugMessage.append("= ").append(accessor.settingName);
                }
            } else if (debugMessage != null) {
                debugMessage.append("not found");
            }
            if (debugMessage != null) {
                Log.d("SysSets", debugMessage.toString());
            }
            i++;
        }
        if (accessor != null) {
            return accessor;
        }
        // Thrown when every tried namespace lacks the field or, for Global, lacks the getter.
        throw new SettingNotFoundException("No predefined field: " + fieldName);
    }

    /**
     * Builds an accessor from a raw key with no field lookup. Scopes 1 and 2 need no Method. Scope
     * 3 resolves Settings.Global's getter with a third returnType parameter when hasDefaultValue
     * is set, otherwise with two. Unknown scopes throw UnsupportedOperationException, and
     * reflection errors leave through sneakyThrow unchanged and undeclared.
     */
    private SettingAccessor createAccessor(int scopeType, String rawName, Class returnType, boolean hasDefaultValue, boolean readAction) {
        try {
            switch (scopeType) {
                case 2:
                case 1:
                    SettingAccessor accessor = new SettingAccessor();
                    accessor.settingType = scopeType;
                    accessor.settingName = rawName;
                    return accessor;
                case 3:
                    if (VERSION.SDK_INT < 17) {
                        throw new UnsupportedOperationException("api" + VERSION.SDK_INT + " for type: " + scopeType);
                    }
                    SettingAccessor globalAccessor = new SettingAccessor();
                    globalAccessor.settingType = scopeType;
                    globalAccessor.settingName = rawName;
                    Class globalClass = Class.forName("android.provider.Settings$Global");
                    String methodName = buildMethodName(returnType, readAction);
                    if (hasDefaultValue) {
                        globalAccessor.accessor = globalClass.getMethod(methodName, ContentResolver.class, String.class, returnType);
                    } else {
                        globalAccessor.accessor = globalClass.getMethod(methodName, ContentResolver.class, String.class);
                    }
                    return globalAccessor;
                default:
                    throw new UnsupportedOperationException("type: " + scopeType);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Dispatches on settingType. Types 1 and 2 call the platform getInt directly: without a
     * default it throws SettingNotFoundException for an absent key, and with one it returns the
     * default. A null accessor or an unknown type returns 0.
     */
    private int readSetting(SettingAccessor accessor, Integer defaultValue) throws SettingNotFoundException, IllegalAccessException {
        if (accessor == null) {
            return 0;
        }
        ContentResolver resolver = this.context.getContentResolver();
        switch (accessor.settingType) {
            case 1:
                if (defaultValue != null) {
                    return Settings.System.getInt(resolver, accessor.settingName, defaultValue.intValue());
                }
                return Settings.System.getInt(resolver, accessor.settingName);
            case 2:
                if (defaultValue != null) {
                    return Settings.Secure.getInt(resolver, accessor.settingName, defaultValue.intValue());
                }
                return Settings.Secure.getInt(resolver, accessor.settingName);
            case 3:
                Integer reflectedValue = null;
                if (accessor.accessor != null) {
                    try {
                        if (defaultValue != null) {
                            // Reflection unboxes the Integer default to the int parameter. The
                            // argument count matches the resolved Method because each public entry
                            // passes a default exactly when it asked for the three-parameter form.
                            reflectedValue = (Integer) accessor.accessor.invoke(null, new Object[]{resolver, accessor.settingName, defaultValue});
                        } else {
                            reflectedValue = (Integer) accessor.accessor.invoke(null, new Object[]{resolver, accessor.settingName});
                        }
                    } catch (InvocationTargetException invocationException) {
                        rethrowInvocationError(invocationException);
                    }
                }
                // A null result, such as when no Method is set, ends in throwNotFound, whose
                // message is key.type: key k with type 3 gives "k.3". The return after it is never
                // reached.
                if (reflectedValue != null) {
                    return reflectedValue.intValue();
                }
                throwNotFound(accessor);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Throws the exception the reflected method itself raised, so callers see, for example,
     * SettingNotFoundException rather than the reflection wrapper. The wrapper is thrown only when
     * it carries no target; a null argument does nothing.
     */
    private void rethrowInvocationError(InvocationTargetException invocationException) {
        try {
            if (invocationException != null) {
                Throwable cause = invocationException.getTargetException();
                if (isDebugEnabled()) {
                    cause = null;
                }
                if (cause != null) {
                    throw cause;
                }
                throw invocationException;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void throwNotFound(SettingAccessor settingAccessor) {
        throw new RuntimeException(settingAccessor.settingName + "." + settingAccessor.settingType);
    }

    /**
     * Resolves the key through the constant field named varName and passes no default, so an unset
     * key throws.
     */
    public int getInt(String varName) throws SettingNotFoundException, IllegalAccessException {
        return readSetting(resolveSetting(varName, Integer.TYPE, true), null);
    }

    /**
     * Reads key rawName in scope scopeType (1 System, 2 Secure, 3 Global), returning defaultValue
     * when the key is unset.
     */
    public int getIntOrDefault(int scopeType, String rawName, int defaultValue) throws SettingNotFoundException, IllegalAccessException {
        return readSetting(createAccessor(scopeType, rawName, Integer.TYPE, true, true), Integer.valueOf(defaultValue));
    }

    public int getIntForType(int scopeType, String rawName) throws SettingNotFoundException, IllegalAccessException {
        return readSetting(createAccessor(scopeType, rawName, Integer.TYPE, false, true), null);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
