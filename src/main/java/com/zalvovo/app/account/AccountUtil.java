package com.zalvovo.app.account;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the account: user name, password, Alfresco ticket and the sync anchor, in a properties
 * file at SystemInfo.getAccountUrl(), so they survive restarts.
 */
public class AccountUtil {

	private static final String TAG = AccountUtil.class.getSimpleName();
	private static final String ANCHOR = "ANCHOR";

	public enum Credential {
		ALF_TICKET, USERNAME, PASSWORD
	}

	/**
	 * @return the millisecond timestamp of the last successful sync, 0 when there is none
	 */
	public static synchronized long getAnchor() {
		String anchor = load().getProperty(ANCHOR);
		try {
			return anchor != null ? Long.parseLong(anchor) : 0;
		} catch (NumberFormatException e) {
			CustomLog.e(TAG, "Invalid anchor: " + anchor);
			return 0;
		}
	}

	public static synchronized void putAnchor(long anchor) {
		Properties properties = load();
		properties.setProperty(ANCHOR, Long.toString(anchor));
		store(properties);
	}

	/**
	 * @return the stored value, or null when there is none
	 */
	public static synchronized String getCredential(Credential credential) {
		return load().getProperty(credential.name());
	}

	/**
	 * Stores the value; null removes it.
	 */
	public static synchronized void putCredential(Credential credential, String value) {
		Properties properties = load();
		put(properties, credential, value);
		store(properties);
	}

	/**
	 * Stores user name and password. When they differ from the stored ones, the stored ticket
	 * (which belongs to the old ones) is dropped.
	 */
	public static synchronized void storeCredentials(String username, String password) {
		Properties properties = load();
		if (!equal(username, properties.getProperty(Credential.USERNAME.name()))
				|| !equal(password, properties.getProperty(Credential.PASSWORD.name()))) {
			properties.remove(Credential.ALF_TICKET.name());
		}
		put(properties, Credential.USERNAME, username);
		put(properties, Credential.PASSWORD, password);
		store(properties);
	}

	private static void put(Properties properties, Credential credential, String value) {
		if (value == null) {
			properties.remove(credential.name());
		} else {
			properties.setProperty(credential.name(), value);
		}
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(SystemInfo.getAccountUrl());
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			CustomLog.e(TAG, "Unable to read the account: " + e.getMessage());
		}
		return properties;
	}

	/**
	 * Creates the account folder when it is missing (the data folder may not exist yet).
	 */
	private static void store(Properties properties) {
		try {
			File file = new File(SystemInfo.getAccountUrl());
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			CustomLog.e(TAG, "Unable to write the account: " + e.getMessage());
		}
	}
}
