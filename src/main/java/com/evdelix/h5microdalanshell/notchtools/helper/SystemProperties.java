/*
 * Reads Android system properties by reflecting on android.os.SystemProperties.get(String). A
 * lazily created singleton resolves the class and method once, in its constructor, and stores the
 * Method in a static field. get then invokes that method statically. Lookup failures are logged,
 * and get swallows invocation errors, so callers receive either a trimmed value or an empty
 * string.
 */
package com.evdelix.h5microdalanshell.notchtools.helper;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProperties {
    private static SystemProperties sSystemProperties;
    private static Method getStringProperty;
    private static final String TAG = SystemProperties.class.getSimpleName();

    /**
     * Creates the instance on the first call, so the reflective lookup in the constructor runs
     * once.
     */
    public static SystemProperties getInstance() {
        if (sSystemProperties == null) {
            synchronized(SystemProperties.class) {
                if (sSystemProperties == null) {
                    sSystemProperties = new SystemProperties();
                }
            }
        }

        return sSystemProperties;
    }

    private SystemProperties() {
        Class propertiesClass = this.getClass("android.os.SystemProperties");
        getStringProperty = this.getMethod(propertiesClass);
    }

    private Class getClass(String name) {
        Class clazz = null;

        try {
            clazz = Class.forName(name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());

            try {
                // Second attempt through the system class loader when Class.forName cannot find
                // the class.
                clazz = ClassLoader.getSystemClassLoader().loadClass(name);
            } catch (ClassNotFoundException e2) {
                Log.e(TAG, e2.getMessage());
            }
        }

        return clazz;
    }

    private Method getMethod(Class clazz) {
        Method method;
        if (clazz != null) {
            try {
                // Null when the method is absent, and get then returns empty strings.
                method = clazz.getMethod("get", String.class);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                method = null;
            }
        } else {
            method = null;
        }

        return method;
    }

    public final String get(String key) {
        String result = "";
        // A null key returns empty without touching reflection.
        if (key == null) {
            result = "";
        } else {
            try {
                // The receiver is null because the reflected get is static; a null value or an
                // unresolved method gives an empty result.
                String value = (String)(getStringProperty != null ? getStringProperty.invoke(null, key) : null);
                result = value != null ? value.trim() : "";
            } catch (Exception e) {
                // property lookup failed; keep the empty result
            }
        }

        return result;
    }
}
