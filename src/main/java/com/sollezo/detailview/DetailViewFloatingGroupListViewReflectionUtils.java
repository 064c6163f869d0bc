/*
 * Looks up fields and methods by name on the given class, including private ones, and forces
 * access before using them. Failures are logged as warnings rather than thrown, so a null result
 * may mean either a real null or a failed lookup.
 */
package com.sollezo.detailview;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DetailViewFloatingGroupListViewReflectionUtils {
    private static final String TAG = DetailViewFloatingGroupListViewReflectionUtils.class.getName();

    /**
     * getDeclaredField sees only fields declared on clazz itself, not inherited ones; targetObject
     * may be null for a static field.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName, Object targetObject) {
        Object result = null;
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(targetObject);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    public static void setFieldValue(Class<?> clazz, String fieldName, Object targeObject, Object value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(targeObject, value);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * parameterTypes must match the declared signature exactly; an exception thrown by the invoked
     * method is also caught, yielding null.
     */
    public static Object invokeMethod(Class<?> claz, String methodName, Class<?>[] parameterTypes, Object target, Object... args) {
        try {
            Method method = claz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        return null;
    }
}
