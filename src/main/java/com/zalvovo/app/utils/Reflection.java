package com.zalvovo.app.utils;

import android.content.Context;

import com.zalvovo.app.App;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Instantiates classes through their extensions: the setting "extension.&lt;class name&gt;" names a
 * subclass to be used instead of the class (see settings.properties).
 */
public class Reflection {

	private static final String TAG = Reflection.class.getSimpleName();
	private static final String EXTENSION_PREFIX = "extension.";

	/**
	 * @return the class named by the setting "extension.&lt;clazz name&gt;" when it exists and extends
	 *         clazz, else clazz itself; never null
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T> getExtendedClass(Context context, Class<T> clazz) {
		String name = App.getSetting(EXTENSION_PREFIX + clazz.getName());
		if (name != null && name.trim().length() > 0) {
			try {
				ClassLoader loader = context != null ? context.getClassLoader() : Reflection.class.getClassLoader();
				Class<?> extended = Class.forName(name.trim(), true, loader);
				if (clazz.isAssignableFrom(extended)) {
					return (Class<? extends T>) extended;
				}
				CustomLog.e(TAG, name + " does not extend " + clazz.getName());
			} catch (ClassNotFoundException e) {
				CustomLog.e(TAG, "Extension not found: " + name);
			}
		}
		return clazz;
	}

	/**
	 * Instantiates the extended class of clazz with its no-argument constructor.
	 */
	public static <T> T newInstance(Context context, Class<T> clazz) {
		return newInstance(context, clazz, new Class<?>[0], new Object[0]);
	}

	/**
	 * Instantiates the extended class of clazz with the constructor taking exactly paramType.
	 */
	public static <T> T newInstance(Context context, Class<T> clazz, Class<?> paramType, Object arg) {
		return newInstance(context, clazz, new Class<?>[] { paramType }, new Object[] { arg });
	}

	/**
	 * Instantiates the extended class of clazz with the constructor whose parameter types are
	 * exactly paramTypes (it may be non-public).
	 * 
	 * @throws IllegalArgumentException
	 *             when there is no such constructor or it fails
	 */
	public static <T> T newInstance(Context context, Class<T> clazz, Class<?>[] paramTypes, Object[] args) {
		Class<? extends T> extended = getExtendedClass(context, clazz);
		try {
			Constructor<? extends T> constructor = extended.getDeclaredConstructor(paramTypes);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (Exception e) {
			CustomLog.e(TAG, e);
			throw new IllegalArgumentException("Cannot instantiate " + extended.getName(), e);
		}
	}

	/**
	 * Sets the named field declared on clazz. Static fields are left alone; failures are logged.
	 */
	public static void setValueToField(Class<?> clazz, Object target, String fieldName, Object value) {
		try {
			Field field = clazz.getDeclaredField(fieldName);
			if (Modifier.isStatic(field.getModifiers())) {
				return;
			}
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			CustomLog.e(TAG, e);
		}
	}

	/**
	 * @return the value of the named field declared on clazz, or null when it can't be read
	 */
	public static Object getValueFromField(Class<?> clazz, Object source, String fieldName) {
		try {
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(source);
		} catch (Exception e) {
			CustomLog.e(TAG, e);
			return null;
		}
	}
}
